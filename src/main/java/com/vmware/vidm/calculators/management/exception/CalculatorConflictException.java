/*
 * Reports requests that clash with a job's current state. Two factories cover starting a suspended
 * job and resetting a job that is not suspended, each passing its key constant to
 * FormattableRuntimeException.
 */
package com.vmware.vidm.calculators.management.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Conflict error indicates that the request conflicts with the current state of the job
 */
public class CalculatorConflictException extends FormattableRuntimeException {

    public static final String DISALLOW_RESET_JOB_NOT_SUSPENDED = "calculator.disallow.reset.job.notsuspended";
    public static final String DISALLOW_START_JOB_SUSPENDED = "calculator.disallow.start.job.suspended";

    /**
     * This constructor is public, so a caller may pass a key other than the two constants.
     */
    public CalculatorConflictException(String key) {
        super(key);
    }

    public static CalculatorConflictException withDisallowStartJobSuspended() {
        return new CalculatorConflictException(DISALLOW_START_JOB_SUSPENDED);
    }

    public static CalculatorConflictException withDisallowResetJobNotSuspended() {
        return new CalculatorConflictException(DISALLOW_RESET_JOB_NOT_SUSPENDED);
    }

}
