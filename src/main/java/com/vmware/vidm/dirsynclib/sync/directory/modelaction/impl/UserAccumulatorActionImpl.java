/*
 * Supplies the abstract user accumulator action with its two collaborators: the injected canonical
 * user transformer, which maps LDAP users to canonical users, and the LDAP user service chosen by
 * the "LdapUserServiceImpl" qualifier. Both fields are private, so the base class can reach them
 * only through the two overridden getters.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserService;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalUserTransformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UserAccumulatorActionImpl extends AbstractUserAccumulatorAction {
    @Autowired
    private CanonicalUserTransformer canonicalUserTransformer;

    @Autowired
    @Qualifier("LdapUserServiceImpl")
    private LdapUserService ldapUserService;

    @Override
    protected LdapUserService getUserService() {
        return ldapUserService;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
    }
}
