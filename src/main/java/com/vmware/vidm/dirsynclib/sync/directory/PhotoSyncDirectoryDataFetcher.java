/*
 * Spring component that supplies a photo sync pipeline to AbstractLdapDirectoryDataFetcher. It
 * reuses the standard user, group, group member and FSP accumulator actions, then runs
 * PhotoConvertAttributeActionImpl. There is no membership populator or attribute alert action. The
 * model is built by PhotoSyncModelBuilderActionImpl instead of the standard builder.
 */
package com.vmware.vidm.dirsynclib.sync.directory;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelBuilderAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelCreatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.FspUserGroupAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupMembersAccumulatorActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.PhotoConvertAttributeActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.PhotoSyncModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.UserAccumulatorActionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhotoSyncDirectoryDataFetcher extends AbstractLdapDirectoryDataFetcher {
    @Autowired
    private UserAccumulatorActionImpl userAccumulatorAction;

    @Autowired
    private GroupAccumulatorActionImpl groupAccumulatorAction;

    @Autowired
    private GroupMembersAccumulatorActionImpl groupMembersAccumulatorAction;

    @Autowired
    private FspUserGroupAccumulatorActionImpl fspUserGroupAccumulatorAction;

    @Autowired
    private PhotoConvertAttributeActionImpl photoConvertAttributeAction;

    @Autowired
    private PhotoSyncModelBuilderActionImpl photoSyncModelBuilderAction;

    @Override
    protected List<ModelCreatorAction> getModelActions() {
        // Five actions in run order; the photo conversion runs last, after every accumulation step
        // has filled the accumulator.
        return Lists.newArrayList(
                userAccumulatorAction, groupAccumulatorAction, groupMembersAccumulatorAction,
                fspUserGroupAccumulatorAction, photoConvertAttributeAction);
    }

    @Override
    protected ModelBuilderAction getModelBuilderAction() {
        // This pipeline has its own builder, so the model it returns can differ from the other two
        // fetchers given the same accumulator contents.
        return photoSyncModelBuilderAction;
    }
}
