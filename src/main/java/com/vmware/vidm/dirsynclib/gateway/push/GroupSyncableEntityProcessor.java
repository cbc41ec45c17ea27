/*
 * Adapts SyncGroup entities to the generic processor contract by forwarding each operation to the
 * matching group call on PushOperations. The String directory id is parsed into a UUID before each
 * call. Create and update read the globalCatalog flag from the SyncExecution, while delete takes
 * no execution.
 */
package com.vmware.vidm.dirsynclib.gateway.push;

import com.vmware.vidm.dirsynclib.gateway.PushStatus;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncableEntity;
import com.vmware.vidm.dirsynclib.gateway.operations.PushOperations;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupSyncableEntityProcessor implements SyncableEntityProcessor<SyncGroup> {

    private final PushOperations pushOperations;

    @Autowired
    public GroupSyncableEntityProcessor(PushOperations pushOperations) {
        this.pushOperations = pushOperations;
    }

    @Override
    public boolean isSupported(Class<? extends SyncableEntity> entity) {
        // isAssignableFrom accepts SyncGroup and any subclass of it, so the factory routes those
        // subtypes here as well.
        return SyncGroup.class.isAssignableFrom(entity);
    }

    @Override
    public CompletableFuture<PushStatus> processPost(String tenantId, String directoryId,
                                                     SyncGroup syncableEntity, SyncExecution syncExecution) {
        // UUID.fromString runs before the push call, so a malformed directoryId throws
        // IllegalArgumentException to the caller instead of failing the returned future; a null
        // syncExecution throws NullPointerException the same way.
        return pushOperations.createSyncGroup(tenantId, UUID.fromString(directoryId), syncableEntity,
                syncExecution.isGlobalCatalog());
    }

    @Override
    public CompletableFuture<PushStatus> processPut(String tenantId, String directoryId, SyncGroup syncableEntity, SyncExecution syncExecution) {
        // Same synchronous parsing and flag read as processPost, but forwards to the update call.
        return pushOperations.updateSyncGroup(tenantId, UUID.fromString(directoryId), syncableEntity,
                syncExecution.isGlobalCatalog());
    }

    @Override
    public CompletableFuture<PushStatus> processDelete(String tenantId, String directoryId, SyncGroup syncableEntity) {
        return pushOperations.deleteSyncGroup(tenantId, UUID.fromString(directoryId), syncableEntity);
    }
}
