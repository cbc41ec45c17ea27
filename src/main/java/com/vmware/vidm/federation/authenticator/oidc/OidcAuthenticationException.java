/*
 * Signals OIDC authentication failures, such as a failed JWK key load, passing the message and an
 * optional cause to AuthenticatorException.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.vmware.vidm.federation.authenticator.AuthenticatorException;

public class OidcAuthenticationException extends AuthenticatorException {

    public OidcAuthenticationException(String message, Throwable e) {
        super(message, e);
    }

    public OidcAuthenticationException(String message) {
        super(message);
    }

}
