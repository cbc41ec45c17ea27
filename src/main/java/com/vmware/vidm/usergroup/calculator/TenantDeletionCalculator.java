/*
 * Runs a clean-up job for the tenant named by the job key: when isTenantPresentForDeletion returns
 * a tenant, the tenant id and a supplier of the job's abort state go to deleteTenantEntities.
 * After deletion completes, or when no tenant is returned, the checkpoint moves to the end of the
 * time window and SUCCESS_CLEAN_UP is returned. Failures are turned into a result by the shared
 * helper, tagged as a tenant-delete calculation.
 */
package com.vmware.vidm.usergroup.calculator;

import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.Calculator;
import com.vmware.vidm.usergroup.CalculatorTypes;
import com.vmware.vidm.usergroup.service.TenantService;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantDeletionCalculator implements Calculator {

    private static final Logger log = LoggerFactory.getLogger(TenantDeletionCalculator.class);

    private TenantService tenantService;

    private UserGroupCalculatorHelper userGroupCalculatorHelper;

    /**
     * The properties map is only logged and has no effect on the job.
     */
    public TenantDeletionCalculator(final Map<String, String> properties,
                                    final TenantService tenantService,
                                    final UserGroupCalculatorHelper userGroupCalculatorHelper) {
        this.tenantService = tenantService;
        this.userGroupCalculatorHelper = userGroupCalculatorHelper;

        log.debug("Starting calculator instance with properties: {}", properties);
    }

    @Override
    public CompletableFuture<CalculationJobExecutionResult> calculate(final CalculationJobExecutionReference calculationJobExecutionReference,
                                                                      final CalculationJobExecutionStatus calculationJobExecutionStatus) {
        // A supplier is passed rather than a boolean, so each call reads the abort state at that
        // moment.
        final Supplier<Boolean> isAborted = calculationJobExecutionStatus::isAborted;
        final String tenantId = calculationJobExecutionReference.getKey().getTenantId();

        // Only the tenant id from the job key is used; the key's own id plays no part here.
        return tenantService.isTenantPresentForDeletion(tenantId).thenCompose(tenantOpt -> {
            if (tenantOpt.isPresent()) {
                log.info("Tenant found, beginning deletion for {}", tenantId);
                return tenantService.deleteTenantEntities(tenantId, isAborted).thenApply(ig -> {
                    // This runs only after deletion completes, so a failed deletion leaves the
                    // checkpoint where it was and goes to the exceptionally handler.
                    calculationJobExecutionStatus.withCheckpoint(calculationJobExecutionStatus.getTimeWindow().getUntil());
                    return new CalculationJobExecutionResult(CalculationJobExecutionOutcome.SUCCESS_CLEAN_UP);
                });
            } else {
                // still update checkpoint
                calculationJobExecutionStatus.withCheckpoint(calculationJobExecutionStatus.getTimeWindow().getUntil());
                // No tenant to delete still counts as a successful clean-up with an advanced
                // checkpoint.
                return CompletableFuture.completedFuture(new CalculationJobExecutionResult(CalculationJobExecutionOutcome.SUCCESS_CLEAN_UP));
            }
        }).exceptionally(
                e -> userGroupCalculatorHelper.handleExceptionsDuringCalculatorJobExecution(
                        calculationJobExecutionReference, e, CalculatorTypes.TENANT_DELETE));
    }
}
