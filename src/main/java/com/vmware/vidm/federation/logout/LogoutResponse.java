/*
 * Carries the optional URI to redirect to after logout. withRedirectUri changes this instance and
 * returns it, so the factory and any chained calls work on one shared object.
 */
package com.vmware.vidm.federation.logout;

import java.net.URI;
import java.util.Optional;

public class LogoutResponse {

    private Optional<URI> redirectUri = Optional.empty();

    public static LogoutResponse newLogoutResponseWithRedirectUri(Optional<URI> redirectUri) {
        return new LogoutResponse().withRedirectUri(redirectUri);
    }

    public Optional<URI> getRedirectUri() {
        return this.redirectUri;
    }

    public LogoutResponse withRedirectUri(Optional<URI> redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }
}
