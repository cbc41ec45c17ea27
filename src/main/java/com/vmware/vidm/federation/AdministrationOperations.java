/*
 * Client for the federation broker's administration endpoints, which cover identity providers and
 * SAML service-provider metadata. Each public operation calls a matching protected builder. The
 * builder assembles a Request against the configured base URI, sending the tenant id as the
 * x-tenant-id header along with the auth provider and media types. The operation then executes
 * that Request and deserializes the asynchronous response into the expected class. Configuration
 * is set only in the primary constructor, and the with/for/disable methods return a new instance
 * instead of changing this one. Retry is applied only to GET requests, and only when retryEnabled
 * is true.
 */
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
import com.vmware.vidm.federation.broker.SamlMetadataValidationResponse;
import com.vmware.vidm.federation.broker.SamlSpMetadataMedia;
import com.vmware.vidm.federation.broker.SamlXmlMetadata;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "federation", version = Version.V3_0)
public class AdministrationOperations {
    private static final Logger log = LoggerFactory.getLogger(AdministrationOperations.class);
    /**
     * Default passed by every convenience constructor, so instances built without an explicit flag
     * start with retry off until withRetryEnabled(true) is called.
     */
    private static final boolean NO_RETRY = false;
    /**
     * Base URI that every builder targets before appending its resource path, such as
     * /federation/broker/identity-providers.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request and may be null; the builders receive it as
     * a parameter, so callers pass this.tenantId explicitly.
     */
    protected final String tenantId;
    /**
     * Attached to each request through withAuthProvider; disableAuth produces a copy where this is
     * null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried unchanged through every copy method except disableEECache, which copies everything
     * else and sets this to null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Read by the GET builders when deciding whether to call enableRetry. No method shown here
     * reassigns it after construction, so toggling is done by building a copy with
     * withRetryEnabled.
     */
    protected boolean retryEnabled;
    
    /**
     * Every shorter constructor delegates to the seven-argument one, filling the omitted
     * collaborators with null and retry with NO_RETRY.
     */
    public AdministrationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public AdministrationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, 
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }
    
    public AdministrationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, 
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }
    
    public AdministrationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, 
            @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }
    
    public AdministrationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, 
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }
    
    public AdministrationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, 
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Primary constructor and the only place fields are assigned. All copy methods call it, so a
     * new field must be added here and threaded through each of them.
     */
    public AdministrationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, 
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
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
    
    /**
     * Copies every setting except the base URI. The returned instance targets the new host while
     * this one keeps its original URI.
     */
    @Nonnull
    public AdministrationOperations forUri(@Nonnull final URI uri) {
        return new AdministrationOperations(uri, this.client, this.authProvider, this.cacheClient, 
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public AdministrationOperations using(@Nonnull final HttpClient client) {
        return new AdministrationOperations(this.uri, client, this.authProvider, this.cacheClient, 
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Returns a copy whose requests carry a null auth provider, and leaves this instance
     * untouched.
     */
    @Nonnull
    public AdministrationOperations disableAuth() {
        return new AdministrationOperations(this.uri, this.client, null, this.cacheClient, 
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }
    
    /**
     * Example: on an instance with tenant "a" and retry on, forTenant("b") yields a new client
     * sending x-tenant-id "b" with retry still on, while this client keeps sending "a".
     */
    @Nonnull
    public AdministrationOperations forTenant(@Nonnull final String tenantId) {
        return new AdministrationOperations(this.uri, this.client, this.authProvider, this.cacheClient, 
                tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public AdministrationOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AdministrationOperations(this.uri, this.client, authProvider, this.cacheClient, 
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }
    
    /**
     * Unlike the other copy methods, the argument is not marked non-null, so passing null yields a
     * copy with no metrics publisher.
     */
    public AdministrationOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AdministrationOperations(this.uri, this.client, this.authProvider, 
                this.cacheClient, this.tenantId, metricsPublisher, this.retryEnabled);
    }

    /**
     * The only way to turn retry on for an existing client. It has effect only on the GET
     * operations, because the other builders never call enableRetry.
     */
    public AdministrationOperations withRetryEnabled(final boolean retryEnabled) {
        return new AdministrationOperations(this.uri, this.client, this.authProvider, 
                this.cacheClient, this.tenantId, this.metricsPublisher, retryEnabled);
    }

    /**
     * Drops the cache client from the copy while keeping the URI, auth, tenant, metrics and retry
     * settings.
     */
    @Nonnull
    public AdministrationOperations disableEECache() {
        return new AdministrationOperations(this.uri, this.client, this.authProvider, null, 
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }
    
    /**
     * Wraps the nullable field, so a client built without a tenant returns an empty Optional
     * rather than null.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }
    
    /**
     * Creates a provider by POSTing the media to the identity-providers collection and resolves to
     * the server's representation deserialized as BrokerIdentityProviderMedia.
     */
    public CompletableFuture<BrokerIdentityProviderMedia> createNewIdentityProvider(
            @Nonnull final BrokerIdentityProviderMedia identityProviderMedia) {
        // resource | responseObject  | accept | contentType
        // /federation/broker/identity-providers | com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia | application/vnd.vmware.vidm.federation.broker.identityprovider+json | application/vnd.vmware.vidm.federation.broker.identityprovider+json
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        Class<BrokerIdentityProviderMedia> responseObjectClass = BrokerIdentityProviderMedia.class;
        // The supplier is built and invoked immediately, so the request is sent when this method
        // is called. It is not deferred until the future is consumed.
        final Supplier<CompletableFuture<BrokerIdentityProviderMedia>> httpCallSupplier = 
                () -> createNewIdentityProviderHttpRequest(this.tenantId, "application/vnd.vmware.vidm.federation.broker.identityprovider+json", 
                        acceptTypeMedia, identityProviderMedia).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    /**
     * Content type and accept are taken as parameters rather than fixed, so a subclass or caller
     * can reuse this builder with other media types; the body is typed as Object for the same
     * reason.
     */
    protected Request createNewIdentityProviderHttpRequest(String tenantId, String contentType, 
            String acceptType, @Nonnull final Object identityProviderMedia) {
        Request request = client.target(uri).path("/federation/broker/identity-providers").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST).withBody(identityProviderMedia).withContextForwardingEnabled(true);
        // The method is POST, so comparing its name to GET is false and enableRetry is skipped
        // whatever retryEnabled holds.
        if (HttpMethod.POST.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Sends DELETE for one provider and resolves to the response deserialized as a Response rather
     * than to a domain object.
     */
    public CompletableFuture<Response> deleteIdentityProviderById(
            @Nonnull final UUID idpId) {
        // resource | responseObject  | accept | contentType
        // /federation/broker/identity-providers/{idpId} | com.vmware.vidm.common.http.client.Response | N/A | N/A
        Class<Response> responseObjectClass = Response.class;
        final Supplier<CompletableFuture<Response>> httpCallSupplier = 
                () -> deleteIdentityProviderByIdHttpRequest(this.tenantId, idpId).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    protected Request deleteIdentityProviderByIdHttpRequest(String tenantId, @Nonnull final UUID idpId) {
        // The {idpId} placeholder is filled from the UUID's string form before request() is built.
        // Example: an id of 123e4567-e89b-12d3-a456-426614174000 gives
        // /federation/broker/identity-providers/123e4567-e89b-12d3-a456-426614174000.
        Request request = client.target(uri).path("/federation/broker/identity-providers/{idpId}").resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId)).request()
                .withHeader("x-tenant-id", tenantId).withAuthProvider(authProvider).withHttpMethod(HttpMethod.DELETE).withContextForwardingEnabled(true);
        // DELETE never matches GET, so this request is never marked for retry.
        if (HttpMethod.DELETE.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Lists providers with a GET on the collection, asking for the list media type, and
     * deserializes the body into BrokerIdentityProviderList.
     */
    public CompletableFuture<BrokerIdentityProviderList> getAllIdentityProviders() {
        // resource | responseObject  | accept | contentType
        // /federation/broker/identity-providers | com.vmware.vidm.federation.broker.BrokerIdentityProviderList | application/vnd.vmware.vidm.federation.broker.identityprovider.list+json | N/A
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider.list+json";
        Class<BrokerIdentityProviderList> responseObjectClass = BrokerIdentityProviderList.class;
        final Supplier<CompletableFuture<BrokerIdentityProviderList>> httpCallSupplier = 
                () -> getAllIdentityProvidersHttpRequest(this.tenantId, acceptTypeMedia).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    protected Request getAllIdentityProvidersHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/broker/identity-providers").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        // For GET builders this comparison is always true, so retry depends only on the flag. For
        // example, withRetryEnabled(true).getAllIdentityProviders() calls enableRetry, while a
        // default client does not.
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Fetches one provider by id with GET and deserializes it with the same media type used for
     * create and patch.
     */
    public CompletableFuture<BrokerIdentityProviderMedia> getIdentityProviderById(
            @Nonnull final UUID idpId) {
        // resource | responseObject  | accept | contentType
        // /federation/broker/identity-providers/{idpId} | com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia | application/vnd.vmware.vidm.federation.broker.identityprovider+json | N/A
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        Class<BrokerIdentityProviderMedia> responseObjectClass = BrokerIdentityProviderMedia.class;
        final Supplier<CompletableFuture<BrokerIdentityProviderMedia>> httpCallSupplier = 
                () -> getIdentityProviderByIdHttpRequest(this.tenantId, acceptTypeMedia, idpId).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    /**
     * Same path template as delete and patch, but with an Accept header and the GET method, so it
     * is eligible for retry.
     */
    protected Request getIdentityProviderByIdHttpRequest(String tenantId, String acceptType, @Nonnull final UUID idpId) {
        Request request = client.target(uri).path("/federation/broker/identity-providers/{idpId}").resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId)).request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Requests the service-provider metadata in its JSON details form and deserializes it into
     * SamlSpMetadataMedia.
     */
    public CompletableFuture<SamlSpMetadataMedia> getSamlServiceProviderMetadataDetails() {
        // resource | responseObject  | accept | contentType
        // /federation/broker/saml-sp-metadata/details | com.vmware.vidm.federation.broker.SamlSpMetadataMedia | application/vnd.vmware.vidm.federation.broker.samlspmetadata.details+json | N/A
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.samlspmetadata.details+json";
        Class<SamlSpMetadataMedia> responseObjectClass = SamlSpMetadataMedia.class;
        final Supplier<CompletableFuture<SamlSpMetadataMedia>> httpCallSupplier = 
                () -> getSamlServiceProviderMetadataDetailsHttpRequest(this.tenantId, acceptTypeMedia).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    protected Request getSamlServiceProviderMetadataDetailsHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/broker/saml-sp-metadata/details").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Requests the metadata download endpoint with Accept application/octet-stream and
     * deserializes the body as a String.
     */
    public CompletableFuture<String> getSamlServiceProviderMetadataDownload() {
        // resource | responseObject  | accept | contentType
        // /federation/broker/saml-sp-metadata/download-xml | java.lang.String | application/octet-stream | N/A
        String acceptTypeMedia = "application/octet-stream";
        Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = 
                () -> getSamlServiceProviderMetadataDownloadHttpRequest(this.tenantId, acceptTypeMedia).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    protected Request getSamlServiceProviderMetadataDownloadHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/broker/saml-sp-metadata/download-xml").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Same metadata fetched from the xml path with Accept text/xml. The body is also returned as a
     * String, differing from the download call only in path and media type.
     */
    public CompletableFuture<String> getSamlServiceProviderMetadataXml() {
        // resource | responseObject  | accept | contentType
        // /federation/broker/saml-sp-metadata/xml | java.lang.String | text/xml | N/A
        String acceptTypeMedia = "text/xml";
        Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = 
                () -> getSamlServiceProviderMetadataXmlHttpRequest(this.tenantId, acceptTypeMedia).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    protected Request getSamlServiceProviderMetadataXmlHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/broker/saml-sp-metadata/xml").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Sends a PATCH for one provider with the given media as body. The body is not marked non-null
     * and is forwarded to withBody unchanged.
     */
    public CompletableFuture<BrokerIdentityProviderMedia> patchIdentityProviderById(
            @Nonnull final UUID idpId,
            final BrokerIdentityProviderMedia identityProviderMedia) {
        // resource | responseObject  | accept | contentType
        // /federation/broker/identity-providers/{idpId} | com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia | application/vnd.vmware.vidm.federation.broker.identityprovider+json | application/vnd.vmware.vidm.federation.broker.identityprovider+json
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        Class<BrokerIdentityProviderMedia> responseObjectClass = BrokerIdentityProviderMedia.class;
        final Supplier<CompletableFuture<BrokerIdentityProviderMedia>> httpCallSupplier = 
                () -> patchIdentityProviderByIdHttpRequest(this.tenantId, "application/vnd.vmware.vidm.federation.broker.identityprovider+json", acceptTypeMedia, idpId, identityProviderMedia).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    /**
     * Sets both the content type and accept headers plus the body, then resolves the id template
     * exactly as the GET and DELETE builders do.
     */
    protected Request patchIdentityProviderByIdHttpRequest(String tenantId, String contentType, 
            String acceptType, @Nonnull final UUID idpId, 
            final Object identityProviderMedia) {
        Request request = client.target(uri).path("/federation/broker/identity-providers/{idpId}").resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId)).request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.PATCH).withBody(identityProviderMedia).withContextForwardingEnabled(true);
        // PATCH never equals GET, so patch requests are not retried even when retryEnabled is
        // true.
        if (HttpMethod.PATCH.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Posts SAML metadata to the validate endpoint. The content type is the metadata+json type,
     * and the reply is read as SamlMetadataValidationResponse.
     */
    public CompletableFuture<SamlMetadataValidationResponse> validateSamlMetadata(
            final SamlXmlMetadata samlXmlMetadata) {
        // resource | responseObject  | accept | contentType
        // /federation/broker/saml-sp-metadata/validate | com.vmware.vidm.federation.broker.SamlMetadataValidationResponse | application/vnd.vmware.vidm.federation.broker.samlMetadataValidationResponse+json | application/vnd.vmware.vidm.federation.broker.metadata+json
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.broker.samlMetadataValidationResponse+json";
        Class<SamlMetadataValidationResponse> responseObjectClass = SamlMetadataValidationResponse.class;
        final Supplier<CompletableFuture<SamlMetadataValidationResponse>> httpCallSupplier = 
                () -> validateSamlMetadataHttpRequest(this.tenantId, "application/vnd.vmware.vidm.federation.broker.metadata+json", acceptTypeMedia, samlXmlMetadata).execute().thenApply(resp -> resp.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    
    /**
     * The only POST builder apart from create. It targets the saml-sp-metadata/validate path
     * rather than the identity-providers collection.
     */
    protected Request validateSamlMetadataHttpRequest(String tenantId, String contentType, 
            String acceptType, final Object samlXmlMetadata) {
        Request request = client.target(uri).path("/federation/broker/saml-sp-metadata/validate").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST).withBody(samlXmlMetadata).withContextForwardingEnabled(true);
        // The method is POST, so this check is false and validation requests are sent without
        // retry.
        if (HttpMethod.POST.name().equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }
}
