/*
 * Spring component that wraps one HttpClient, built at construction with a fixed config, and
 * exposes three async calls that each return a pair of HTTP status and body. The body is filled
 * only on status 200 and is null otherwise, so callers branch on the left value.
 * getVspImdsSessionToken issues a PUT asking for a 60-second token, getVspTrustedIssuers sends a
 * caller-supplied token in the session-token header, and getUrlContentsAsString is a plain GET.
 */
package com.vmware.vidm.accesscontrol.helper;

import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Response;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpClientFacade {

    /**
     * Used as the idle timeout in seconds, not as a total request deadline.
     */
    private static final int HTTP_TIMEOUT = 20;
    private static final String SESSION_TOKEN_TTL_IN_SECONDS_HEADER = "X-metadata-service-token-ttl-seconds";
    /**
     * Sent as a string header value; the same TTL is requested on every token call.
     */
    private static final String SESSION_TOKEN_TTL_IN_SECONDS = "60";
    private static final String SESSION_TOKEN_HEADER = "X-metadata-service-token";
    private final HttpClient httpClient;

    @Autowired
    public HttpClientFacade(HttpClientProvider httpClientProvider) {
        this.httpClient = httpClientProvider.provide(getClientConfig());
    }

    /**
     * Any failure of the underlying get future passes through thenApply untouched and completes
     * the returned future exceptionally.
     */
    public CompletableFuture<Pair<Integer, String>> getUrlContentsAsString(URI uri) {
        return this.httpClient.target(uri)
                .request()
                .withExceptionsDisabled()
                .get(Response.class)
                .thenApply(
                        response -> Pair.of(
                                response.getStatus(),
                                response.getStatus() == HttpStatus.SC_OK ? response.deserialize(String.class) : null
                        )
                );
    }

    public CompletableFuture<Pair<Integer, String>> getVspImdsSessionToken(final URI vspSessionTokenUri) {
        return this.httpClient.target(vspSessionTokenUri)
                .request()
                .withHeader(SESSION_TOKEN_TTL_IN_SECONDS_HEADER, SESSION_TOKEN_TTL_IN_SECONDS)
                .withExceptionsDisabled()
                .put(Response.class)
                .thenApply(
                        response -> Pair.of(
                                response.getStatus(),
                                response.getStatus() == HttpStatus.SC_OK ? response.deserialize(String.class) : null
                        )
                );
    }

    public CompletableFuture<Pair<Integer, String>> getVspTrustedIssuers(
            final URI vspTrustedIssuerUri,
            final String sessionToken
    ) {
        return this.httpClient.target(vspTrustedIssuerUri)
                .request()
                .withHeader(SESSION_TOKEN_HEADER, sessionToken)
                .withExceptionsDisabled()
                .get(Response.class)
                .thenApply(
                        response -> Pair.of(
                                response.getStatus(),
                                response.getStatus() == HttpStatus.SC_OK ? response.deserialize(String.class) : null
                        )
                );
    }

    /**
     * Redirects are not followed, so a 3xx comes back as its own status with a null body; the
     * decider counts any status other than 200 as a failure.
     */
    private ClientConfig getClientConfig() {
        return ClientConfig.newConfig()
                .withIdleTimeoutSeconds(HTTP_TIMEOUT)
                .withHttpFailureDecider(response -> response.getStatus() != HttpStatus.SC_OK)
                .withFollowRedirects(false)
                .withContextForwardingEnabled(false);
    }
}
