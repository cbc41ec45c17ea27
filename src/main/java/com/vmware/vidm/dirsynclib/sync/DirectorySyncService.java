/*
 * Starts a live sync for a directory and completes its returned future before the sync itself
 * runs. syncLiveRun first registers a SyncExecution through PushOperations. When that yields an
 * internal ID, the full sync is handed to the injected executor and the future completes with
 * INPROGRESS; when the ID is null, it completes with FAILED and no sync starts. While the sync
 * runs, a one-thread scheduler pushes an alive-time heartbeat at a configured interval, and the
 * finally block stops it and pushes finalize whether the sync returned or threw.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.vmware.vidm.dirsynclib.gateway.operations.PushOperations;
import com.vmware.vidm.dirsynclib.model.OperationStatus;
import com.vmware.vidm.dirsynclib.model.directoryconfig.GlobalCatalogDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.model.sync.SyncStatus;
import com.vmware.vidm.dirsynclib.sync.openldap.OpenLdapFullDirectorySyncService;

import jakarta.validation.Valid;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
public class DirectorySyncService {
    /**
     * The heartbeat interval in seconds, 20 when the property is unset, serves as both the initial
     * delay and the period, so the first heartbeat comes one interval after start. A value of zero
     * or less makes scheduleAtFixedRate throw IllegalArgumentException before the try block, so
     * the sync does not run.
     */
    @Value("${usergroup.sync.execution.update.time.interval.seconds:20}")
    int syncExecutionUpdateTimeIntervalSeconds;

    private static final Logger logger = LoggerFactory.getLogger(DirectorySyncService.class);

    private final FullDirectorySyncService fullDirectorySyncService;

    private final OpenLdapFullDirectorySyncService openLdapFullDirectorySyncService;

    private final Executor executor;

    private final SyncBatchConfiguration syncBatchConfiguration;

    private final PushOperations pushOperations;


    @Autowired
    public DirectorySyncService(FullDirectorySyncService fullDirectorySyncService,
                                OpenLdapFullDirectorySyncService openLdapFullDirectorySyncService,
                                @Qualifier("edsSyncExecutor") Executor executor,
                                SyncBatchConfiguration syncBatchConfiguration,
                                PushOperations pushOperations) {
        this.fullDirectorySyncService = fullDirectorySyncService;
        this.openLdapFullDirectorySyncService = openLdapFullDirectorySyncService;
        this.executor = executor;
        this.syncBatchConfiguration = syncBatchConfiguration;
        this.pushOperations = pushOperations;
    }

    /**
     * Sync directory and immediately return sync started
     *
     *
     * @param tenantId          Tenant ID of the user provided.
     * @param ignoreSafeGuards If a user wants to Sync with safeguards, or without it.
     * @param directoryConfiguration Directory configuration to sync.
     * @param overrideSyncMethod Sync method to use instead of the configured default, may be null.
     * @return Immediately returns the SyncStatus of the sync requested.
     */
    public CompletableFuture<SyncStatus> syncLiveRun(final String tenantId, final boolean ignoreSafeGuards,
                                                     @Valid DirectoryConfiguration directoryConfiguration,
                                                     final SyncExecutionMethod overrideSyncMethod) {
        UUID directoryId = directoryConfiguration.getDirectoryConfiguration().getDirectoryConfigId();
        // The last argument marks whether the execution belongs to a global catalog directory.
        SyncExecution syncExecution = new SyncExecution(tenantId, directoryId, calculateSyncMethod(overrideSyncMethod),
                directoryConfiguration.getDirectoryConfiguration() instanceof GlobalCatalogDirectoryConfiguration);
        return pushOperations.pushSyncExecutionStart(syncExecution).thenApply(syncExecutionInternalId -> {
            logger.info("syncExecutionId {}", syncExecutionInternalId);
            // A null internal ID means the start was not registered, so FAILED is returned and
            // neither the heartbeat nor the sync begins.
            if (syncExecutionInternalId == null) {
                return new SyncStatus(directoryId, OperationStatus.FAILED);
            }
            syncExecution.withInternalId(syncExecutionInternalId);
            // The future from runAsync is not returned. The caller sees INPROGRESS however the
            // sync ends, and an exception rethrown below completes only this inner future.
            CompletableFuture.runAsync(() -> {
                // Each run gets its own single-thread scheduler, which the finally block shuts
                // down.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                ScheduledFuture<?> periodicTask = scheduler.scheduleAtFixedRate(() -> {
                    pushOperations.pushSyncExecutionAliveTime(syncExecution.getInternalId());
                }, syncExecutionUpdateTimeIntervalSeconds, syncExecutionUpdateTimeIntervalSeconds, TimeUnit.SECONDS);
                try {
                    logger.info("Started Live Sync Run for tenant {} , directory {} , execution {} ", tenantId, directoryId, syncExecution.getId());

                    // OpenLDAP configurations use the OpenLDAP sync service, and every other kind
                    // uses the full directory sync service.
                    AbstractDirectorySyncService syncService = (directoryConfiguration.getDirectoryConfiguration() instanceof
                            OpenLdapDirectoryConfiguration) ? openLdapFullDirectorySyncService :
                            fullDirectorySyncService;

                    // With a non-null override this equals the method passed to SyncExecution.
                    // Otherwise the configured default is read again.
                    SyncExecutionMethod syncExecutionMethod = calculateSyncMethod(overrideSyncMethod);

                    // BATCH and BATCH_DIFF both run syncInBatches, and any other method runs sync.
                    boolean isBatchSyncDefaultMethod = SyncExecutionMethod.BATCH.equals(syncExecutionMethod) ||
                            SyncExecutionMethod.BATCH_DIFF.equals(syncExecutionMethod);
                    if (isBatchSyncDefaultMethod) {
                        syncService.syncInBatches(tenantId, directoryConfiguration, ignoreSafeGuards, syncExecution);
                    } else {
                        syncService.sync(tenantId, directoryConfiguration, ignoreSafeGuards, syncExecution);
                    }
                } catch (RuntimeException e) {
                    logger.error("Live Sync Run failed for tenant {} , directory {} , execution {}", tenantId, directoryId, syncExecution.getId(), e);
                    throw e;
                } finally {
                    // cancel(true) may interrupt a heartbeat that is in flight. Finalize is pushed
                    // only after the heartbeat is stopped, so no alive-time push is scheduled
                    // after it.
                    periodicTask.cancel(true);
                    scheduler.shutdown();
                    logger.info("Finished Live Sync Run for tenant {} , directory {} , execution {}", tenantId, directoryId, syncExecution.getId());
                    pushOperations.pushSyncExecutionFinalize(syncExecution);
                }
            }, executor);
            return new SyncStatus(directoryId, OperationStatus.INPROGRESS);
        });
    }

    /**
     * A non-null override wins. For example, passing BATCH uses BATCH whatever
     * SyncBatchConfiguration holds, and passing null uses its default.
     */
    private SyncExecutionMethod calculateSyncMethod(final SyncExecutionMethod overrideSyncMethod) {
        if (overrideSyncMethod != null) {
            return overrideSyncMethod;
        }
        return syncBatchConfiguration.getDefaultSyncExecutionMethod();
    }


}
