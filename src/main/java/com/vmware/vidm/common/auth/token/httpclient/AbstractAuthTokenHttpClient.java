/*
 * Holds the token-service URL shared by subclasses, built once in the constructor by resolving
 * TOKEN_ENDPOINT against the given base.
 */
package com.vmware.vidm.common.auth.token.httpclient;

import com.google.common.annotations.VisibleForTesting;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class AbstractAuthTokenHttpClient implements AuthTokenHttpClient {
    public static final String TOKEN_ENDPOINT = "/SAAS/API/1.0/REST/auth/token";

    protected URL authTokenProviderUrl;

    public AbstractAuthTokenHttpClient(URL authTokenProviderUrl) {
        this.authTokenProviderUrl = authTokenProviderUrl;

        try {
            this.authTokenProviderUrl = new URL(authTokenProviderUrl, TOKEN_ENDPOINT);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @VisibleForTesting
    public URL getAuthTokenProviderUrl() {
        return authTokenProviderUrl;
    }

}
