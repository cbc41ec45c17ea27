/*
 * Runs as an asynchronous scheduled job that deletes a whole tenant. executeAsyncTask stores the
 * task reference and tenant id on the instance, then deleteTenant reads them. It first asks
 * TenantService whether the tenant can be deleted and only then deletes its entities. The job
 * reports a success message either way.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.service.TenantService;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteTenantAsyncJob extends AbstractAsyncQuartzJob {
    private final static Logger log = LoggerFactory.getLogger(DeleteTenantAsyncJob.class);

    /**
     * Field injection is used here, while the inherited services get their values through the
     * annotated setters below.
     */
    @Autowired
    public TenantService tenantService;
    /**
     * These fields are set on each executeAsyncTask call and read later inside the future chain,
     * so they hold values from the most recent call.
     */
    private UUID taskReference;
    private String tenantId;

    @Autowired
    @Override
    @VisibleForTesting
    public void setAsyncTaskService(AsyncTaskService asynchTaskService) {
        this.asyncTaskService = asynchTaskService;
    }

    @Autowired
    @Override
    @VisibleForTesting
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    protected CompletableFuture<String> executeAsyncTask(final UUID taskReference, final String tenantId,
                                                         final String objectId) {
        // Both fields must be assigned before deleteTenant runs, since it reads them rather than
        // taking parameters.
        this.taskReference = taskReference;
        this.tenantId = tenantId;

        return deleteTenant();
    }

    private CompletableFuture<String> deleteTenant() {
        // The supplier always returns false, so the entity deletion is never told to stop early.
        Supplier<Boolean> isAborted = () -> false;
        return tenantService.isTenantPresentForDeletion(this.tenantId)
                .thenCompose(tenantOpt -> {
                    // An empty Optional means there is nothing to delete. The job still completes
                    // normally rather than failing.
                    if (tenantOpt.isPresent()) {
                        log.info("Task {}: Tenant found, beginning deletion for {}",
                                this.taskReference, this.tenantId);
                        return tenantService.deleteTenantEntities(this.tenantId, isAborted)
                                .thenApply(ignored -> "Success");
                    }else {
                        // An already-completed future keeps the return type uniform with the
                        // deletion branch.
                        return CompletableFuture.completedFuture("Success: Tenant not found or already deleted");
                    }
                });
    }
}
