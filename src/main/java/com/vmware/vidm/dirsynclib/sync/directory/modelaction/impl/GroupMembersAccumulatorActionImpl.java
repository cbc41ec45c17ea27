/*
 * Concrete group-members accumulator action that hands the Spring-injected canonical group and
 * user transformers to AbstractGroupMembersAccumulatorAction through its two getter hooks. Each
 * getter returns its injected bean unchanged.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalUserTransformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupMembersAccumulatorActionImpl extends AbstractGroupMembersAccumulatorAction {

    /**
     * Field-injected, so the field is still null while the constructor runs; the getters return
     * null until injection completes.
     */
    @Autowired
    private CanonicalGroupTransformer canonicalGroupTransformer;

    @Autowired
    private CanonicalUserTransformer canonicalUserTransformer;

    @Override
    protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
        return canonicalGroupTransformer;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
    }
}
