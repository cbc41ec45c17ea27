/*
 * Queries a remote auth token endpoint over HTTP for two things: whether a token is revoked, and a
 * tenant's public key. Both methods build the same URL from the base URI, call it with retry
 * enabled and turn the response asynchronously into an Optional, where empty means the answer is
 * unknown. The instance holds the base URI, the HTTP client and an optional cache client;
 * disableEECache returns a copy without the cache client.
 */
package com.vmware.vidm.common.auth.token.operations;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.auth.AuthTokenKey;
import com.vmware.vidm.common.auth.token.Token;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.eecache.EECacheClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * Stop-gap operations for checking auth token revocation and fetching tenant public keys
 * from the SAAS auth token endpoint.
 */
@Slf4j
@Gateway(service = "SAAS", version = Version.V2_0)
@Deprecated
public class AuthTokenValidatorStopGapOperations {

    private static final String TOKEN_ENDPOINT = "/SAAS/API/1.0/REST/auth/token";
    private final URI authTokenProviderUrl;
    private final HttpClient httpClient;
    private final EECacheClient cacheClient;

    /**
     * Static, so all instances share it for parsing public-key JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper(new JsonFactory());
    @VisibleForTesting
    static final String HZN_PREFIX = "HZN ";

    static final String PARAM_TENANT = "tenant";
    static final String PARAM_ATTRIBUTE = "attribute";
    static final String PARAM_VALUE_PUBLIC_KEY = "publicKey";
    static final String PARAM_VALUE_REVOCATION = "isRevoked";

    public AuthTokenValidatorStopGapOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null);
    }

    public AuthTokenValidatorStopGapOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this.authTokenProviderUrl = uri;
        this.httpClient = client;
        this.cacheClient = cacheClient;
    }

    /**
     * Check if an auth token is revoked.
     *
     * @param authToken the suite api token.
     * @return an Optional revocation status associated with the supplied suite api token.
     * Empty will be returned if the revocation status is unknown, e.g. the supplied token can't be recognized.
     */
    @Nullable
    public CompletableFuture<Optional<Boolean>> isRevoked(Token authToken) {

        // The token goes in the Authorization header after the "HZN " prefix, and the query asks
        // for the revocation attribute.
        return httpClient.target(authTokenProviderUrl.toString() + TOKEN_ENDPOINT)
                .queryParam(PARAM_ATTRIBUTE, PARAM_VALUE_REVOCATION)
                .request()
                .withHeader(HttpHeaders.AUTHORIZATION.toString(), HZN_PREFIX + authToken.getToken())
                .enableRetry()
                .get()
                .thenApply(response -> {
                    // The result stays null unless a 200 response carries a non-blank body, and
                    // null becomes an empty Optional at the end.
                    Boolean result = null;
                    if (response.getStatus() == jakarta.ws.rs.core.Response.Status.OK.getStatusCode()) {
                        if (StringUtils.isBlank(response.getBody())) {
                            log.warn("AuthToken revocation check response was blank, the service didn't recognize the AuthToken.");
                        } else {
                            // parseBoolean yields true only for "true" in any letter case; any
                            // other non-blank body, such as "yes", is read as not revoked.
                            result = Boolean.parseBoolean(response.getBody());
                        }
                    } else {
                        // Non-200 statuses are logged and reported as unknown rather than failing
                        // the future.
                        log.warn("Not able to check suite token revocation with the url : {}. Response code {}",
                                authTokenProviderUrl, response.getStatus());
                    }
                    return Optional.ofNullable(result);
                });
    }

    /**
     * Get public key set of tenant
     *
     * @param tenant name
     * @return an Optional public key of tenant
     */
    public CompletableFuture<Optional<AuthTokenKey>> getPublicKey(String tenant) {

        // Asks for the publicKey attribute for the given tenant and requests a JSON response.
        return httpClient.target(authTokenProviderUrl.toString() + TOKEN_ENDPOINT)
                .queryParam(PARAM_ATTRIBUTE, PARAM_VALUE_PUBLIC_KEY)
                .queryParam(PARAM_TENANT, tenant)
                .request()
                .withAccept(MediaType.APPLICATION_JSON)
                .enableRetry()
                .get()
                .thenApply((Response response) -> {
                    if (response.getStatus() == jakarta.ws.rs.core.Response.Status.OK.getStatusCode()) {
                        return response.getBody();
                    } else {
                        log.error("Failed to call auth server to get tenant public key for tenant: {}. Response code: {}",
                                tenant, response.getStatus());
                        // Returning null here flows into the next stage, which treats it as blank,
                        // so a non-200 status logs two errors and ends empty.
                        return null;
                    }
                }).thenApply(publicKey -> {
                    if (StringUtils.isNotBlank(publicKey)) {
                        AuthTokenKey authTokenKey;
                        try {
                            // Parses the body into AuthTokenKey; malformed JSON is caught and
                            // turns into an empty result.
                            authTokenKey = mapper.readValue(publicKey, AuthTokenKey.class);
                            return authTokenKey;
                        } catch (IOException e) {
                            log.error("Couldn't get suite token public key from tenant.", e);
                            return null;
                        }
                    } else {
                        log.error("Received blank response getting public key for tenant.");
                        return null;
                    }
                })
                .exceptionally((Throwable e) -> {
                    // Because this sits before the final Optional wrapping, any exception from the
                    // request or earlier stages becomes null, so the returned future completes
                    // normally with an empty Optional instead of failing.
                    log.error("Failed to call auth server to get tenant public key for tenant: {}", tenant, e);
                    return null;
                })
                .thenApply(Optional::ofNullable);
    }

    /**
     * Disable EECache
     *
     * @return New instance of this class without EECacheClient
     */
    @Nonnull
    public AuthTokenValidatorStopGapOperations disableEECache() {
        // Only the base URI and HTTP client carry over; the cache client is dropped and the
        // original instance is left unchanged.
        return new AuthTokenValidatorStopGapOperations(authTokenProviderUrl, httpClient, null, null);
    }
}
