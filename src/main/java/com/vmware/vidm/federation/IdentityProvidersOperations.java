package com.vmware.vidm.federation;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderList;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the broker identity-provider endpoints. No method changes this instance: each
 * for/using/with/disable method returns a new one and carries every other setting over, the retry
 * flag included.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class IdentityProvidersOperations {
    private static final Logger log = LoggerFactory.getLogger(IdentityProvidersOperations.class);

    /**
     * Default for every constructor that takes no retry flag, so retry stays off unless it is
     * asked for through the full constructor or withRetryEnabled.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base URI for all requests sent through this gateway instance.
     */
    protected final URI uri;
    /**
     * Tenant ID for all requests sent through this gateway instance.
     */
    protected final String tenantId;
    /**
     * Authentication provider for all requests send through this gateway instance.
     */
    protected final AuthProvider authProvider;
    /**
     * HTTP client instance for all requests sent through this gateway instance.
     */
    protected final HttpClient client;

    protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;

    /**
     * retryEnabled indicates that GET requests will be retried if the first request was not successful.
     */
    protected boolean retryEnabled = false;

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     */
    public IdentityProvidersOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     */
    public IdentityProvidersOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param cacheClient
     *            Cache client instance.
     */
    public IdentityProvidersOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     */
    public IdentityProvidersOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final String tenantId) {
        // This overload and the AuthProvider one both take a third reference argument, so a bare
        // null literal there does not compile. Cast the null to pick one.
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     */
    public IdentityProvidersOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        // Has the same shape as the EECacheClient overload, so a bare null as the fourth argument
        // is ambiguous and must be cast.
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param cacheClient
     *            Cache client instance.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     * @param metricsPublisher
     *            Metrics aggregator for all outgoing requests.
     */
    public IdentityProvidersOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param cacheClient
     *            Cache client instance.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     * @param metricsPublisher
     *            Metrics aggregator for all outgoing requests.
     * @param retryEnabled
     *            this flag indicates that GET requests will be retried if the first request was not successful.
     */
    public IdentityProvidersOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {
        // Arguments are stored as given, with no null checks. A null client fails with a
        // NullPointerException only when a request is first built.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Create a new gateway clone with updated URI. Everything else (http client, authentication provider, target
     * tenant) is the same.
     * 
     * @param uri
     *            new base URI for all requests sent through this gateway instance.
     * 
     * @return a new gateway
     */
    @Nonnull
    public IdentityProvidersOperations forUri(@Nonnull final URI uri) {
        return new IdentityProvidersOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated http client. Everything else (base URI, authentication provider, target
     * tenant) is the same.
     * 
     * @param client
     *            new HTTP client.
     * 
     * @return a new gateway
     */
    @Nonnull
    public IdentityProvidersOperations using(@Nonnull final HttpClient client) {
        return new IdentityProvidersOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with disabled authentication. Everything else (base URI, http client) is the same.
     * 
     * @return a new gateway
     */
    @Nonnull
    public IdentityProvidersOperations disableAuth() {
        // Only the auth provider is cleared. Tenant, cache client, metrics publisher and retry
        // flag stay as they were.
        return new IdentityProvidersOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated target tenant. Everything else (base URI, http client, authentication
     * provider) is the same.
     * 
     * @param tenantId
     *            new target tenant.
     * 
     * @return a new gateway
     */
    @Nonnull
    public IdentityProvidersOperations forTenant(@Nonnull final String tenantId) {
        // The tenant set here becomes the x-tenant-id header of every request built by the copy.
        return new IdentityProvidersOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated authentication provider. Everything else (base URI, http client, target
     * tenant) is the same.
     * 
     * @param authProvider
     *            new authentication provider for all outgoing requests.
     * 
     * @return a new gateway
     */
    @Nonnull
    public IdentityProvidersOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new IdentityProvidersOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated metrics publisher.
     * 
     * @param metricsPublisher
     *            new metrics publisher for all outgoing requests.
     * 
     * @return a new gateway
     */
    public IdentityProvidersOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        // Unlike the other setters, this one has no @Nonnull marker. Passing null yields a copy
        // with no publisher.
        return new IdentityProvidersOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with the given retry setting. Everything else (base URI, authentication provider,
     * target tenant, client, metric publisher) is the same.
     *
     * @param retryEnabled
     *            whether GET requests will be retried if the first request was not successful.
     *
     * @return a new gateway
     */
    public IdentityProvidersOperations withRetryEnabled(final boolean retryEnabled) {
        return new IdentityProvidersOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersOperations disableEECache() {
        // Copy with the cache client cleared. All other settings, the retry flag included, are
        // kept.
        return new IdentityProvidersOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Get target tenant.
     * 
     * @return tenant id if configured.
     */
    public Optional<String> getTenantId() {
        // Empty when the instance was built without a tenant.
        return Optional.ofNullable(tenantId);
    }

    /**
     * This method is used to create new a identity provider
     *
     * @param brokerIdentityProviderMedia
     *            represents BrokerIdentityProviderMedia object
     * @return response containing result of call
     */
    public CompletableFuture<BrokerIdentityProviderMedia> createNewIdentityProvider(
            @Nonnull final BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        // The same vendor media type serves as the Content-Type of the body sent and the Accept of
        // the reply, since it is passed twice below.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        final Class<BrokerIdentityProviderMedia> responseObjectClass = BrokerIdentityProviderMedia.class;
        // The supplier is invoked at once, so the POST is sent when this method is called, not
        // when the returned future is first used.
        final Supplier<CompletableFuture<BrokerIdentityProviderMedia>> httpCallSupplier = () -> {
            final CompletableFuture<Response> response = createNewIdentityProviderHttpRequest(tenantId,
                    acceptTypeMedia, acceptTypeMedia, brokerIdentityProviderMedia).execute();
            return response.thenApply(r -> (BrokerIdentityProviderMedia) r.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the POST without sending it. The body object goes to withBody as given, and the
     * tenant comes from the argument, not the field.
     */
    protected Request createNewIdentityProviderHttpRequest(String tenantId, final String contentType,
            final String acceptType, @Nonnull final Object brokerIdentityProviderMedia) {
        Request request = client.target(uri).path("/federation/broker/identity-providers").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
                .withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
                .withBody(brokerIdentityProviderMedia).withContextForwardingEnabled(true);
        // Retry applies only when this request's method literal equals GET's name. For a POST the
        // test is false, so a failed create is never resent, even with retryEnabled set.
        request = "POST".equals(HttpMethod.GET.name()) && retryEnabled ? request.enableRetry() : request;
        return request;
    }

    /**
     * This method is used to delete the identity provider with the given IDP ID
     *
     * @param idpId
     *            represents Broker identityProvider ID
     * @return response containing result of call
     */
    public CompletableFuture<Response> deleteIdentityProviderById(@Nonnull final UUID idpId) {
        // No Accept header is set, and the reply is deserialized as Response itself. Callers
        // therefore get the response object rather than a typed media body.
        final Class<Response> responseObjectClass = Response.class;
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            final CompletableFuture<Response> response = deleteIdentityProviderByIdHttpRequest(tenantId,
                    idpId).execute();
            return response.thenApply(r -> (Response) r.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    protected Request deleteIdentityProviderByIdHttpRequest(String tenantId, @Nonnull final UUID idpId) {
        // The UUID is turned into a string by CodegenOperationsSupport.asString and fills the
        // {idpId} path segment.
        Request request = client.target(uri).path("/federation/broker/identity-providers/{idpId}").resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId)).request()
                .withHeader("x-tenant-id", tenantId).withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE).withContextForwardingEnabled(true);
        // For a DELETE the method test is false, so this request is never retried, whatever
        // retryEnabled says.
        request = "DELETE".equals(HttpMethod.GET.name()) && retryEnabled ? request.enableRetry() : request;
        return request;
    }

    /**
     * This method is used to get a list of all the idps configured
     *
     * @return response containing result of call
     */
    public CompletableFuture<BrokerIdentityProviderList> getAllIdentityProviders() {
        // The list media type differs from the single-provider type, and the reply is read as a
        // BrokerIdentityProviderList.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider.list+json";
        final Class<BrokerIdentityProviderList> responseObjectClass = BrokerIdentityProviderList.class;
        final Supplier<CompletableFuture<BrokerIdentityProviderList>> httpCallSupplier = () -> {
            final CompletableFuture<Response> response = getAllIdentityProvidersHttpRequest(tenantId, acceptTypeMedia).execute();
            return response.thenApply(r -> (BrokerIdentityProviderList) r.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    protected Request getAllIdentityProvidersHttpRequest(String tenantId, final String acceptType) {
        Request request = client.target(uri).path("/federation/broker/identity-providers").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        // A GET request, so it is retried exactly when retryEnabled is set.
        request = "GET".equals(HttpMethod.GET.name()) && retryEnabled ? request.enableRetry() : request;
        return request;
    }

    /**
     * This method is used get the idp with the specified id
     *
     * @param idpId
     *            represents Broker identityProvider ID
     * @return response containing result of call
     */
    public CompletableFuture<BrokerIdentityProviderMedia> getIdentityProviderById(@Nonnull final UUID idpId) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        final Class<BrokerIdentityProviderMedia> responseObjectClass = BrokerIdentityProviderMedia.class;
        final Supplier<CompletableFuture<BrokerIdentityProviderMedia>> httpCallSupplier = () -> {
            final CompletableFuture<Response> response = getIdentityProviderByIdHttpRequest(tenantId,
                    acceptTypeMedia, idpId).execute();
            return response.thenApply(r -> (BrokerIdentityProviderMedia) r.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    protected Request getIdentityProviderByIdHttpRequest(String tenantId, final String acceptType,
            @Nonnull final UUID idpId) {
        // Same path and id handling as the delete request, but read with GET and the
        // single-provider Accept type.
        Request request = client.target(uri).path("/federation/broker/identity-providers/{idpId}").resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId)).request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        // A GET request, so fetching one provider is retried exactly when retryEnabled is set.
        request = "GET".equals(HttpMethod.GET.name()) && retryEnabled ? request.enableRetry() : request;
        return request;
    }

    /**
     * This method is used to patch an existing identity provider
     *
     * @param idpId
     *            represents Broker identityProvider ID
     * @param brokerIdentityProviderMedia
     *            represents BrokerIdentityProviderMedia object
     * @return response containing result of call
     */
    public CompletableFuture<BrokerIdentityProviderMedia> patchIdentityProviderById(@Nonnull final UUID idpId,
            final BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        final Class<BrokerIdentityProviderMedia> responseObjectClass = BrokerIdentityProviderMedia.class;
        final Supplier<CompletableFuture<BrokerIdentityProviderMedia>> httpCallSupplier = () -> {
            // As with create, one media type is passed as both the Content-Type and the Accept.
            final CompletableFuture<Response> response = patchIdentityProviderByIdHttpRequest(tenantId,
                    acceptTypeMedia, acceptTypeMedia, idpId, brokerIdentityProviderMedia).execute();
            return response.thenApply(r -> (BrokerIdentityProviderMedia) r.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    protected Request patchIdentityProviderByIdHttpRequest(String tenantId, final String contentType,
            final String acceptType, @Nonnull final UUID idpId, final Object brokerIdentityProviderMedia) {
        Request request = client.target(uri).path("/federation/broker/identity-providers/{idpId}").resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId)).request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
                .withAuthProvider(authProvider).withHttpMethod(HttpMethod.PATCH)
                .withBody(brokerIdentityProviderMedia).withContextForwardingEnabled(true);
        // For a PATCH the method test is false, so an update is never resent, even with
        // retryEnabled set.
        request = "PATCH".equals(HttpMethod.GET.name()) && retryEnabled ? request.enableRetry() : request;
        return request;
    }

}
