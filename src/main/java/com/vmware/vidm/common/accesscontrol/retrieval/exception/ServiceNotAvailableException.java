/*
 * Unchecked exception for a remote service that cannot be reached or whose reply cannot be read.
 * Its messages are dotted lowercase keys, not sentences.
 */
package com.vmware.vidm.common.accesscontrol.retrieval.exception;

public class ServiceNotAvailableException extends RuntimeException{

    public static final String FAILED_TO_DESERIALIZE_RESPONSE = "failed.to.deserialize.response";
    public static final String SERVICE_NOT_AVAILABLE = "service.not.available";
    public static final String FAILED_HTTP_CALL_MESSAGE = "error.while.invoking.http.client";

    /**
     * Public constructors allow other messages alongside the factories.
     */
    public ServiceNotAvailableException(String message) {
        super(message);
    }

    public ServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Keeps the parsing error as the cause so its stack trace stays visible.
     */
    public static ServiceNotAvailableException failedToDeserialize(Throwable cause) {
        return new ServiceNotAvailableException(FAILED_TO_DESERIALIZE_RESPONSE, cause);
    }

    public static ServiceNotAvailableException notAvailable() {
        return new ServiceNotAvailableException(SERVICE_NOT_AVAILABLE);
    }
    
    /**
     * Unlike failedToDeserialize, no cause is passed, so getCause() returns null.
     */
    public static ServiceNotAvailableException httpClientException() {
    	return new ServiceNotAvailableException(FAILED_HTTP_CALL_MESSAGE);
    }
}
