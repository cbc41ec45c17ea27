/*
 * Unchecked exception for rejected client credentials when requesting a service token; both
 * constructors use one fixed message, one also keeping the cause.
 */
package com.vmware.vidm.common.interservice.exception;

public class InvalidClientCredentialsException extends RuntimeException {
    private static final String message = "Invalid credentials used to get service token";

    public InvalidClientCredentialsException() {
        super(message);
    }

    public InvalidClientCredentialsException(Throwable throwable) {
        super(message, throwable);
    }

}
