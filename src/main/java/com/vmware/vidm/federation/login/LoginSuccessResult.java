/*
 * Pairs the URI reached after a successful login with an optional session token; there are no
 * setters, so both values stay as the constructor set them.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.token.SessionToken;

import java.net.URI;
import java.util.Optional;

public class LoginSuccessResult {

    private URI destination;
    private Optional<SessionToken> sessionToken;

    public LoginSuccessResult(URI destination, Optional<SessionToken> sessionToken) {
        this.destination = destination;
        this.sessionToken = sessionToken;
    }

    public URI getDestination() {
        return destination;
    }

    public Optional<SessionToken> getSessionToken() {
        return sessionToken;
    }
}
