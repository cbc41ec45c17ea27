/*
 * Turns one executed sync action plan into a directory sync result and pushes it to the service
 * asynchronously. The future of the latest push is kept in previousSave and shared between calls,
 * and it is null when no push is pending. Each store call first blocks on that future, then builds
 * the result, starts a new push and replaces the future without waiting for it.
 */
package com.vmware.vidm.dirsynclib.sync.service;

import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectorySyncResult;
import com.vmware.horizon.connector.model.DryRunResult;
import com.vmware.vidm.dirsynclib.gateway.operations.PushOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.results.DryRunInfoCreator;
import com.vmware.vidm.dirsynclib.sync.results.SyncResultBuilder;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pushes sync results asynchronously; storeExecutedSyncActionPlanWithAlerts
 * first waits for the previous push to finish, so only one save is in flight at a time.
 */
@Component
public class SyncExecutionStoringServiceImpl implements SyncExecutionStoringService {

    private static final Logger log = LoggerFactory.getLogger(SyncExecutionStoringServiceImpl.class);

    private final DryRunInfoCreator dryRunInfoCreator;
    private final PushOperations pushOperations;
    /**
     * Holds the future of the latest push. It is cleared only after a push completes successfully.
     */
    private CompletableFuture<LdapSyncExecution> previousSave;

    public SyncExecutionStoringServiceImpl(DryRunInfoCreator dryRunInfoCreator, PushOperations pushOperations) {
        this.dryRunInfoCreator = dryRunInfoCreator;
        this.pushOperations = pushOperations;
    }

    @Override
    public void waitToCompleteSave() {
        if (previousSave != null) {
            try {
                // Blocks until the pending push finishes. After a failed push the future is kept,
                // so later waits hit the same exception and log it again instead of blocking.
                previousSave.get();
                previousSave = null;
            } catch (InterruptedException e) {
                log.error("Error while waiting to complete save sync execution", e);
                // Restores the interrupt flag. The future stays set, so the next call waits on it
                // again.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.error("Error while waiting to complete save sync execution", e);
            }
        }
    }

    @Override
    public void storeExecutedSyncActionPlanWithAlerts(
        final SyncExecution syncExecution,
        final WithAlerts<SyncActionPlan> executedSyncActionPlanWithAlerts) {

        // Only ordering matters here: a failed or interrupted earlier push is logged, and this new
        // push still starts.
        waitToCompleteSave();

        DryRunResult syncResult = dryRunInfoCreator.createSyncResult(
            executedSyncActionPlanWithAlerts, null, null, syncExecution.getTenantId(), 0);
        syncResult.setSyncStartTime(syncExecution.getStartTime());
        // The alert count is the size of the alert list, so a plan with 3 alerts is recorded as 3.
        syncResult.setNumAlerts((long) executedSyncActionPlanWithAlerts.getAlerts().size());

        var syncResultBuilder = new SyncResultBuilder().withSyncResult(syncResult)
            .withSyncExecutionId(syncExecution.getId());

        DirectorySyncResult directorySyncResult = new DirectorySyncResult();
        directorySyncResult.setConnectorSyncResult(syncResultBuilder.getResult());

        // Returns at once. Callers must call waitToCompleteSave to know the push has finished
        // before relying on it.
        previousSave = pushOperations.pushSyncResults(
            syncExecution, directorySyncResult);
    }
}
