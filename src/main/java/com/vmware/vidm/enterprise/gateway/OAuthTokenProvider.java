/*
 * Fetches an OAuth access token with the client-credentials grant and converts the JSON reply into
 * a GatewayToken whose expiry is moved ten minutes earlier. getGatewayToken builds a POST through
 * target and request, runs it on the HttpClient and maps the Response through asGatewayToken.
 * Subclasses can override each of these protected steps. Instances are immutable, and forTenant
 * returns a copy that sends a tenant header.
 */
package com.vmware.vidm.enterprise.gateway;

import com.vmware.vidm.common.gateway.mesh.GatewayToken;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.BasicAuthProvider;
import com.vmware.vidm.common.http.client.BasicCredentials;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.WebTarget;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OAuthTokenProvider {

    // Constants
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";

    /**
     * Safety margin subtracted from expires_in so the stored expiry comes before the server's
     * expiry.
     */
    private static final long TEN_MINUTES_IN_SECONDS = TimeUnit.MINUTES.toSeconds(10L);

    // Members
    protected final URI uri;
    protected final String tenantId;
    protected final HttpClient client;
    protected final AuthProvider authProvider;

    //-------------------------------------------------------------------------
    public OAuthTokenProvider(@Nonnull URI uri, @Nonnull HttpClient client, @Nonnull BasicCredentials credentials) {
        // The credential constructors wrap the credentials in a BasicAuthProvider. Without a
        // tenant argument, tenantId stays null.
        this(uri, client, credentials, null);
    }

    public OAuthTokenProvider(@Nonnull URI uri, @Nonnull HttpClient client, @Nonnull BasicCredentials credentials, @Nullable String tenantId) {
        this(uri, client, new BasicAuthProvider(credentials), tenantId);
    }

    public OAuthTokenProvider(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null);
    }

    private OAuthTokenProvider(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.tenantId = tenantId;
    }

    //-------------------------------------------------------------------------
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * The copy shares uri, client and authProvider with this instance and differs only in the
     * tenant. This instance is left unchanged.
     */
    @Nonnull
    public OAuthTokenProvider forTenant(@Nonnull String tenantId) {
        return new OAuthTokenProvider(uri, client, authProvider, tenantId);
    }

    //-------------------------------------------------------------------------
    @Nonnull
    public CompletableFuture<GatewayToken> getGatewayToken() {
        return request(target())
            .execute()
            .thenApply(this::asGatewayToken);
    }

    @Nonnull
    protected WebTarget target() {
        return client.target(uri);
    }

    @Nonnull
    protected Request request(@Nonnull WebTarget target) {
        // Sends a form-encoded POST with body grant_type=client_credentials, authenticated by
        // authProvider and carrying tenantId in the x-tenant-id header.
        return target.request()
            .withHeader("x-tenant-id", tenantId)
            .withContentType("application/x-www-form-urlencoded")
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withRawBody("grant_type=client_credentials");
    }

    @Nonnull
    protected GatewayToken asGatewayToken(@Nonnull Response response) {
        Map<?, ?> authInfoMap = response.deseralize(HashMap.class);

        // For example, expires_in 3600 at time T gives T + 3600 - 600 = T + 3000, fifty minutes
        // later. An expires_in below 600 gives an instant already in the past. If either key is
        // missing, get returns null and toString throws NullPointerException.
        long expiresAt = getCurrentTimeInSeconds() + Long.valueOf(authInfoMap.get(EXPIRES_IN).toString()) - TEN_MINUTES_IN_SECONDS;
        return new GatewayToken(authInfoMap.get(ACCESS_TOKEN).toString(), Instant.ofEpochSecond(expiresAt));
    }

    private long getCurrentTimeInSeconds() {
        // Whole seconds of wall-clock time, taken from the system clock rather than any Clock
        // passed to GatewayAuthProvider.
        return System.currentTimeMillis() / 1000;
    }
}
