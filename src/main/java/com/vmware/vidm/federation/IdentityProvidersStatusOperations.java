/*
 * Builds and sends one GET to the federation broker's identity-providers-status path and hands
 * back the decoded status body as a future. An instance holds the target URI, HTTP client,
 * optional auth provider, tenant id and a retry flag. The with-style methods never change the
 * instance; each returns a copy with one setting replaced, so settings are chained first and
 * getIdentityProvidersStatus is called last. That method gets a configured Request from
 * getIdentityProvidersStatusHttpRequest, executes it and deserializes the response into
 * BrokerIdentityProviderStatusMedia.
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
import com.vmware.vidm.federation.broker.BrokerIdentityProviderStatusMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;

@Gateway(service = "federation", version = Version.V3_0)
public class IdentityProvidersStatusOperations {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(IdentityProvidersStatusOperations.class);

    /**
     * Value every shorter constructor passes for the retry flag, so retry stays off unless the
     * seven-argument constructor or withRetryEnabled turns it on.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base URI that the broker status path is appended to when each request is built.
     */
    protected final URI uri;

    /**
     * Sent as the x-tenant-id header on each request; it may be null, which getTenantId reports as
     * an empty Optional.
     */
    protected final String tenantId;

    protected final AuthProvider authProvider;

    protected final HttpClient client;

    protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;
    /**
     * The only instance field that is not final; it is read each time a request is built, so it
     * decides retry per request.
     */
    protected boolean retryEnabled = false;

    /**
     * Each shorter constructor fills the settings it lacks with null and NO_RETRY, then delegates
     * to the seven-argument constructor.
     */
    public IdentityProvidersStatusOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client) {

        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public IdentityProvidersStatusOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {

        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public IdentityProvidersStatusOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient) {

        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    public IdentityProvidersStatusOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {

        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public IdentityProvidersStatusOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable final String tenantId) {

        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public IdentityProvidersStatusOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {

        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Every other constructor and every with-style method ends here; the references are stored as
     * given, with no checks and no copies.
     */
    public IdentityProvidersStatusOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {

        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }


    @Nonnull
    public IdentityProvidersStatusOperations forUri(@Nonnull final URI uri) {

        // Only the URI changes; the client, auth provider and other references are shared with
        // this instance rather than duplicated.
        return new IdentityProvidersStatusOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersStatusOperations using(@Nonnull final HttpClient client) {

        return new IdentityProvidersStatusOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersStatusOperations disableAuth() {

        // The copy's requests are built with a null auth provider, while the tenant, cache client,
        // metrics publisher and retry flag carry over.
        return new IdentityProvidersStatusOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersStatusOperations forTenant(@Nonnull final String tenantId) {

        return new IdentityProvidersStatusOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersStatusOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {

        return new IdentityProvidersStatusOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public IdentityProvidersStatusOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {

        return new IdentityProvidersStatusOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public IdentityProvidersStatusOperations withRetryEnabled(
            final boolean retryEnabled) {
        return new IdentityProvidersStatusOperations(uri, client, authProvider, cacheClient, tenantId,
                metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersStatusOperations disableEECache() {

        return new IdentityProvidersStatusOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    public Optional<String> getTenantId() {

        return Optional.ofNullable(this.tenantId);
    }


    public CompletableFuture<BrokerIdentityProviderStatusMedia> getIdentityProvidersStatus() {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identity.providers.status+json";
        final Class<BrokerIdentityProviderStatusMedia> responseObjectClass = BrokerIdentityProviderStatusMedia.class;

        // The supplier is invoked right away, so each call builds and sends a new request. An
        // exception thrown by deserialize inside thenApply completes the returned future
        // exceptionally instead of being thrown to the caller.
        final Supplier<CompletableFuture<BrokerIdentityProviderStatusMedia>> httpCallSupplier =
                () -> getIdentityProvidersStatusHttpRequest(tenantId, acceptTypeMedia)
                        .execute()
                        .thenApply(response -> (BrokerIdentityProviderStatusMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request getIdentityProvidersStatusHttpRequest(
            String tenantId, String acceptType) {

        // The tenantId argument fills the x-tenant-id header, not the field, so a subclass can
        // send a different tenant. Context forwarding is switched on for every status request.
        Request request = client
                .target(uri)
                .path("/federation/broker/identity-providers-status")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);


        String verb = "GET";
        // The verb is fixed to GET, so the first test always holds and retry is attached exactly
        // when retryEnabled is true; the result of enableRetry replaces the local request.
        if (verb.equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }
}
