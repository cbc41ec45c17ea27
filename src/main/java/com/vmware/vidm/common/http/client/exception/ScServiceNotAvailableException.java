/*
 * Marks a 503 Service Unavailable response and adds nothing beyond the base class, so callers can
 * catch it by type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScServiceNotAvailableException extends HttpServerException {

    private static final long serialVersionUID = -1L;
    
    public ScServiceNotAvailableException(Response response, Throwable cause) {
        super(response, cause);
    }

}
