/*
 * Marks a 204 No Content response and adds nothing to the base class, so callers can catch it by
 * type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScNoContentException extends HttpServerException {

    private static final long serialVersionUID = 1L;

    public ScNoContentException(Response response, Throwable cause) {
        super(response, cause);
    }
}
