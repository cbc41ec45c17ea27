/*
 * Final result of a job execution: isSuccess is true for the four SUCCESS values, so only FAILURE
 * and ABORTED count as unsuccessful, while isSuccessCleanUp singles out SUCCESS_CLEAN_UP.
 */
package com.vmware.vidm.calculators;

/**
 * This enumeration reflects job execution result statuses.
 */
public enum CalculationJobExecutionOutcome {
    SUCCESS,
    SUCCESS_CLEAN_UP,
    SUCCESS_NO_OP,
    SUCCESS_WITH_ERRORS,
    FAILURE,
    ABORTED;

    public boolean isSuccess() {
        return this == SUCCESS || this == SUCCESS_NO_OP || this == SUCCESS_WITH_ERRORS || this == SUCCESS_CLEAN_UP;
    }

    public boolean isSuccessCleanUp() {
        return this == SUCCESS_CLEAN_UP;
    }
}
