/*
 * Marks a 413 Request Entity Too Large response and adds nothing beyond the base class, so callers
 * can catch it by type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScRequestEntityTooLargeException extends HttpServerException {

    private static final long serialVersionUID = 5621213597419701576L;

    public ScRequestEntityTooLargeException(Response response, Throwable cause) {
        super(response, cause);
    }
}
