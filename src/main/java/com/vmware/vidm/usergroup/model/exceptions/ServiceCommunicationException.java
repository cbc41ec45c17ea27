/*
 * Wraps a failure talking to another service; both constructors set the message
 * "service.communication.error" and keep the original throwable as the cause.
 */
package com.vmware.vidm.usergroup.model.exceptions;

public class ServiceCommunicationException
        extends RuntimeException {

    public static final String MESSAGE = "service.communication.error";

    private static final long serialVersionUID = 1639649143888193770L;

    private final int httpStatusCode;

    /**
     * With no known status, httpStatusCode is set to -1.
     */
    public ServiceCommunicationException(Throwable t) {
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
