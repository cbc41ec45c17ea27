package com.vmware.vidm.common.vertx.auth;

import com.vmware.vidm.common.auth.token.AuthToken;

/**
 * A class, which holds IDM's {@link AuthToken} with a source indication (from what request path was it read).
 */
public class AuthTokenAndSource {
    private AuthToken authToken;
    private AuthTokenSource source;

    /**
     * Fields are only assigned here. Neither argument is checked for null.
     */
    public AuthTokenAndSource(AuthToken authToken, AuthTokenSource source) {
        this.authToken = authToken;
        this.source = source;
    }

    /**
     * @return the auth token, which was read from the request
     */
    public AuthToken getAuthToken() {
        return authToken;
    }

    /**
     * @return the source of the auth token, extracted from the request
     */
    public AuthTokenSource getSource() {
        return source;
    }

}
