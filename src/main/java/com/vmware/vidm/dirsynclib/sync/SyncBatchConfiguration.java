/*
 * Holds sync tuning values injected from Spring properties, each with a default used when the
 * property is absent. Batch sizes and timeouts are stored as strings and parsed on every getter
 * call, so a non-numeric value is injected without error and surfaces as NumberFormatException
 * only when first read. The remaining fields are converted by Spring at injection time.
 */
package com.vmware.vidm.dirsynclib.sync;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SyncBatchConfiguration {

    @Value("${user.pull.batch.size:2000}")
    private String userSyncPullBatchSize;

    @Value("${group.members.pull.batch.size:10000}")
    private String groupMembersPullBatchSize;

    @Value("${bulk.push.object.batch.size:200}")
    private String bulkPushObjectBatchSize;

    @Value("${bulk.push.membership.batch.size:200}")
    private String bulkPushMembershipBatchSize;

    /**
     * The property names say millis, but the getters return the parsed number with no unit
     * conversion, so the default 60000 is returned as 60000.
     */
    @Value("${bulk.push.response.timeout.millis:60000}")
    private String bulkPushResponseTimeout;

    @Value("${bulk.pull.response.timeout.millis:60000}")
    private String bulkPullResponseTimeout;

    @Value("${service.response.timeout.millis:60000}")
    private String serviceResponseTimeout;

    @Value("${user.group.sync.batch.size:100}")
    private int userGroupSyncMaxBatchSize;

    @Value("${user.group.deletion.page.size:500}")
    private int deletionUserGroupPageSize;

    /**
     * Must match an enum constant name exactly and case-sensitively (BATCH, FULL or BATCH_DIFF).
     * Any other value makes getDefaultSyncExecutionMethod throw IllegalArgumentException from
     * valueOf.
     */
    @Value("${user.group.default.sync.method:BATCH}")
    private String defaultSyncExecutionMethod;

    /**
     * The default is a SpEL expression that builds a 48-hour Duration; a supplied property value
     * must be convertible to Duration.
     */
    @Value("${replica.diff.sync.duration:#{T(java.time.Duration).ofHours(48)}}")
    private Duration replicaSyncDiff;

    @Value("${user.group.diff.sync.enabled:false}")
    private boolean diffSyncEnabled;

    @Value("${user.group.default.full.sync.frequency:7}")
    private int fullSyncFrequency;

    @Value("${user.group.default.full.sync.threshold:24}")
    private int fullSyncThreshold;

    @Value("${nested.group.depth.limit:0}")
    private int nestedGroupDepthLimit;

    @Value("${store.groups.memberof.in.database:false}")
    private boolean storeGroupsMemberOfInDb;

    /**
     * Parsed on every call. For example, the default "2000" yields 2000, while a value such as
     * "2k" throws NumberFormatException here.
     */
    public int getUserSyncPullBatchSize() {
        return Integer.parseInt(userSyncPullBatchSize);
    }

    public int getGroupMembersPullBatchSize() {
        return Integer.parseInt(groupMembersPullBatchSize);
    }

    public long getBulkPushResponseTimeOut() {
        return Long.parseLong(bulkPushResponseTimeout);
    }

    public long getServiceResponseTimeOut() {
        return Long.parseLong(serviceResponseTimeout);
    }

    public long getBulkPullResponseTimeOut() {
        return Long.parseLong(bulkPullResponseTimeout);
    }

    public int getBulkPushObjectBatchSize() {
        return Integer.parseInt(bulkPushObjectBatchSize);
    }

    public int getBulkPushMembersBatchSize() {
        return Integer.parseInt(bulkPushMembershipBatchSize);
    }

    public int getUserGroupSyncMaxBatchSize(){
        return userGroupSyncMaxBatchSize;
    }

    public int getDeletionUserGroupPageSize(){
        return deletionUserGroupPageSize;
    }

    public SyncExecutionMethod getDefaultSyncExecutionMethod() {
        return SyncExecutionMethod.valueOf(defaultSyncExecutionMethod);
    }

    public Duration getReplicaSyncDiff() {
        return replicaSyncDiff;
    }

    public boolean isDiffSyncEnabled() {
        return diffSyncEnabled;
    }

    public int getFullSyncFrequency() {
        return fullSyncFrequency;
    }

    public int getFullSyncThreshold() {
        return fullSyncThreshold;
    }

    public int getNestedGroupDepthLimit() {
        return nestedGroupDepthLimit;
    }

    public boolean isStoreGroupsMemberOfInDb() {
        return storeGroupsMemberOfInDb;
    }
}
