/*
 * Builds and sends the GET request that fetches a single token by ID from the token service, and
 * returns the reply as whichever supported class the caller asks for. An instance holds the base
 * URI, HTTP client, optional auth provider, cache client, tenant ID, metrics publisher and retry
 * flag. The with, for, using and disable methods leave the receiver as it is and return a new
 * instance with one setting replaced, so one configured object can be shared and refined per use.
 * getTokenInfoOrState chooses the Accept media type from the requested class, builds the request
 * through getTokenInfoOrStateHttpRequest, executes it and deserializes the response inside the
 * returned future.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "token", version = Version.V3_0)
public class TokenOperations {

    private static final Logger log = LoggerFactory.getLogger(TokenOperations.class);

    /**
     * Value that every shorter constructor passes, so retry stays off unless the seven-argument
     * constructor or withRetryEnabled turns it on.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on each request; may be null, which getTenantId reports as an
     * empty Optional.
     */
    protected final String tenantId;
    /**
     * Handed to each built request; null when constructed without one or after disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Read only while a request is built, where it can add retry to GET, PUT or DELETE requests.
     */
    protected boolean retryEnabled = false;

    /**
     * Each shorter constructor delegates to the seven-argument one, passing null for every part it
     * omits and NO_RETRY for the flag.
     */
    public TokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public TokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public TokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A literal null third argument matches both this and the AuthProvider overload, so Java
     * rejects it as ambiguous; cast the null to pick one.
     */
    public TokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public TokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public TokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
                      @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * All other constructors and every copy method end here; arguments are stored without checks,
     * so a null client only surfaces as a NullPointerException when a request is built.
     */
    public TokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
                      @Nullable EECacheClient cacheClient, @Nullable final String tenantId,
                      @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    @Nonnull
    public TokenOperations forUri(@Nonnull final URI uri) {
        // The copy gets the new base URI and keeps the same references for the other settings;
        // this instance still targets its own URI.
        return new TokenOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokenOperations using(@Nonnull final HttpClient client) {
        return new TokenOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokenOperations disableAuth() {
        // Passing null here means every request built by the copy gets a null auth provider.
        return new TokenOperations(this.uri, this.client, null, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokenOperations forTenant(@Nonnull final String tenantId) {
        return new TokenOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokenOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new TokenOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    public TokenOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new TokenOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            metricsPublisher, this.retryEnabled);
    }

    public TokenOperations withRetryEnabled(final boolean retryEnabled) {
        // The flag only matters for requests built with GET, PUT or DELETE.
        return new TokenOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public TokenOperations disableEECache() {
        return new TokenOperations(this.uri, this.client, this.authProvider, null, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
    * Get token info or state.
    *
    * @param tokenId Target token ID
    * @param returnTypeClass The response will be deserialized into an instance of <code>returnTypeClass</code>
    */
    public <T> CompletableFuture<T> getTokenInfoOrState(Class<T> returnTypeClass, @Nonnull final String tokenId) {
        // Resolved before the supplier exists, so an unsupported class throws
        // IllegalArgumentException straight from this call and not inside the returned future.
        String acceptTypeMedia = TokenOperations.getTokenInfoOrStateAcceptType(returnTypeClass);
        Class<T> responseObjectClass = returnTypeClass;
        // The supplier reads the tenantId field and is invoked at once below, so the request is
        // built and sent during this call.
        var httpCallSupplier = (Supplier<CompletableFuture<T>>) () ->
            getTokenInfoOrStateHttpRequest(tenantId, acceptTypeMedia, tokenId)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Compares fully qualified class names: TokenStateMedia.class yields the token state media
     * type and TokenInfoMedia.class the token info type. Any other class, including a subclass of
     * either, has a different name and throws.
     */
    protected static String getTokenInfoOrStateAcceptType(Class<?> returnTypeClass) {
        if (returnTypeClass.getName().equals("com.vmware.vidm.token.TokenStateMedia")) {
            return "application/vnd.vmware.vidm.token.state+json";
        }
        if (returnTypeClass.getName().equals("com.vmware.vidm.token.TokenInfoMedia")) {
            return "application/vnd.vmware.vidm.token.info+json";
        }
        throw new IllegalArgumentException("Return type class name is not supported for this request");
    }

    /**
     * The tenantId parameter, not the field, fills x-tenant-id, so a caller of this builder
     * decides the header value.
     */
    protected Request getTokenInfoOrStateHttpRequest(String tenantId, String acceptType, @Nonnull final String tokenId) {
        // The token ID is turned into a string by CodegenOperationsSupport.asString and
        // substituted into the {tokenId} template of the path.
        Request request = client.target(uri)
            .path("/token/tokens/{tokenId}")
            .resolveTemplate("tokenId", CodegenOperationsSupport.asString(tokenId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        // The name of HttpMethod.GET is "GET", so this branch is always entered and retryEnabled
        // alone decides whether retry is added.
        if ((HttpMethod.GET.name().equals("GET") ||
             HttpMethod.GET.name().equals("PUT") ||
             HttpMethod.GET.name().equals("DELETE") ))
        {
            if (retryEnabled) {
                // The request returned by enableRetry replaces the local one, and that is what the
                // method returns.
                request = request.enableRetry();
            }
        }

        return request;
    }
}
