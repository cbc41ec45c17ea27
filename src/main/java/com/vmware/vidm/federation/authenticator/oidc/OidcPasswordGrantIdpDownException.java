/*
 * AuthenticatorException subtype carrying only a message; callers tell the failure apart by its
 * type alone.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.vmware.vidm.federation.authenticator.AuthenticatorException;

public class OidcPasswordGrantIdpDownException extends AuthenticatorException {
    public OidcPasswordGrantIdpDownException(final String errorMessage)
    {
        super(errorMessage);
    }
}
