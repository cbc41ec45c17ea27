/*
 * Marks a 415 Unsupported Media Type response and adds nothing beyond the base class, so callers
 * can catch it by type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScUnsupportedMediaTypeException extends HttpServerException {

    private static final long serialVersionUID = 1L;

    public ScUnsupportedMediaTypeException(Response response, Throwable cause) {
        super(response, cause);
    }
}
