/*
 * Unchecked error carrying a message, with an optional underlying cause, raised around a
 * calculation for one user.
 */
package com.vmware.vidm.usergroup.exceptions;

public class CalculationOneUserException extends RuntimeException {

    public CalculationOneUserException(String errorMessage) {
        super(errorMessage);
    }

    public CalculationOneUserException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
