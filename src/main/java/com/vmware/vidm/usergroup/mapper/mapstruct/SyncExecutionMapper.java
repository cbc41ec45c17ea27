/*
 * Converts LDAP sync execution records into the media types returned to clients: single
 * executions, pages of executions with a total count, and per-execution user and group lists.
 * MapStruct fills most fields by name and reports any unmapped target property as an error, so
 * every target field must be mapped or ignored explicitly. The run result, sync type and final
 * sync result text are not mapped by annotation; the after-mapping hook sets them on each
 * execution media.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.horizon.connector.model.SyncType;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionGroupList;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionGroupMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionList;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionUserList;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionUserMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncRunResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroup;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionUser;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionWithCounts;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionsWithTotalCount;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(uses = { EntityFactory.class, UtilMapper.class }, unmappedTargetPolicy = ReportingPolicy.ERROR)
public abstract class SyncExecutionMapper {
    // syncResult and syncResultMessageKey both start from the message key, but the after-mapping
    // hook later overwrites syncResult with the status text. timeStamp takes the sync start time.
    @Mappings({
        @Mapping(target = "syncResult",           source = "syncResultMessageKey"),
        @Mapping(target = "timeStamp",            source = "syncStartTime"),
        @Mapping(target = "numAlerts",            source = "numAlerts"),
        @Mapping(target = "syncRunResult",        ignore = true),
        @Mapping(target = "syncType",             ignore = true),
        @Mapping(target = "syncExecutionMethod",  source = "syncExecutionMethod"),
        @Mapping(target = "syncResultMessageKey", source = "syncResultMessageKey")
    })
    public abstract SyncExecutionMedia toSyncExecutionMedia(final LdapSyncExecutionWithCounts ldapSyncExecutionWithCounts);

    // Each element goes through toSyncExecutionMedia, so every item also gets the after-mapping
    // step; output order follows input.
    @Mappings({
        @Mapping(target = "syncResult",           source = "syncResultMessageKey"),
        @Mapping(target = "timeStamp",            source = "syncStartTime"),
        @Mapping(target = "numAlerts",            source = "numAlerts"),
        @Mapping(target = "syncRunResult",        ignore = true),
        @Mapping(target = "syncType",             ignore = true),
        @Mapping(target = "syncExecutionMethod",  source = "syncExecutionMethod"),
        @Mapping(target = "syncResultMessageKey", source = "syncResultMessageKey")
    })
    public abstract List<SyncExecutionMedia> toSyncExecutionMediaList(final List<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCountsList);

    // Wraps one page: the items are mapped from the executions, and the total count is copied as
    // given rather than computed from the number of items.
    public SyncExecutionList toSyncExecutionList(final LdapSyncExecutionsWithTotalCount syncExecutionsTotalCount) {
        SyncExecutionList syncExecutionList = new SyncExecutionList();
        syncExecutionList.withItems(toSyncExecutionMediaList(syncExecutionsTotalCount.getLdapSyncExecutionWithCounts()));
        syncExecutionList.setTotalCount(syncExecutionsTotalCount.getTotalCount());
        return syncExecutionList;
    }

    // Elements map by matching property names, under the same rule that unmapped targets are
    // errors.
    public abstract List<SyncExecutionUserMedia> toSyncExecutionUserMediaList(final List<LdapSyncExecutionUser> ldapSyncExecutionUsers);

    // Wraps the mapped users in a list media; no total count is set here.
    public SyncExecutionUserList toSyncExecutionUserList(final List<LdapSyncExecutionUser> syncExecutionUsers) {
        return (SyncExecutionUserList) new SyncExecutionUserList().withItems(toSyncExecutionUserMediaList(syncExecutionUsers));
    }

    public abstract List<SyncExecutionGroupMedia> toSyncExecutionGroupMediaList(final List<LdapSyncExecutionGroup> ldapSyncExecutionGroups);

    // Wraps the mapped groups in a list media; like the user list, no total count is set.
    public SyncExecutionGroupList toSyncExecutionGroupList(final List<LdapSyncExecutionGroup> syncExecutionGroups) {
        return (SyncExecutionGroupList) new SyncExecutionGroupList().withItems(toSyncExecutionGroupMediaList(syncExecutionGroups));
    }

    // Runs after MapStruct fills each SyncExecutionMedia, so the values set here replace any that
    // the annotated mappings wrote.
    @AfterMapping
    protected void postMappingSyncExecutionMedia(final LdapSyncExecutionWithCounts syncExecution,
                                                 @MappingTarget SyncExecutionMedia syncExecutionMedia) {
        // Every execution mapped here is labeled as a directory sync.
        syncExecutionMedia.setSyncType(SyncType.DIRECTORY_SYNC.getName());

        // Counts move from the flat execution record into a nested result object. For example
        // userAdd 5 and groupRemove 2 appear under syncRunResult, along with the end time and
        // alert count.
        SyncRunResult syncRunResult = new SyncRunResult();
        syncRunResult.setSyncEndTime(syncExecution.getSyncEndTime());
        syncRunResult.setUserAdd(syncExecution.getUserAdd());
        syncRunResult.setUserUpdate(syncExecution.getUserUpdate());
        syncRunResult.setUserRemove(syncExecution.getUserRemove());
        syncRunResult.setGroupAdd(syncExecution.getGroupAdd());
        syncRunResult.setGroupUpdate(syncExecution.getGroupUpdate());
        syncRunResult.setGroupRemove(syncExecution.getGroupRemove());
        syncRunResult.setNumAlerts(syncExecution.getNumAlerts());
        syncExecutionMedia.setSyncRunResult(syncRunResult);

        // Replaces the message key set during mapping with the status text; the status must be
        // non-null, or this throws NullPointerException.
        syncExecutionMedia.setSyncResult(syncExecution.getStatus().toString());
    }
}
