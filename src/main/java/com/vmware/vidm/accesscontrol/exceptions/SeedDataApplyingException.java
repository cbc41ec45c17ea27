/*
 * Unchecked exception that carries a message together with the cause that triggered it.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class SeedDataApplyingException extends RuntimeException {
    public SeedDataApplyingException(final String message, final Throwable t) {
        super(message, t);
    }
}
