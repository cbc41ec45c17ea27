/*
 * Marks a 405 Method Not Allowed response and adds nothing beyond the base class, so callers can
 * catch it by type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScMethodNotAllowedException extends HttpServerException {

    private static final long serialVersionUID = 1L;

    public ScMethodNotAllowedException(Response response, Throwable cause) {
        super(response, cause);
    }
}
