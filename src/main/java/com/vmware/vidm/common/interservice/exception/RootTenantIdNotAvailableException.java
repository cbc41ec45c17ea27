/*
 * Unchecked exception for a root tenant id missing from shared service config; both constructors
 * share one fixed message, optionally with the cause.
 */
package com.vmware.vidm.common.interservice.exception;

public class RootTenantIdNotAvailableException extends RuntimeException {
    private static final String message = "Root tenant id is not configured in shared service config";

    public RootTenantIdNotAvailableException() {
        super(message);
    }

    public RootTenantIdNotAvailableException(Throwable throwable) {
        super(message, throwable);
    }
}
