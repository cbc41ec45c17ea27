/*
 * Formattable exception for a JWKS that cannot be found, using one fixed key. The second
 * constructor also keeps the underlying failure as the cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class JwksNotFoundException extends FormattableRuntimeException {
    public static final String KEY_NAME = "oidc.jwks.not.found";

    public JwksNotFoundException() {
        super(KEY_NAME);
    }

    public JwksNotFoundException(final Throwable cause) {
        super(KEY_NAME, cause);
    }
}
