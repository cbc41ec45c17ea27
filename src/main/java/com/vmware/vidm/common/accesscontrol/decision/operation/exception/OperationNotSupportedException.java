/*
 * Checked exception for operator names that an OperationFactory cannot resolve.
 */
package com.vmware.vidm.common.accesscontrol.decision.operation.exception;

public class OperationNotSupportedException extends Exception {

    public OperationNotSupportedException(String message) {
        super(message);
    }

}
