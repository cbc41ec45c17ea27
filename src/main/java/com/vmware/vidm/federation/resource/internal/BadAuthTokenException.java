package com.vmware.vidm.federation.resource.internal;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown when the auth token supplied in the request cannot be converted into a valid
 * {@link com.vmware.vidm.common.auth.token.AuthToken} or is in an invalid state
 */
public class BadAuthTokenException extends FormattableRuntimeException {
    /**
     * Callers pass a dotted message key such as "auth.ruleset.resolution.bad.token". The resolver
     * resources map this type to 400.
     */
    public BadAuthTokenException(final String message) {
        super(message);
    }
}
