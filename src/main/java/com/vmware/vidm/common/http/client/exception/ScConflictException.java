/*
 * Marks a 409 Conflict response and adds nothing beyond the base class, so callers can catch it by
 * type.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

public class ScConflictException extends HttpServerException {


    private static final long serialVersionUID = -4319043688165895609L;

    public ScConflictException(Response response, Throwable cause) {
        super(response, cause);
    }
}
