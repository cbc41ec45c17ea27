/*
 * Marks a 304 Not Modified response and adds nothing to the base class, so callers can catch it by
 * type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScNotModifiedException extends HttpServerException {

    private static final long serialVersionUID = 1L;

    public ScNotModifiedException(Response response, Throwable cause) {
        super(response, cause);
    }
}
