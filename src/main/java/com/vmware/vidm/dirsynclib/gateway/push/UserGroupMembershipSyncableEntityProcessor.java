/*
 * Adapts SyncUserGroupMembership entities to the processor contract by forwarding create, update
 * and delete to the membership calls on PushOperations, after parsing the String directory id into
 * a UUID. Unlike the user and group processors, it passes no globalCatalog flag.
 */
package com.vmware.vidm.dirsynclib.gateway.push;

import com.vmware.vidm.dirsynclib.gateway.PushStatus;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUserGroupMembership;
import com.vmware.vidm.dirsynclib.gateway.models.SyncableEntity;
import com.vmware.vidm.dirsynclib.gateway.operations.PushOperations;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserGroupMembershipSyncableEntityProcessor implements SyncableEntityProcessor<SyncUserGroupMembership> {

    private final PushOperations pushOperations;

    @Autowired
    public UserGroupMembershipSyncableEntityProcessor(PushOperations pushOperations) {
        this.pushOperations = pushOperations;
    }

    @Override
    public boolean isSupported(Class<? extends SyncableEntity> entity) {
        // Matches SyncUserGroupMembership and its subclasses through isAssignableFrom.
        return SyncUserGroupMembership.class.isAssignableFrom(entity);
    }

    @Override
    public CompletableFuture<PushStatus> processPost(String tenantId, String directoryId, SyncUserGroupMembership syncableEntity, SyncExecution syncExecution) {
        // The interface requires the SyncExecution parameter, but this method never reads it, so a
        // null value is accepted here; a malformed directoryId still throws
        // IllegalArgumentException from UUID.fromString before any future exists.
        return pushOperations.createSyncUserGroupMembership(tenantId, UUID.fromString(directoryId), syncableEntity);
    }

    @Override
    public CompletableFuture<PushStatus> processPut(String tenantId, String directoryId, SyncUserGroupMembership syncableEntity, SyncExecution syncExecution) {
        // As in processPost, the SyncExecution is ignored and only the parsed UUID and the entity
        // are forwarded.
        return pushOperations.updateSyncUserGroupMembership(tenantId, UUID.fromString(directoryId), syncableEntity);
    }

    @Override
    public CompletableFuture<PushStatus> processDelete(String tenantId, String directoryId, SyncUserGroupMembership syncableEntity) {
        // Delete has no SyncExecution parameter, and only the directory id parse can throw before
        // the push call.
        return pushOperations.deleteSyncUserGroupMembership(tenantId, UUID.fromString(directoryId), syncableEntity);
    }
}
