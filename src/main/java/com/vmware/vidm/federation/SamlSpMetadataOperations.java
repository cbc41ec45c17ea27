/*
 * Builds and sends HTTP calls to the federation broker's SAML service-provider metadata endpoints:
 * metadata details as JSON, the metadata as an octet-stream download or as text/xml, and a POST
 * that validates submitted metadata. An instance holds a base URI, HTTP client, optional auth
 * provider, tenant id, cache client, metrics publisher and retry flag, all set once in the
 * seven-argument constructor. The for, with, using and disable methods never change this instance;
 * each returns a new one with one setting replaced. Each public call method has a protected
 * builder that assembles the Request from these fields; the call method then executes it and maps
 * the response future through deserialize into the target type.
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
import com.vmware.vidm.federation.broker.SamlMetadataValidationResponse;
import com.vmware.vidm.federation.broker.SamlSpMetadataMedia;
import com.vmware.vidm.federation.broker.SamlXmlMetadata;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API operations for Federation service SamlSpMetadata.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class SamlSpMetadataOperations
{
    private static final Logger log = LoggerFactory.getLogger(SamlSpMetadataOperations.class);
    /**
     * Default that every shorter constructor passes, so retry stays off unless the seven-argument
     * constructor or withRetryEnabled supplies true.
     */
    private static final boolean NO_RETRY = false;
    /**
     * Base address for every request; each builder appends its own path under
     * /federation/broker/saml-sp-metadata to it.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request; it may be null, and getTenantId exposes it
     * as an Optional.
     */
    protected final String tenantId;
    /**
     * Handed to each request's withAuthProvider; disableAuth produces a copy where this is null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried unchanged into every copy except the one made by disableEECache, which sets it to
     * null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Read when a GET request is built, to decide whether enableRetry is applied.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Shortest form: no auth, tenant, cache or metrics publisher, and retry off.
     */
    public SamlSpMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client)
    {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public SamlSpMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider)
    {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public SamlSpMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable EECacheClient cacheClient)
    {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A bare null as the third argument does not compile, because it matches both this overload
     * and the AuthProvider one; cast the null to pick one.
     */
    public SamlSpMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final String tenantId)
    {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public SamlSpMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable final String tenantId)
    {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public SamlSpMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                             @Nullable final AuthProvider authProvider,
                             @Nullable EECacheClient cacheClient,
                             @Nullable final String tenantId,
                             @Nullable final MetricsPublisher metricsPublisher)
    {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * All other constructors end here; it stores each reference as given, with no null checks and
     * no copying.
     */
    public SamlSpMetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
    public SamlSpMetadataOperations forUri(@Nonnull final URI uri)
    {
        // Returns a fresh instance, so one configured base object can be shared and several
        // variants derived from it without affecting each other.
        return new SamlSpMetadataOperations(uri, client,
                                     authProvider, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway with http client set to a new value.
     * Use it if you need to update the http client used to make API call
     */
    @Nonnull
    public SamlSpMetadataOperations using(@Nonnull final HttpClient client)
    {
        return new SamlSpMetadataOperations(uri, client,
                                     authProvider, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to make calls without any
     * authentication
     */
    @Nonnull
    public SamlSpMetadataOperations disableAuth()
    {
        // Only the auth provider is dropped; tenant, cache client, metrics publisher and retry
        // flag are carried over.
        return new SamlSpMetadataOperations(uri, client,
                                     null, cacheClient,
                                     tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to make calls on behalf of
     * particular tenant
     */
    @Nonnull
    public SamlSpMetadataOperations forTenant(@Nonnull final String tenantId)
    {
        // Replaces the tenant id, which changes the x-tenant-id header on every request the new
        // instance builds.
        return new SamlSpMetadataOperations(uri, client, authProvider,
                                     cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to use particular auth provider
     * to authenticate calls to the service
     */
    @Nonnull
    public SamlSpMetadataOperations withAuthProvider(@Nonnull final AuthProvider authProvider)
    {
        return new SamlSpMetadataOperations(uri, client, authProvider,
                                     cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns the instance of the operations gateway configured to use particular metricsPublisher
     */
    public SamlSpMetadataOperations withMetricsPublisher(MetricsPublisher metricsPublisher)
    {
        return new SamlSpMetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);

    }

    /**
     * Returns the instance of the operations gateway configured with retryEnabled set to the provided value
     */
    public SamlSpMetadataOperations withRetryEnabled(final boolean retryEnabled)
    {
        return new SamlSpMetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Returns instance of operations gateway with empty eecache
     */
    @Nonnull
    public SamlSpMetadataOperations disableEECache() {
        // Same as the source instance in every setting except the cache client, which becomes
        // null.
        return new SamlSpMetadataOperations(uri, client, authProvider, null, tenantId,metricsPublisher, retryEnabled);
    }

    /**
     * Returns tenant id of this instance of the operations gateway
     */
    public Optional<String> getTenantId()
    {
        // A tenant id of null, as set by the shorter constructors, gives an empty Optional.
        return Optional.ofNullable(tenantId);
    }

    /**
     * Get Saml Metadata Details
     */
    public CompletableFuture<SamlSpMetadataMedia> getSamlServiceProviderMetadataDetails()
    {
        // This media type asks the server for the JSON details form, which is deserialized into
        // SamlSpMetadataMedia.
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.samlspmetadata.details+json";
        Class<SamlSpMetadataMedia> responseObjectClass = SamlSpMetadataMedia.class;

        // The supplier is invoked at once below, so the request is built on each call from this
        // instance's current fields.
        Supplier<CompletableFuture<SamlSpMetadataMedia>> httpCallSupplier = () ->
                getSamlServiceProviderMetadataDetailsHttpRequest(tenantId, acceptTypeMedia)
                   .execute()
                   .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * The tenantId parameter hides the field of the same name; callers in this class pass the
     * field.
     */
    protected Request getSamlServiceProviderMetadataDetailsHttpRequest(String tenantId, String acceptType)
    {
        Request request = client.target(uri)
                                .path("/federation/broker/saml-sp-metadata/details")
                                .request()
                                .withHeader("x-tenant-id", tenantId)
                                .withAccept(acceptType)
                                .withAuthProvider(authProvider)
                                .withHttpMethod(HttpMethod.GET)
                                .withContextForwardingEnabled(true);
        // Enum name() returns the constant's declared name, so for GET the first clause is always
        // true and retry depends only on retryEnabled; for example, withRetryEnabled(true)
        // followed by this call yields a request with enableRetry applied.
        if (HttpMethod.GET.name().equals("GET") && retryEnabled)
        {
            // enableRetry returns a Request that replaces the local one, so the returned value is
            // what gets used.
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Download Saml Metadata XML
     */
    public CompletableFuture<String> getSamlServiceProviderMetadataDownload()
    {
        // Asks for the raw metadata as a download, yet the body is still deserialized into a
        // String.
        String acceptTypeMedia = "application/octet-stream";
        Class<String> responseObjectClass = String.class;

        Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getSamlServiceProviderMetadataDownloadHttpRequest(tenantId, acceptTypeMedia)
                   .execute()
                   .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getSamlServiceProviderMetadataDownloadHttpRequest(String tenantId, String acceptType)
    {
        Request request = client.target(uri)
                                .path("/federation/broker/saml-sp-metadata/download-xml")
                                .request()
                                .withHeader("x-tenant-id", tenantId)
                                .withAccept(acceptType)
                                .withAuthProvider(authProvider)
                                .withHttpMethod(HttpMethod.GET)
                                .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("GET") && retryEnabled)
        {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Download Saml Metadata XML
     */
    public CompletableFuture<String> getSamlServiceProviderMetadataXml()
    {
        // Same metadata as the download call but requested as text/xml from the /xml path, again
        // returned as a String.
        String acceptTypeMedia = "text/xml";
        Class<String> responseObjectClass = String.class;

        Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getSamlServiceProviderMetadataXmlHttpRequest(tenantId, acceptTypeMedia)
                   .execute()
                   .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getSamlServiceProviderMetadataXmlHttpRequest(String tenantId, String acceptType)
    {
        Request request = client.target(uri)
                                .path("/federation/broker/saml-sp-metadata/xml")
                                .request()
                                .withHeader("x-tenant-id", tenantId)
                                .withAccept(acceptType)
                                .withAuthProvider(authProvider)
                                .withHttpMethod(HttpMethod.GET)
                                .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("GET") && retryEnabled)
        {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Validate Saml Metadata
     */
    public CompletableFuture<SamlMetadataValidationResponse> validateSamlMetadata(
        final SamlXmlMetadata samlXmlMetadata)
    {
        // The response accept type differs from the request content type passed below, so the body
        // goes out as metadata JSON and the reply is read as a validation response.
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.samlMetadataValidationResponse+json";
        Class<SamlMetadataValidationResponse> responseObjectClass = SamlMetadataValidationResponse.class;

        // The SamlXmlMetadata argument is passed through unchanged and becomes the request body.
        Supplier<CompletableFuture<SamlMetadataValidationResponse>> httpCallSupplier = () ->
                validateSamlMetadataHttpRequest(tenantId, "application/vnd.vmware.vidm.federation.broker.metadata+json", acceptTypeMedia, samlXmlMetadata)
                   .execute()
                   .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * The body is typed as Object, so this builder takes whatever the caller supplies; how it is
     * serialized is left to the Request's withBody.
     */
    protected Request validateSamlMetadataHttpRequest(String tenantId, String contentType, String acceptType,
                                                           final Object samlXmlMetadata)
    {
        // Unlike the GET builders, this one sets a content type and a body, and uses POST.
        Request request = client.target(uri)
                                .path("/federation/broker/saml-sp-metadata/validate")
                                .request()
                                .withHeader("x-tenant-id", tenantId)
                                .withAccept(acceptType)
                                .withContentType(contentType)
                                .withAuthProvider(authProvider)
                                .withHttpMethod(HttpMethod.POST)
                                .withBody(samlXmlMetadata)
                                .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && retryEnabled)
        {
            request = request.enableRetry();
        }
        // The returned Request has not been executed; validateSamlMetadata calls execute on it.
        return request;
    }
}
