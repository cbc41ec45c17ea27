/*
 * Sends a token to the token service's validator endpoint and returns the verdict as a
 * TokenValidationMedia. An instance holds the base URI, HTTP client, optional auth provider, cache
 * client, tenant ID, metrics publisher and retry flag; the copy methods leave the receiver as it
 * is and return a new instance with one setting replaced. validateToken fixes both the
 * Content-Type and the Accept type, builds a POST through validateTokenHttpRequest, executes it
 * and deserializes the reply inside the returned future.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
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
public class ValidatorOperations {

    private static final Logger log = LoggerFactory.getLogger(ValidatorOperations.class);

    /**
     * Value that every shorter constructor passes, so retry stays off unless set through the
     * seven-argument constructor or withRetryEnabled.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    /**
     * Sent as the x-tenant-id header with each validation; null is allowed and gives an empty
     * Optional from getTenantId.
     */
    protected final String tenantId;
    /**
     * Handed to each built request; null when constructed without one or after disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    protected boolean retryEnabled = false;

    /**
     * Each shorter constructor delegates to the seven-argument one, filling every omitted part
     * with null and the flag with NO_RETRY.
     */
    public ValidatorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public ValidatorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public ValidatorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A literal null third argument fits both this and the AuthProvider overload, so it must be
     * cast for the call to compile.
     */
    public ValidatorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public ValidatorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public ValidatorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
                      @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * All constructors and copy methods end here; nothing is validated, so a null client fails
     * with a NullPointerException only when validateTokenHttpRequest runs.
     */
    public ValidatorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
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
    public ValidatorOperations forUri(@Nonnull final URI uri) {
        // The copy points at the new base URI and shares the other settings' references; this
        // instance is left as it is.
        return new ValidatorOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public ValidatorOperations using(@Nonnull final HttpClient client) {
        return new ValidatorOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public ValidatorOperations disableAuth() {
        // The copy hands a null auth provider to every request it builds.
        return new ValidatorOperations(this.uri, this.client, null, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public ValidatorOperations forTenant(@Nonnull final String tenantId) {
        return new ValidatorOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public ValidatorOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new ValidatorOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    public ValidatorOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new ValidatorOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            metricsPublisher, this.retryEnabled);
    }

    public ValidatorOperations withRetryEnabled(final boolean retryEnabled) {
        // Because validation is sent as POST, the flag does not change the request built below.
        return new ValidatorOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public ValidatorOperations disableEECache() {
        return new ValidatorOperations(this.uri, this.client, this.authProvider, null, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    public CompletableFuture<TokenValidationMedia> validateToken(@Nonnull final TokenMedia body) {
        // Fixed here, unlike the token calls, because the only reply class is
        // TokenValidationMedia, so there is no class-based selection and nothing can throw
        // IllegalArgumentException.
        String acceptTypeMedia = "application/vnd.vmware.vidm.token.validator+json";
        Class<TokenValidationMedia> responseObjectClass = TokenValidationMedia.class;
        // The supplier reads the current tenantId field and is invoked immediately below, so the
        // POST goes out during validateToken and only the reply handling is deferred.
        var httpCallSupplier = (Supplier<CompletableFuture<TokenValidationMedia>>) () ->
            validateTokenHttpRequest(tenantId, "application/vnd.vmware.vidm.token.token+json", acceptTypeMedia, body)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * The tenantId parameter rather than the field fills x-tenant-id, and the body is typed Object
     * and sent with the contentType given by the caller.
     */
    protected Request validateTokenHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object body) {
        Request request = client.target(uri)
            .path("/token/validator")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(body)
            .withContextForwardingEnabled(true);

        // POST's name is none of GET, PUT or DELETE, so this branch is skipped and retryEnabled is
        // never applied to a validation request.
        if ((HttpMethod.POST.name().equals("GET") ||
             HttpMethod.POST.name().equals("PUT") ||
             HttpMethod.POST.name().equals("DELETE") ))
        {
            if (retryEnabled) {
                request = request.enableRetry();
            }
        }

        // Returned unexecuted; validateToken calls execute on it.
        return request;
    }
}
