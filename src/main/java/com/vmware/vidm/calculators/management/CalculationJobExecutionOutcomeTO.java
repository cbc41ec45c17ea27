package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Four success variants plus FAILURE and ABORTED. Both CalculationJobExecutionTO and
 * CalculationJobLastExecutionTO use this enum.
 */
@Schema(description = "Outcome of the calculation job execution.")
public enum CalculationJobExecutionOutcomeTO {
    /**
     * Successful Execution.
     */
    SUCCESS,
    /**
     * Successful Cleanup Invocation.
     */
    SUCCESS_CLEAN_UP,
    /**
     * Successful with No-op.
     */
    SUCCESS_NO_OP,
    /**
     * Successful with errors.
     */
    SUCCESS_WITH_ERRORS,
    /**
     * Failed with errors Execution.
     */
    FAILURE,
    /**
     * Aborted Execution.
     */
    ABORTED;
}
