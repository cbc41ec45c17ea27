/*
 * Declares the writes a sync run pushes out: create, update and delete for users, groups and
 * user-group memberships, each completing with a PushStatus. All nine entity methods take a tenant
 * id and a directory UUID, and only the user and group create and update calls also take the
 * globalCatalog flag. The remaining calls record a SyncExecution's lifecycle: its start, its
 * results, its completion or failure, finalizing, and alive time. Two of them return void, so
 * callers get no future to wait on for those.
 */
package com.vmware.vidm.dirsynclib.gateway.operations;

import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectorySyncResult;
import com.vmware.vidm.dirsynclib.gateway.PushStatus;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUserGroupMembership;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PushOperations {

    CompletableFuture<PushStatus> createSyncUser(String tenantId, UUID directoryId, SyncUser syncUser, boolean globalCatalog);

    CompletableFuture<PushStatus> updateSyncUser(String tenantId, UUID directoryId, SyncUser syncUser, boolean globalCatalog);

    CompletableFuture<PushStatus> deleteSyncUser(String tenantId, UUID directoryId, SyncUser syncUser);

    CompletableFuture<PushStatus> createSyncGroup(String tenantId, UUID directoryId, SyncGroup syncGroup, boolean globalCatalog);

    CompletableFuture<PushStatus> updateSyncGroup(String tenantId, UUID directoryId, SyncGroup syncGroup, boolean globalCatalog);

    CompletableFuture<PushStatus> deleteSyncGroup(String tenantId, UUID directoryId, SyncGroup syncGroup);

    CompletableFuture<PushStatus> createSyncUserGroupMembership(String tenantId, UUID directoryId, SyncUserGroupMembership syncUserGroupMembership);

    CompletableFuture<PushStatus> updateSyncUserGroupMembership(String tenantId, UUID directoryId, SyncUserGroupMembership syncUserGroupMembership);

    CompletableFuture<PushStatus> deleteSyncUserGroupMembership(String tenantId, UUID directoryId, SyncUserGroupMembership syncUserGroupMembership);

    /**
     * Completes with an Integer rather than an execution object.
     */
    CompletableFuture<Integer> pushSyncExecutionStart(final SyncExecution syncExecution);

    void pushSyncExecutionFinalize(@NotNull final SyncExecution syncExecution);

    /**
     * The completed and failure calls complete with Void, but this one completes with an
     * LdapSyncExecution.
     */
    CompletableFuture<LdapSyncExecution> pushSyncResults(final SyncExecution syncExecution, final DirectorySyncResult syncResult);

    CompletableFuture<Void> pushSyncExecutionCompleted(final SyncExecution syncExecution,
                                                       final DirectorySyncResult syncResult);

    CompletableFuture<Void> pushSyncExecutionFailure(final SyncExecution syncExecution,
                                                     final DirectorySyncResult syncResult);

    /**
     * Identified only by an int sync profile id, not a SyncExecution, and returns void.
     */
    void pushSyncExecutionAliveTime(final int syncProfileId);

}
