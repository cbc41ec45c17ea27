/*
 * Marks a 401 Unauthorized response and adds nothing beyond the base class, so callers can catch
 * it by type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScUnauthorizedException extends HttpServerException {
    
    private static final long serialVersionUID = 1L;

    public ScUnauthorizedException(Response response, Throwable cause) {
        super(response, cause);
    }
}
