package com.vmware.vidm.federation;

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

/**
 * API operations for Federation service RootMedia.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class RootOperations
{
    /**
     * Gateway for the federation root resource. Every with/for/disable/using method builds a new
     * instance and leaves this one unchanged, so one configured instance can be shared and
     * narrowed per call site.
     */
    private static final Logger log = LoggerFactory.getLogger(RootOperations.class);
    private static final boolean NO_RETRY = false;
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Starts false. Only the seven-argument constructor or withRetryEnabled turns it on, and every
     * derived instance carries the current value forward.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * The shorter constructors all delegate to the seven-argument one, filling the parts they lack
     * with null and leaving retry off.
     */
    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client)
    {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider)
    {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable EECacheClient cacheClient)
    {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * This overload and the AuthProvider one differ only in the third parameter type, so a call
     * with a bare null third argument is ambiguous and does not compile; cast the null to choose
     * one.
     */
    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final String tenantId)
    {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    /**
     * A bare null fourth argument clashes with the EECacheClient overload in the same way.
     */
    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable final String tenantId)
    {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable EECacheClient cacheClient,
                             @Nullable final String tenantId,
                             @Nullable final MetricsPublisher metricsPublisher)
    {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable EECacheClient cacheClient,
                             @Nullable final String tenantId,
                             @Nullable final MetricsPublisher metricsPublisher,
                             @Nullable final boolean retryEnabled)
    {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Returns the instance of the operations gateway with services base URI set to a new value.
     * Use it if you need to redirect to another location of the service.
     */
    @Nonnull
    public RootOperations forUri(@Nonnull final URI uri)
    {
        // Only the base URI changes; client, auth provider, cache client, tenant, metrics
        // publisher and retry flag are handed over by reference.
        return new RootOperations(uri, client,
                                     authProvider, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway with http client set to a new value.
     * Use it if you need to update the http client used to make API call
     */
    @Nonnull
    public RootOperations using(@Nonnull final HttpClient client)
    {
        return new RootOperations(uri, client,
                                     authProvider, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to make calls without any
     * authentication
     */
    @Nonnull
    public RootOperations disableAuth()
    {
        // The auth provider becomes null, so requests from the new instance are built with a null
        // provider.
        return new RootOperations(uri, client,
                                     null, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to make calls on behalf of
     * particular tenant
     */
    @Nonnull
    public RootOperations forTenant(@Nonnull final String tenantId)
    {
        return new RootOperations(uri, client, authProvider,
                                     cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to use particular auth provider
     * to authenticate calls to the service
     */
    @Nonnull
    public RootOperations withAuthProvider(@Nonnull final AuthProvider authProvider)
    {
        return new RootOperations(uri, client, authProvider,
                                     cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to use particular metricsPublisher
     */
    public RootOperations withMetricsPublisher(MetricsPublisher metricsPublisher)
    {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);

    }

    /**
     * Returns the instance of the operations gateway configured with retryEnabled set to the provided value
     */
    public RootOperations withRetryEnabled(final boolean retryEnabled)
    {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns instance of operations gateway with empty eecache
     */
    @Nonnull
    public RootOperations disableEECache() {
        return new RootOperations(uri, client, authProvider, null, tenantId,metricsPublisher, retryEnabled);
    }

    /**
     * Returns tenant id of this instance of the operations gateway
     */
    public Optional<String> getTenantId()
    {
        // Empty when no tenant id was supplied to the constructor.
        return Optional.ofNullable(tenantId);
    }

    /**
     * Gets information about Federation Root Media
     */
    public CompletableFuture<RootMedia> getServiceRoot()
    {
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.root+json";
        Class<RootMedia> responseObjectClass = RootMedia.class;

        // The request is built inside the supplier and the supplier runs at once, so each call
        // builds a fresh request from the current fields and returns the pending response future.
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
                getServiceRootHttpRequest(tenantId, acceptTypeMedia)
                   .execute()
                   .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Protected so a subclass can change how the request is built; getServiceRoot passes this
     * instance's tenant id and the root media type.
     */
    protected Request getServiceRootHttpRequest(String tenantId, String acceptType)
    {
        Request request = client.target(uri)
                                .path("/federation")
                                .request()
                                .withHeader("x-tenant-id", tenantId)
                                .withAccept(acceptType)
                                .withAuthProvider(authProvider)
                                .withHttpMethod(HttpMethod.GET)
                                .withContextForwardingEnabled(true);
        // The method check matches this GET request, so in effect retry depends only on
        // retryEnabled.
        if (HttpMethod.GET.name().equals("GET") && retryEnabled)
        {
            request = request.enableRetry();
        }
        return request;
    }
}
