/*
 * Marks a 403 Forbidden response and adds nothing to the base class, so callers can catch it by
 * type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScForbiddenException extends HttpServerException {
    
    private static final long serialVersionUID = 1L;

    public ScForbiddenException(Response response, Throwable cause) {
        super(response, cause);
    }
}
