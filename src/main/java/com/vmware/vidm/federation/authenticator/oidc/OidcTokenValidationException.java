/*
 * Package-private AuthenticatorException subtype built from a message only.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.vmware.vidm.federation.authenticator.AuthenticatorException;

class OidcTokenValidationException extends AuthenticatorException {
    OidcTokenValidationException(final String message) {
        super(message);
    }
}
