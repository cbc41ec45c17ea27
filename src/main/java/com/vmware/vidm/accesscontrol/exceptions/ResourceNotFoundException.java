/*
 * Reports a missing OIDC app under one fixed key, whatever resource was looked up. The second
 * constructor also keeps the underlying cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Used when resource is not found
 */
public class ResourceNotFoundException extends FormattableRuntimeException {
    public static final String OIDC_APP_NOT_FOUND = "oidc.app.not.found";

    public ResourceNotFoundException() {
        super(OIDC_APP_NOT_FOUND);
    }

    public ResourceNotFoundException(Throwable cause) {
        super(OIDC_APP_NOT_FOUND, cause);
    }
}
