/*
 * Client for the federation app rule set resolver. It POSTs an AppRuleSetResolutionRequestMedia to
 * /federation/internal/apprulesetresolver under a configured base URI and deserializes the reply
 * into AppRuleSetResolutionResponseMedia. All settings are fields set once through the
 * seven-argument constructor: every shorter constructor delegates there, and each with-style
 * method returns a fresh copy with one field replaced. resolveAppRuleSet hands its payload to
 * resolveAppRuleSetHttpRequest, which builds the Request from the current uri, client, tenantId
 * and authProvider; the returned future then runs it and maps the body. Copies never change the
 * source, so one configured instance can be shared and specialised per caller.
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
import com.vmware.vidm.federation.internal.AppRuleSetResolutionRequestMedia;
import com.vmware.vidm.federation.internal.AppRuleSetResolutionResponseMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as a gateway for the federation service at version 3.0. Instances act as configuration
 * holders: a derived copy leaves its source unchanged.
 */
@Gateway(service = "federation" , version = Version.V3_0)
public class AppRuleSetOperations {

    private static final Logger log = LoggerFactory.getLogger(AppRuleSetOperations.class);

    /**
     * Used for retryEnabled by every constructor except the full one, so retry starts off unless
     * withRetryEnabled(true) or the full constructor sets it.
     */
    private static final boolean NO_RETRY = false;
    /**
     * Base address; the resolver path is appended to it each time a request is built.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request. It may be null, and then getTenantId
     * reports empty.
     */
    protected final String tenantId;
    /**
     * Attached to each request. It is null after disableAuth or when a constructor leaves it out.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Held and copied into every derived instance; disableEECache is the only method here that
     * clears it.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Assigned only in the constructor and copied by every with-method, so a derived instance
     * keeps the same retry choice.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Shortest form: no auth provider, cache, tenant or metrics, and retry off.
     */
    public AppRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client) {
            this(uri, client, null, null, null, null, NO_RETRY);
    }

    public AppRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider) {
            this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    /**
     * A literal null as the fourth argument is ambiguous between this overload and the
     * AuthProvider-plus-tenant one, so callers must cast it.
     */
    public AppRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable EECacheClient cacheClient) {
            this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A bare null third argument cannot pick between this overload and the AuthProvider one
     * without a cast.
     */
    public AppRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final String tenantId) {
            this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public AppRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable final String tenantId) {
            this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public AppRuleSetOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable EECacheClient cacheClient,
        @Nullable final String tenantId,
        @Nullable final MetricsPublisher metricsPublisher) {
            this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Every other constructor and every with-method ends up here. References are stored as given
     * with no null checks, so a null client only fails once a request is built.
     */
    public AppRuleSetOperations(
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
     * Returns a copy aimed at another base URI; the receiver is left as it was.
     */
    @Nonnull
    public AppRuleSetOperations forUri(@Nonnull final URI uri) {
        return new AppRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AppRuleSetOperations using(@Nonnull final HttpClient client) {
        return new AppRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy whose requests carry a null auth provider, with every other setting kept.
     */
    @Nonnull
    public AppRuleSetOperations disableAuth() {
        return new AppRuleSetOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with a new tenant id, which later requests send in the x-tenant-id header.
     */
    @Nonnull
    public AppRuleSetOperations forTenant(@Nonnull final String tenantId) {
        return new AppRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AppRuleSetOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AppRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with a different metrics publisher; null is stored as given.
     */
    public AppRuleSetOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AppRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy carrying the given retry flag, which is read when a request is assembled.
     */
    public AppRuleSetOperations withRetryEnabled(final boolean retryEnabled) {
        return new AppRuleSetOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with the cache client set to null and the other fields unchanged.
     */
    @Nonnull
    public AppRuleSetOperations disableEECache() {
        return new AppRuleSetOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Wraps the nullable tenant id. For example, the tenant-only constructor given null yields
     * Optional.empty().
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * The supplier is created and called at once, so each call builds a new Request and starts its
     * own HTTP exchange. An exception thrown by deserialize completes the returned future
     * exceptionally.
     */
    public CompletableFuture<AppRuleSetResolutionResponseMedia> resolveAppRuleSet(
        @Nonnull final AppRuleSetResolutionRequestMedia requestMedia) {
        // Vendor type for the Accept header; the request content type is passed inline to the
        // builder below.
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.apps.ruleset.resolution.response+json";
        Class<AppRuleSetResolutionResponseMedia> responseObjectClass = AppRuleSetResolutionResponseMedia.class;
        Supplier<CompletableFuture<AppRuleSetResolutionResponseMedia>> httpCallSupplier = () ->
        resolveAppRuleSetHttpRequest(tenantId,
        "application/vnd.vmware.vidm.federation.apps.ruleset.resolution.request+json",
        acceptTypeMedia ,
        requestMedia
        )
            .execute()
            .thenApply(response ->
                response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Builds but does not send the POST: base uri plus the fixed path, the tenant header, Accept
     * and Content-Type from the caller, the instance's auth provider, and the payload as body,
     * with context forwarding on. It is protected so a subclass can alter the request before it is
     * executed.
     */
    protected Request resolveAppRuleSetHttpRequest(String tenantId,String contentType, String acceptType,
        @Nonnull final Object requestMedia) {
            Request request = client
                .target(uri)
                .path("/federation/internal/apprulesetresolver").request()
                .withHeader("x-tenant-id",   tenantId)
                .withAccept(     acceptType)
                .withContentType(   contentType)
                .withAuthProvider(   authProvider )
                .withHttpMethod( HttpMethod.POST)
                .withBody(requestMedia)
                .withContextForwardingEnabled(true);
        if("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
        }
}
