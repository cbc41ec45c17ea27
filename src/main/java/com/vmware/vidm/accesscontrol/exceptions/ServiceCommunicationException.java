/*
 * Unchecked exception with a fixed message key. It wraps a cause and records an HTTP status code.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class ServiceCommunicationException extends  RuntimeException {

    public static final String MESSAGE = "service.communication.error";
    private static final long serialVersionUID = 1639649143888193770L;
    private final int httpStatusCode;

    public ServiceCommunicationException(Throwable t) {
        // Uses -1 when no HTTP status is known. Check for it before treating getHttpStatusCode as
        // a real status.
        this(-1, t);
    }

    public ServiceCommunicationException(int httpStatusCode, Throwable t) {
        super(MESSAGE, t);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

}
