/*
 * Spring component that hands the injected dynamic group service and canonical group transformer
 * to the abstract group accumulator through the two overridden getters.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OOB: {@link GroupAccumulatorAction}
 */
@Component
public class GroupAccumulatorActionImpl extends AbstractGroupAccumulatorAction {

    @Autowired
    private CanonicalGroupTransformer canonicalGroupTransformer;
    /**
     * Injected as the concrete dynamic group implementation but exposed only through the
     * LdapDynamicGroupService interface.
     */
    @Autowired
    private LdapDynamicGroupServiceImpl ldapGroupService;

    @Override
    protected LdapDynamicGroupService getGroupService() {
        return ldapGroupService;
    }

    /**
     * Returns the same injected instance on every call, typed as the generic
     * CanonicalObjectTransformer the base class asks for.
     */
    @Override
    protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
        return canonicalGroupTransformer;
    }
}
