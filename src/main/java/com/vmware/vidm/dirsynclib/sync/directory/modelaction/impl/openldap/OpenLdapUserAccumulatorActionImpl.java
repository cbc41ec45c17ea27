/*
 * Plugs the OpenLDAP user service and canonical user transformer into
 * AbstractUserAccumulatorAction. Both beans are field-injected, and the two getters return them
 * unchanged. They are therefore only available after Spring has finished injection, not during
 * construction.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapUserServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserService;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.AbstractUserAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapUserTransformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapUserAccumulatorActionImpl extends AbstractUserAccumulatorAction {

    @Autowired
    private CanonicalOpenLdapUserTransformer canonicalUserTransformer;

    @Autowired
    private OpenLdapUserServiceImpl openLdapUserService;

    @Override
    protected LdapUserService getUserService() {
        return openLdapUserService;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
    }
}
