/*
 * Unchecked exception for embedded-provider authentication failures; processResponse maps it to an
 * authentication failure instead of an unexpected one.
 */
package com.vmware.vidm.federation.authenticator.embedded;

import com.vmware.vidm.federation.authenticator.AuthenticatorException;

public class EmbeddedAuthenticationException extends AuthenticatorException {
    public EmbeddedAuthenticationException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public EmbeddedAuthenticationException(final String message) {
        super(message);
    }
}
