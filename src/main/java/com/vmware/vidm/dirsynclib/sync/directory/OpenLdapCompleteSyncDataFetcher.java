/*
 * Spring component that supplies the OpenLDAP pipeline to AbstractLdapDirectoryDataFetcher. It
 * uses OpenLDAP-specific implementations for the user, group, group member, membership and
 * attribute conversion steps. It reuses the shared attribute alert action and
 * ModelBuilderActionImpl. Unlike LdapDirectoryCompleteSyncDataFetcher, it has no
 * FspUserGroupAccumulatorActionImpl step.
 */
package com.vmware.vidm.dirsynclib.sync.directory;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelBuilderAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelCreatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.AttributeAlertAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapConvertAttributeActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapGroupAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapGroupMembersAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapGroupMembershipPopulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapUserAccumulatorActionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapCompleteSyncDataFetcher extends AbstractLdapDirectoryDataFetcher {

    @Autowired
    private OpenLdapUserAccumulatorActionImpl userAccumulatorAction;

    @Autowired
    private OpenLdapGroupAccumulatorActionImpl groupAccumulatorAction;

    @Autowired
    private OpenLdapGroupMembersAccumulatorActionImpl groupMembersAccumulatorAction;

    @Autowired
    private OpenLdapGroupMembershipPopulatorActionImpl groupMembershipPopulatorAction;

    @Autowired
    private OpenLdapConvertAttributeActionImpl convertAttributeAction;

    @Autowired
    private AttributeAlertAccumulatorActionImpl attributeAlertAccumulatorAction;

    @Autowired
    private ModelBuilderActionImpl modelBuilderAction;

    @Override
    protected List<ModelCreatorAction> getModelActions() {
        // Six actions run in this order. Because the FSP step is absent, the accumulator's FSP map
        // stays empty for the rest of the run.
        return Lists.newArrayList(
                userAccumulatorAction, groupAccumulatorAction, groupMembersAccumulatorAction,
                groupMembershipPopulatorAction, convertAttributeAction, attributeAlertAccumulatorAction);
    }

    @Override
    protected ModelBuilderAction getModelBuilderAction() {
        // The same ModelBuilderActionImpl type as the complete LDAP pipeline.
        return modelBuilderAction;
    }
}
