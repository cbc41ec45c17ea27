/*
 * Raised with the authentication context whose auth type matched nothing. The message names that
 * auth type, and the context stays available to handlers.
 */
package com.vmware.vidm.federation.authenticator;

import com.vmware.vidm.federation.login.context.AuthenticationContext;

public class NoMatchingAuthTypeFoundException extends AuthenticatorException {
    /**
     * Marked transient, so it is left out if the exception is serialized, and a deserialized copy
     * returns null from getAuthenticationContext.
     */
    private final transient AuthenticationContext authenticationContext;

    public NoMatchingAuthTypeFoundException(AuthenticationContext authenticationContext) {
        super("No matching auth type for: " + authenticationContext.getAuthType());
        this.authenticationContext = authenticationContext;
    }

    public AuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }
}
