/*
 * Read-only view of one calculation job: its key, lifecycle state and state expiry, failure count,
 * suspension, current and last execution, and timestamps. Both default methods derive from
 * getExecution, so a job with no current execution yields empty for both the reference and the id.
 */
package com.vmware.vidm.calculators;

import java.time.LocalDateTime;
import java.util.Optional;

public interface CalculationJob {
    public CalculationJobKey getKey();
    public Optional<CalculationJobSuspension> getSuspension();
    public CalculationJobState getState();
    public Optional<LocalDateTime> getStateExpirationTime();
    public int getFailureCount();
    public Optional<LocalDateTime> getLastProcessedTime();
    public Optional<CalculationJobExecution> getExecution();
    public Optional<CalculationJobLastExecution> getLastExecution();
    public LocalDateTime getLatestDataChangeTime();
    /**
     * Pairs this job's key with the current execution id; the reference built here carries no
     * post-processing function.
     */
    public default Optional<CalculationJobExecutionReference> getExecutionReference() {
        return getExecution()
                .map(execution ->
                    new CalculationJobExecutionReference(getKey(), execution.getId())
                );
    }
    public default Optional<String> getExecutionId() {
        return getExecution()
                .map(CalculationJobExecution::getId);
    }

    public boolean isStateExpired();

    public LocalDateTime getCreatedDate();
}
