package com.vmware.vidm.common.vertx.exceptions;

import jakarta.ws.rs.core.Response;

/**
 * Exception to simulate error responses of REST API service.
 */
public class WebApplicationException extends RuntimeException {

    private static final long serialVersionUID = -9028693043064528945L;

    /**
     * Numeric HTTP code, kept apart from the message.
     */
    private final int statusCode;

    /**
     * Instantiates a new Web application exception.
     *
     * @param status Status code
     * @param throwable Error to wrap
     */
    public WebApplicationException(Response.Status status, Throwable throwable) {
        // The message is the enum constant name, e.g. NOT_FOUND, while getStatusCode returns 404.
        super(status.name(), throwable);
        this.statusCode = status.getStatusCode();
    }

    /**
     * Returns status code of exception.
     */
    public int getStatusCode() {
        return statusCode;
    }

}
