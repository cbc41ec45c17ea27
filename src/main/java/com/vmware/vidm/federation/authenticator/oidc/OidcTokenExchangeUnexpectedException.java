/*
 * AuthenticatorException subtype that also keeps the message it was built with, readable again
 * through getMessageThrown.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.vmware.vidm.federation.authenticator.AuthenticatorException;

public class OidcTokenExchangeUnexpectedException extends AuthenticatorException {
    private String messageThrown;

    public OidcTokenExchangeUnexpectedException(final String errorMessage)
    {
        super(errorMessage);
        this.messageThrown = errorMessage;
    }

    public String getMessageThrown() {
        return messageThrown;
    }
}
