/*
 * Read-only holder for one entry returned by CalculationJobService.getExpiredJobs. It carries the
 * job key, its state, when that state expired and the execution id, all set once in the
 * constructor, and it has no setters.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobState;

import java.time.LocalDateTime;

public class ExpiredCalculationJob {
    private CalculationJobKey key;
    private CalculationJobState state;
    private LocalDateTime stateExpirationTime;
    private String executionId;

    public ExpiredCalculationJob(final CalculationJobKey key, final CalculationJobState state, final LocalDateTime stateExpirationTime, final String executionId) {
        this.key = key;
        this.state = state;
        this.stateExpirationTime = stateExpirationTime;
        this.executionId = executionId;
    }

    public CalculationJobKey getKey() { return key; }
    public CalculationJobState getState() {
        return state;
    }
    public LocalDateTime getStateExpirationTime() {
        return stateExpirationTime;
    }
    public String getExecutionId() { return executionId; }
}
