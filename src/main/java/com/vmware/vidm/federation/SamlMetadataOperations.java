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
 * API operations for Federation service SamlMetadata.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class SamlMetadataOperations
{
    /**
     * Gateway for the SAML metadata XML. Every configuration method returns a new instance and
     * leaves this one as it was.
     */
    private static final Logger log = LoggerFactory.getLogger(SamlMetadataOperations.class);
    private static final boolean NO_RETRY = false;
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * False unless set through the seven-argument constructor or withRetryEnabled; derived
     * instances copy the current value.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * The shorter constructors pass null for what they omit and keep retry off.
     */
    public SamlMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client)
    {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public SamlMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider)
    {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public SamlMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable EECacheClient cacheClient)
    {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Shares its arity with the AuthProvider overload, so a literal null third argument will not
     * compile without a cast.
     */
    public SamlMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final String tenantId)
    {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    /**
     * With a null fourth argument this is ambiguous against the EECacheClient overload; cast to
     * select.
     */
    public SamlMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable final String tenantId)
    {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public SamlMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable EECacheClient cacheClient,
                             @Nullable final String tenantId,
                             @Nullable final MetricsPublisher metricsPublisher)
    {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public SamlMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
    public SamlMetadataOperations forUri(@Nonnull final URI uri)
    {
        return new SamlMetadataOperations(uri, client,
                                     authProvider, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway with http client set to a new value.
     * Use it if you need to update the http client used to make API call
     */
    @Nonnull
    public SamlMetadataOperations using(@Nonnull final HttpClient client)
    {
        // Only the HTTP client is swapped; the other settings are carried over unchanged.
        return new SamlMetadataOperations(uri, client,
                                     authProvider, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to make calls without any
     * authentication
     */
    @Nonnull
    public SamlMetadataOperations disableAuth()
    {
        // Passes a null auth provider, so later requests are built with no provider attached.
        return new SamlMetadataOperations(uri, client,
                                     null, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to make calls on behalf of
     * particular tenant
     */
    @Nonnull
    public SamlMetadataOperations forTenant(@Nonnull final String tenantId)
    {
        return new SamlMetadataOperations(uri, client, authProvider,
                                     cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to use particular auth provider
     * to authenticate calls to the service
     */
    @Nonnull
    public SamlMetadataOperations withAuthProvider(@Nonnull final AuthProvider authProvider)
    {
        return new SamlMetadataOperations(uri, client, authProvider,
                                     cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to use particular metricsPublisher
     */
    public SamlMetadataOperations withMetricsPublisher(MetricsPublisher metricsPublisher)
    {
        return new SamlMetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);

    }

    /**
     * Returns the instance of the operations gateway configured with retryEnabled set to the provided value
     */
    public SamlMetadataOperations withRetryEnabled(final boolean retryEnabled)
    {
        return new SamlMetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns instance of operations gateway with empty eecache
     */
    @Nonnull
    public SamlMetadataOperations disableEECache() {
        return new SamlMetadataOperations(uri, client, authProvider, null, tenantId,metricsPublisher, retryEnabled);
    }

    /**
     * Returns tenant id of this instance of the operations gateway
     */
    public Optional<String> getTenantId()
    {
        // Empty when the instance was created without a tenant id.
        return Optional.ofNullable(tenantId);
    }

    /**
     * Download Saml Metadata XML
     */
    public CompletableFuture<String> getSamlServiceProviderMetadata()
    {
        // The Accept type is XML and the response is deserialized as String, so the future yields
        // the metadata as text.
        String acceptTypeMedia = "text/xml";
        Class<String> responseObjectClass = String.class;

        // The supplier runs immediately, so a new request is assembled from the current fields on
        // every call.
        Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getSamlServiceProviderMetadataHttpRequest(tenantId, acceptTypeMedia)
                   .execute()
                   .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Protected so a subclass can change request building; the public method always passes the
     * instance's tenant id.
     */
    protected Request getSamlServiceProviderMetadataHttpRequest(String tenantId, String acceptType)
    {
        Request request = client.target(uri)
                                .path("/federation/metadata/saml/sp.xml")
                                .request()
                                .withHeader("x-tenant-id", tenantId)
                                .withAccept(acceptType)
                                .withAuthProvider(authProvider)
                                .withHttpMethod(HttpMethod.GET)
                                .withContextForwardingEnabled(true);
        // The method check holds for this GET, so retry is governed by retryEnabled alone.
        if (HttpMethod.GET.name().equals("GET") && retryEnabled)
        {
            request = request.enableRetry();
        }
        return request;
    }
}
