/*
 * Unchecked exception for failing to get a service token, carrying the HTTP status when one was
 * received.
 */
package com.vmware.vidm.common.interservice.exception;

/**
 * There was an error in establishing connection with authserver to retrieve service token.
 */
@SuppressWarnings("PMD.SingularField")
public class ServiceUnavailableException extends RuntimeException {
    private static final String message = "Failed to get service token from AuthServer";

    /**
     * Stays 0 when built from a throwable, since no status is known then.
     */
    private int responseCode;

    private ServiceUnavailableException() {
        super(message);
    }
    public ServiceUnavailableException(int responseStatus) {
        // For status 503 the message reads "Failed to get service token from AuthServer, Http
        // response code: 503".
        super(message + ", Http response code: " + responseStatus);
        responseCode = responseStatus;
    }

    public ServiceUnavailableException(Throwable throwable) {
        super(message, throwable);
    }

    public int getResponseCode() {
        return this.responseCode;
    }
}
