/*
 * Spring component that supplies the longest of the shown action pipelines to
 * AbstractLdapDirectoryDataFetcher. Its seven creator actions are injected as concrete
 * implementation types, and the standard ModelBuilderActionImpl builds the result. Each action is
 * a shared injected bean, so any state held inside an action is also held across calls.
 */
package com.vmware.vidm.dirsynclib.sync.directory;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelBuilderAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelCreatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.AttributeAlertAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ConvertAttributeActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.FspUserGroupAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupMembersAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupMembershipPopulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.UserAccumulatorActionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapDirectoryCompleteSyncDataFetcher extends AbstractLdapDirectoryDataFetcher {

    @Autowired
    private UserAccumulatorActionImpl userAccumulatorAction;

    @Autowired
    private GroupAccumulatorActionImpl groupAccumulatorAction;

    @Autowired
    private GroupMembersAccumulatorActionImpl groupMembersAccumulatorAction;

    /**
     * This action is in this pipeline and the photo pipeline, but not in the OpenLDAP one.
     */
    @Autowired
    private FspUserGroupAccumulatorActionImpl fspUserGroupAccumulatorAction;

    @Autowired
    private GroupMembershipPopulatorActionImpl groupMembershipPopulatorAction;

    @Autowired
    private ConvertAttributeActionImpl convertAttributeAction;

    @Autowired
    private AttributeAlertAccumulatorActionImpl attributeAlertAccumulatorAction;

    @Autowired
    private ModelBuilderActionImpl modelBuilderAction;

    @Override
    protected List<ModelCreatorAction> getModelActions() {
        // The order listed is the order getModel runs them. Moving an action changes what the
        // accumulator holds when each later action runs. A new list is built on each call, so
        // callers cannot alter the pipeline kept here.
        return Lists.newArrayList(
                userAccumulatorAction, groupAccumulatorAction, groupMembersAccumulatorAction,
                fspUserGroupAccumulatorAction, groupMembershipPopulatorAction, convertAttributeAction,
                attributeAlertAccumulatorAction);
    }

    @Override
    protected ModelBuilderAction getModelBuilderAction() {
        // The same builder type is used by the OpenLDAP fetcher, so both pipelines finish the
        // model the same way.
        return modelBuilderAction;
    }
}
