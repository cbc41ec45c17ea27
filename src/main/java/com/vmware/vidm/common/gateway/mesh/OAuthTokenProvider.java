package com.vmware.vidm.common.gateway.mesh;

import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.BasicAuthProvider;
import com.vmware.vidm.common.http.client.BasicCredentials;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.WebTarget;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Client for acquiring a refreshable tenant scoped token.
 */
@Gateway(service = "oauth", version = Version.V1_0)
public class OAuthTokenProvider {

    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    /**
     * Safety margin subtracted from the server's expires_in, so callers refresh before the server
     * rejects the token.
     */
    private static final long TEN_MINUTES_IN_SECONDS = TimeUnit.MINUTES.toSeconds(10);

    protected final URI                     uri;
    protected final String                  tenantId;
    protected final HttpClient             client;
    protected final AuthProvider            authProvider;

    /**
     * Construct a OAuthToken provider
     *
     * @param uri         URI of the oauth server
     * @param client      Client to use in communicating with the gateway
     * @param credentials Basic credentials
     */
    public OAuthTokenProvider(@Nonnull final URI uri,
                              @Nonnull final HttpClient client,
                              BasicCredentials credentials) {
        this(uri, client, credentials, null);
    }

    /**
     * Construct a OAuthToken provider
     *
     * @param uri         URI of the oauth server
     * @param client      Client to use in communicating with the gateway
     * @param credentials Basic credentials
     * @param tenantId    Tenant to use
     */
    public OAuthTokenProvider(@Nonnull final URI uri,
                              @Nonnull final HttpClient client,
                              @Nullable final BasicCredentials credentials,
                              @Nullable final String tenantId) {
        // The credentials are always wrapped, even when null, so this path never stores a null
        // authProvider.
        this(uri, client, new BasicAuthProvider(credentials), tenantId);
    }

    /**
     * Construct a OAuthToken provider
     *
     * @param uri          URI of the oauth server
     * @param client       Client to use in communicating with the gateway
     * @param authProvider Auth provider for required calls
     */
    public OAuthTokenProvider(@Nonnull final URI uri,
                              @Nonnull final HttpClient client,
                              @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null);
    }

    private OAuthTokenProvider(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable final String tenantId) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.tenantId = tenantId;
    }

    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Get a provider for the given tenantId
     *
     * @param tenantId TenantId to target
     */
    @Nonnull
    public OAuthTokenProvider forTenant(@Nonnull final String tenantId) {
        // Returns a new provider that shares the client and auth provider; this instance keeps its
        // own tenant.
        return new OAuthTokenProvider(uri, client, authProvider, tenantId);
    }

    /**
     * Get a gateway token from the oauth server
     */
    @Nonnull
    public CompletableFuture<GatewayToken> getGatewayToken() {
        // Any transport or parsing failure surfaces as exceptional completion of the returned
        // future.
        return request(target()).execute()
                                .thenApply(this::asGatewayToken);
    }

    /**
     * Get a target to use for the request
     */
    @Nonnull
    protected WebTarget target() {
        return client.target(uri);
    }

    /**
     * Create a client credentials token request
     *
     * @param target Target to use
     */
    @Nonnull
    protected Request request(@Nonnull final WebTarget target) {
        // Client credentials grant with a fixed form body; the tenant is passed only as the
        // x-tenant-id header, and it is null when no tenant was given.
        return target.request()
                     .withHeader("x-tenant-id", tenantId)
                     .withContentType("application/x-www-form-urlencoded")
                     .withAuthProvider(authProvider)
                     .withHttpMethod(HttpMethod.POST)
                     .withRawBody("grant_type=client_credentials");
    }

    @Nonnull
    protected GatewayToken asGatewayToken(@Nonnull final Response response) {
        final Map authInfoMap = response.deseralize(HashMap.class);

        // The token is treated as expiring ten minutes before the server says it does. For
        // example, expires_in 3600 gives an expiry 3000 seconds from now. An expires_in under 600
        // gives an expiry already in the past. A missing access_token or expires_in field fails
        // with NullPointerException, and a non-numeric expires_in fails with
        // NumberFormatException; either way the future from getGatewayToken completes
        // exceptionally.
        long expiresAt = getCurrentTimeInSeconds() + Long.valueOf(authInfoMap.get(EXPIRES_IN).toString()) - TEN_MINUTES_IN_SECONDS;
        return new GatewayToken(authInfoMap.get(ACCESS_TOKEN).toString(), Instant.ofEpochSecond(expiresAt));
    }

    private long getCurrentTimeInSeconds() {
        // Truncates to whole seconds, matching the unit of expires_in.
        return System.currentTimeMillis() / 1000;
    }
}
