package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculationJob;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Extends CalculatorComponent, so each implementation reports the calculator type it serves. Every
 * operation returns a future instead of blocking the caller.
 */
public interface CalculationJobService extends CalculatorComponent {

    /**
     * Creates a new calculation job or replaces an existing one.
     */
    CompletableFuture<CalculationJob> create(
        final CalculationJobKey key, final boolean replace
    );

    /**
     * Deletes by job id, while lookups and creation use CalculationJobKey.
     */
    CompletableFuture<Void> delete(final String calculationJobId);

    /**
     * The result is an Optional, so an absent job is a normal outcome and not an error.
     */
    CompletableFuture<Optional<CalculationJob>> get(
        final CalculationJobKey key
    );

    CompletableFuture<List<CalculationJob>> findByTenantId(final String tenantId);

    /**
     * Each record carries the key, state, expiry time and execution id of one expired job.
     */
    CompletableFuture<List<ExpiredCalculationJob>> getExpiredJobs();

    CompletableFuture<Integer> getInQueueCount();

    /**
     * Gets high priority jobs qualified for execution.
     *
     * @param limit the maximum number of records to retrieve
     */
    CompletableFuture<List<CalculationJob>> getHighPriorityQualifiedJobs(
        final int limit);

    /**
     * limit caps the number of jobs returned, as in the priority queries.
     */
    CompletableFuture<List<CalculationJob>> getSuccessWithErrorForRetry(
        final int limit);

    /**
     * Gets low priority jobs qualified for execution.
     *
     * @param limit the maximum number of records to retrieve
     */
    CompletableFuture<List<CalculationJob>> getLowPriorityQualifiedJobs(
        final int limit);

    /**
     * The transitions take an execution reference rather than a key, so each one applies to a
     * specific execution of a job.
     */
    CompletableFuture<CalculationJob> transitionToInQueue(
        final CalculationJobExecutionReference reference, final Duration executionDelay);

    CompletableFuture<CalculationJob> transitionToExpired(
        final CalculationJobExecutionReference reference);

    CompletableFuture<CalculationJob> transitionToExecuting(
        final CalculationJobExecutionReference reference, final Duration timeout);

    /**
     * Each heartbeat passes its own expiration and current status while a job executes.
     */
    CompletableFuture<CalculationJob> sendExecutionHeartbeat(
        final CalculationJobExecutionReference reference, final Duration expiration, final CalculationJobExecutionStatus status);

    CompletableFuture<CalculationJob> transitionToCompleted(
        final CalculationJobExecutionReference reference, CalculationJobExecutionStatus calculationJobExecutionStatus,
        CalculationJobExecutionResult calculationJobExecutionResult);

    /**
     * Determines whether the calculation for the given key has caught up as of the projection time.
     *
     * @param key key of calculation
     * @param projectionTime time the projection is made for
     */
    CompletableFuture<Boolean> isCalculationCaughtUp(final CalculationJobKey key, final LocalDateTime projectionTime);

}
