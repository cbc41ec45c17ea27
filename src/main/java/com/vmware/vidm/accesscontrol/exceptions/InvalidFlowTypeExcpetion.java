/*
 * Unchecked exception carrying a plain free-text message, not a formattable message key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class InvalidFlowTypeExcpetion extends RuntimeException {
    public InvalidFlowTypeExcpetion(String message) {
        super(message);
    }
}
