/*
 * Value a Calculator completes with: the execution outcome plus an optional suspension, which
 * stays empty until withSuspension is given a value.
 */
package com.vmware.vidm.calculators;

import java.util.Optional;

public class CalculationJobExecutionResult {
    private CalculationJobExecutionOutcome outcome;
    private Optional<CalculationJobSuspension> suspension = Optional.empty();

    private CalculationJobExecutionResult() {
    }

    public CalculationJobExecutionResult(CalculationJobExecutionOutcome outcome) {
        this();
        this.outcome = outcome;
    }

    public CalculationJobExecutionOutcome getOutcome() {
        return outcome;
    }

    public Optional<CalculationJobSuspension> getSuspension() {
        return suspension;
    }

    public CalculationJobExecutionResult withSuspension(CalculationJobSuspension suspension) {
        // ofNullable lets a null argument clear an earlier suspension instead of storing null.
        this.suspension = Optional.ofNullable(suspension);
        return this;
    }
}
