/*
 * Defines the contract each entity kind implements, so a caller can push create, update and delete
 * for any SyncableEntity type through one interface, first picking the implementation by asking
 * isSupported with the entity's class.
 */
package com.vmware.vidm.dirsynclib.gateway.push;

import com.vmware.vidm.dirsynclib.gateway.PushStatus;
import com.vmware.vidm.dirsynclib.gateway.models.SyncableEntity;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;

import java.util.concurrent.CompletableFuture;

public interface SyncableEntityProcessor<T extends SyncableEntity> {
    boolean isSupported(Class<? extends SyncableEntity> entity);

    CompletableFuture<PushStatus> processPost(String tenantId, String directoryId, T syncableEntity, SyncExecution syncExecution);

    CompletableFuture<PushStatus> processPut(String tenantId, String directoryId, T syncableEntity, SyncExecution syncExecution);

    CompletableFuture<PushStatus> processDelete(String tenantId, String directoryId, T syncableEntity);
}
