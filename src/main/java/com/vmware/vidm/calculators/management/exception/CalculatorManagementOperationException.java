/*
 * Reports management operations that did not complete, through two factories. The constructors are
 * private, so only the timed-out key with no cause and the suspension-failure key with a cause can
 * be created.
 */
package com.vmware.vidm.calculators.management.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 *  Indicates that a management operation was not successful, e.g. due to a timeout or a suspension failure.
 */
public class CalculatorManagementOperationException extends FormattableRuntimeException {

    public static final String OPERATION_TIMED_OUT = "calculator.management.operation.timed.out";
    public static final String SUSPENSION_FAILURE = "calculator.management.operation.suspension.failure";

    private CalculatorManagementOperationException(final String key) {
        super(key);
    }

    private CalculatorManagementOperationException(final String key, Throwable t) {
        super(key, t);
    }

    public static CalculatorManagementOperationException forOperationTimedOut() {
        return new CalculatorManagementOperationException(OPERATION_TIMED_OUT);
    }

    /**
     * Keeps the given throwable as the cause, so the underlying suspension error stays in the
     * stack trace.
     */
    public static CalculatorManagementOperationException forSuspensionFailure(Throwable t) {
        return new CalculatorManagementOperationException(SUSPENSION_FAILURE, t);
    }

}
