/*
 * Marks a 500 Internal Server Error response and adds nothing beyond the base class, so callers
 * can catch it by type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScInternalServerErrorException extends HttpServerException {

    private static final long serialVersionUID = 1L;

    public ScInternalServerErrorException(Response response, Throwable cause) {
        super(response, cause);
    }
}
