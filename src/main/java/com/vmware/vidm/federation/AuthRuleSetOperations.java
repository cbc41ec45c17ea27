/*
 * Client for the federation authentication rule set resolver. It POSTs an
 * AuthResolutionRequestMedia to /federation/internal/rulesetresolver under a configured base URI
 * and returns a future of the deserialized AuthResolutionResponseMedia. Settings live in fields
 * fixed by the seven-argument constructor; the shorter constructors fill defaults and delegate to
 * it. Each with-method returns a new instance with one field swapped. resolveRuleSet delegates
 * request assembly to resolveRuleSetHttpRequest and then executes and deserializes, so instances
 * stay unchanged across calls and can be shared.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.federation.internal.AuthResolutionRequestMedia;
import com.vmware.vidm.federation.internal.AuthResolutionResponseMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as a gateway for the federation service at version 3.0. Copies made by the with-methods
 * never alter the receiver.
 */
@Gateway(service = "federation" , version = Version.V3_0)
public class AuthRuleSetOperations {

    private static final Logger log = LoggerFactory.getLogger(AuthRuleSetOperations.class);

    /**
     * Default retry flag for every constructor but the full one, so retry stays off unless a
     * caller asks for it.
     */
    private static final boolean NO_RETRY = false;
    /**
     * Base address that the rule set resolver path is joined to.
     */
    protected final URI uri;
    /**
     * Forwarded as the x-tenant-id header; null is allowed and makes getTenantId return empty.
     */
    protected final String tenantId;
    /**
     * Passed to each built request. It is null when disableAuth was used or no provider was
     * supplied.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Kept and passed on by every copy; only disableEECache replaces it with null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Written once by the constructor; the with-methods carry it into each copy.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Minimal form with auth, cache, tenant and metrics all null and retry off.
     */
    public AuthRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client) {
            this(uri, client, null, null, null, null, NO_RETRY);
    }

    public AuthRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider) {
            this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    /**
     * Passing a literal null here clashes with the AuthProvider-plus-String overload, so a cast is
     * needed to choose.
     */
    public AuthRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable EECacheClient cacheClient) {
            this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Same arity as the AuthProvider overload, so a bare null third argument needs a cast.
     */
    public AuthRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final String tenantId) {
            this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public AuthRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable final String tenantId) {
            this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public AuthRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable EECacheClient cacheClient,
        @Nullable final String tenantId,
        @Nullable final MetricsPublisher metricsPublisher) {
            this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Target of all other constructors and with-methods. Arguments are stored without checks, so a
     * null client fails only when a request is first built.
     */
    public AuthRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable EECacheClient cacheClient,
        @Nullable final String tenantId,
        @Nullable final MetricsPublisher metricsPublisher,
        @Nullable final boolean retryEnabled) {
            this.uri = uri;
            this.client = client;
            this.authProvider = authProvider;
            this.cacheClient = cacheClient;
            this.tenantId = tenantId;
            this.metricsPublisher = metricsPublisher;
            this.retryEnabled = retryEnabled;
    }

    /**
     * New instance at another base URI; the original keeps its own.
     */
    @Nonnull
    public AuthRuleSetOperations forUri(@Nonnull final URI uri) {
        return new AuthRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthRuleSetOperations using(@Nonnull final HttpClient client) {
        return new AuthRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy that sends requests with a null auth provider.
     */
    @Nonnull
    public AuthRuleSetOperations disableAuth() {
        return new AuthRuleSetOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy bound to another tenant id, sent as x-tenant-id on later calls.
     */
    @Nonnull
    public AuthRuleSetOperations forTenant(@Nonnull final String tenantId) {
        return new AuthRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthRuleSetOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AuthRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with the given metrics publisher, null included.
     */
    public AuthRuleSetOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AuthRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with the retry flag replaced; it is read during request assembly.
     */
    public AuthRuleSetOperations withRetryEnabled(final boolean retryEnabled) {
        return new AuthRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy whose cache client is null.
     */
    @Nonnull
    public AuthRuleSetOperations disableEECache() {
        return new AuthRuleSetOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * An absent tenant id, for instance from the two-argument constructor, gives Optional.empty().
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Each call builds a fresh Request through the immediately invoked supplier and starts a
     * separate exchange. A deserialization failure completes the returned future exceptionally.
     */
    public CompletableFuture<AuthResolutionResponseMedia> resolveRuleSet(
        @Nonnull final AuthResolutionRequestMedia requestMedia) {
        // Accept header value; the matching request content type is written inline below.
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.resolution.response+json";
        Class<AuthResolutionResponseMedia> responseObjectClass = AuthResolutionResponseMedia.class;
        Supplier<CompletableFuture<AuthResolutionResponseMedia>> httpCallSupplier = () ->
        resolveRuleSetHttpRequest(tenantId,
        "application/vnd.vmware.vidm.federation.resolution.request+json",
        acceptTypeMedia ,
        requestMedia
        )
            .execute()
            .thenApply(response ->
                response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Assembles the POST without sending it: base uri plus the fixed path, the tenant header,
     * caller-supplied Accept and Content-Type, the instance's auth provider, the payload as body,
     * and context forwarding turned on. It is protected so subclasses can change the request that
     * resolveRuleSet executes.
     */
    protected Request resolveRuleSetHttpRequest(String tenantId,String contentType, String acceptType,
        @Nonnull final Object requestMedia) {
            Request request = client
                .target(uri)
                .path("/federation/internal/rulesetresolver").request()
                .withHeader("x-tenant-id",   tenantId)
                .withAccept(     acceptType)
                .withContentType(   contentType)
                .withAuthProvider(   authProvider )
                .withHttpMethod( HttpMethod.POST)
                .withBody(requestMedia).withContextForwardingEnabled(true);
        if("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
        }
}
