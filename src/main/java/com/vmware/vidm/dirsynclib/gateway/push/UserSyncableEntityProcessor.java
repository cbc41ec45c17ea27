/*
 * Adapts SyncUser entities to the processor contract, forwarding create, update and delete to the
 * user calls on PushOperations with the directory id parsed into a UUID. Create and update pass
 * the SyncExecution's globalCatalog flag, while delete takes no execution and passes no flag.
 */
package com.vmware.vidm.dirsynclib.gateway.push;

import com.vmware.vidm.dirsynclib.gateway.PushStatus;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.dirsynclib.gateway.models.SyncableEntity;
import com.vmware.vidm.dirsynclib.gateway.operations.PushOperations;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserSyncableEntityProcessor implements SyncableEntityProcessor<SyncUser> {

    private final PushOperations pushOperations;

    @Autowired
    public UserSyncableEntityProcessor(PushOperations pushOperations) {
        this.pushOperations = pushOperations;
    }

    @Override
    public boolean isSupported(Class<? extends SyncableEntity> entity) {
        // Accepts SyncUser and any subclass via isAssignableFrom; the factory checks this
        // processor first.
        return SyncUser.class.isAssignableFrom(entity);
    }

    @Override
    public CompletableFuture<PushStatus> processPost(String tenantId, String directoryId,
                                                     SyncUser syncableEntity, SyncExecution syncExecution) {
        // Both UUID.fromString and isGlobalCatalog are evaluated synchronously, so a bad
        // directoryId or a null syncExecution throws from this method rather than completing the
        // future exceptionally.
        return pushOperations.createSyncUser(tenantId, UUID.fromString(directoryId), syncableEntity,
                syncExecution.isGlobalCatalog());
    }

    @Override
    public CompletableFuture<PushStatus> processPut(String tenantId, String directoryId, SyncUser syncableEntity, SyncExecution syncExecution) {
        // Same argument handling as processPost, but forwards to the update call.
        return pushOperations.updateSyncUser(tenantId, UUID.fromString(directoryId), syncableEntity,
                syncExecution.isGlobalCatalog());
    }

    @Override
    public CompletableFuture<PushStatus> processDelete(String tenantId, String directoryId, SyncUser syncableEntity) {
        return pushOperations.deleteSyncUser(tenantId, UUID.fromString(directoryId), syncableEntity);
    }
}
