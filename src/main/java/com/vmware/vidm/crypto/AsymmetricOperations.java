/*
 * Calls a remote crypto service's asymmetric-key endpoints over HTTP and returns each result as a
 * CompletableFuture. Each public operation hands its arguments to a protected builder method that
 * produces a Request, executes it on the configured HttpClient and deserializes the reply into the
 * operation's response type. Every request carries the instance's tenant id as the x-tenant-id
 * header, the optional AuthProvider and context forwarding. Settings come from one full
 * constructor, and the for/with/using/disable methods return fresh copies rather than altering the
 * receiver. Of all operations, only getCert consults the EECache client: it answers from the cache
 * when an entry exists and calls the service otherwise.
 */
package com.vmware.vidm.crypto;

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
import com.vmware.vidm.eecache.KeyBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "crypto", version = Version.V3_0)
public class AsymmetricOperations {
    private static final Logger log = LoggerFactory.getLogger(AsymmetricOperations.class);
    /**
     * Every shorter constructor passes this, so instances built without an explicit flag start
     * with retry off.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    /**
     * May be null; it is sent as x-tenant-id on every request and is a variable of the getCert
     * cache key, so copies made with forTenant read and write separate cache entries.
     */
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * When null, getCert skips the cache entirely and every request reports x-vidm-eecache-enabled
     * as false.
     */
    protected final EECacheClient cacheClient;
    /**
     * Used only by the cache metrics step in getCert; may be null.
     */
    protected final MetricsPublisher metricsPublisher;
    /**
     * Only the GET builders can act on this flag; in the other builders the method check is false,
     * so enableRetry is never reached.
     */
    protected boolean retryEnabled = false;

    /**
     * The shorter constructors all delegate to the seven-argument one and fill each omitted
     * collaborator with null.
     */
    public AsymmetricOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public AsymmetricOperations(@Nonnull final URI uri,
                                @Nonnull final HttpClient client,
                                @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public AsymmetricOperations(@Nonnull final URI uri,
                                @Nonnull final HttpClient client,
                                @Nullable final AuthProvider authProvider,
                                @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A bare null third argument is ambiguous between this overload and the AuthProvider one, so
     * callers must cast it to pick one.
     */
    public AsymmetricOperations(@Nonnull final URI uri,
                                @Nonnull final HttpClient client,
                                @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public AsymmetricOperations(@Nonnull final URI uri,
                                @Nonnull final HttpClient client,
                                @Nullable final AuthProvider authProvider,
                                @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public AsymmetricOperations(@Nonnull final URI uri,
                                @Nonnull final HttpClient client,
                                @Nullable final AuthProvider authProvider,
                                @Nullable EECacheClient cacheClient,
                                @Nullable final String tenantId,
                                @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public AsymmetricOperations(@Nonnull final URI uri,
                                @Nonnull final HttpClient client,
                                @Nullable final AuthProvider authProvider,
                                @Nullable EECacheClient cacheClient,
                                @Nullable final String tenantId,
                                @Nullable final MetricsPublisher metricsPublisher,
                                @Nullable final boolean retryEnabled) {
        // Values are stored without validation; uri and client are first used when a request
        // builder runs.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Each copy method replaces one setting and passes every other field through, retryEnabled
     * included, so chains such as forTenant(t).withAuthProvider(p) accumulate settings while the
     * original instance keeps its own.
     */
    @Nonnull
    public AsymmetricOperations forUri(@Nonnull final URI uri) {
        return new AsymmetricOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AsymmetricOperations using(@Nonnull final HttpClient client) {
        return new AsymmetricOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AsymmetricOperations disableAuth() {
        return new AsymmetricOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AsymmetricOperations forTenant(@Nonnull final String tenantId) {
        return new AsymmetricOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AsymmetricOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AsymmetricOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public AsymmetricOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AsymmetricOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public AsymmetricOperations withRetryEnabled(final boolean retryEnabled) {
        return new AsymmetricOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AsymmetricOperations disableEECache() {
        return new AsymmetricOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Wrapped because the tenant id is optional in every constructor.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * DELETE /crypto/csr
     */
    public CompletableFuture<Response> deleteCsr(
    ) {

        final Class<Response> responseObjectClass = Response.class;
        // The supplier is called at once, so each call sends one DELETE. The future completes with
        // the deserialized Response or fails if the request or deserialization fails.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> deleteCsrHttpRequest(tenantId)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Protected so subclasses can change how the request is built without touching the public
     * operation. The tenant id is a parameter, but the public method always passes the field.
     */
    protected Request deleteCsrHttpRequest(String tenantId) {
        Request request = client.target(uri)
            .path("/crypto/csr")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
        // GET never equals DELETE, so this branch never runs and retry stays off whatever
        // retryEnabled holds.
        if (HttpMethod.GET.name().equals(HttpMethod.DELETE.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * DELETE /crypto/{keyContainerType}/keys
     * @param keyContainerType type of the key container
     */
    public CompletableFuture<Response> deleteKeys(@Nonnull final String keyContainerType
    ) {

        final Class<Response> responseObjectClass = Response.class;
        // Same pattern as deleteCsr: the supplier runs immediately and the Response is
        // deserialized from the reply.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> deleteKeysHttpRequest(tenantId, keyContainerType)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request deleteKeysHttpRequest(String tenantId, @Nonnull final String keyContainerType) {
        // The container type fills the {keyContainerType} segment, so passing "JWT" targets
        // /crypto/JWT/keys.
        Request request = client.target(uri)
            .path("/crypto/{keyContainerType}/keys")
            .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
        // The method check is false for DELETE, so retry is not enabled.
        if (HttpMethod.GET.name().equals(HttpMethod.DELETE.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * POST /crypto/csr
     * @param csrRequestMedia
     */
    public CompletableFuture<CryptoKeyResponseMedia> generateCsr(@Nonnull final CsrRequestMedia csrRequestMedia,
            final Boolean isSAMLMetadataRenewalEnabled) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.key.response+json";
        final Class<CryptoKeyResponseMedia> responseObjectClass = CryptoKeyResponseMedia.class;
        // Content type and accept type are fixed for this operation. The nullable renewal flag
        // goes to the builder, which turns it into a query parameter.
        final Supplier<CompletableFuture<CryptoKeyResponseMedia>> httpCallSupplier = () -> generateCsrHttpRequest(tenantId,
                "application/vnd.vmware.vidm.crypto.csr.request+json",
                acceptTypeMedia,
                csrRequestMedia,
                isSAMLMetadataRenewalEnabled)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * The body is typed Object so the builder takes any payload; the public method narrows it to
     * CsrRequestMedia.
     */
    protected Request generateCsrHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object csrRequestMedia, final Boolean isSAMLMetadataRenewalEnabled) {
        Request request = client.target(uri)
            .path("/crypto/csr")
            .queryParam("isSAMLMetadataRenewalEnabled", CodegenOperationsSupport.asStrings(isSAMLMetadataRenewalEnabled, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(csrRequestMedia)
            .withContextForwardingEnabled(true);
        // POST never matches GET here, so retry stays off.
        if (HttpMethod.GET.name().equals(HttpMethod.POST.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * GET /crypto/{keyContainerType}/cert
     * @param keyContainerType type of the key container
     */
    public CompletableFuture<CertificateMedia> getCert(@Nonnull final String keyContainerType) {

        // The accept type feeds both the Accept header and the cache key, so cached entries are
        // tied to this media type.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.certificate+json";
        // Computed once and used both for the cache lookup and as the x-vidm-eecache-key header,
        // so the service receives the same key the client looked up.
        final String cacheKey = getCertCacheKey(tenantId, acceptTypeMedia, keyContainerType);
        final Class<CertificateMedia> responseObjectClass = CertificateMedia.class;
        // Unlike the other operations, this supplier runs only when the cache path finds nothing
        // or no cache client exists, so a cache hit builds no request at all.
        final Supplier<CompletableFuture<CertificateMedia>> httpCallSupplier = () -> getCertHttpRequest(tenantId,
                cacheKey,
                acceptTypeMedia,
                keyContainerType)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        if (cacheClient != null) {
            // Derived from the unfilled template rather than the built key, so it is identical for
            // every tenant and container type.
            final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-CERT--{x-accept-type}--{x-tenant-id}--{keyContainerType}");
            // The cached value is cast to CertificateMedia inside thenApply. A value of another
            // type throws ClassCastException there, and the exceptionally stage below handles it
            // like any lookup failure.
            return cacheClient.getQuietly(cacheKey).thenApply(
                    optional -> optional.map(CertificateMedia.class::cast))
                    .exceptionally(e -> {
                        log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                        // An empty result means a cache failure falls through to the service
                        // instead of failing getCert. The Optional returned by
                        // publishEECacheMetrics then decides the path: present becomes an already
                        // completed future, and empty invokes the HTTP supplier.
                        return Optional.<CertificateMedia>empty();
                    })
                    .thenCompose(optional -> CodegenOperationsSupport
                            .publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
                            .map(CompletableFuture::completedFuture)
                            .orElseGet(httpCallSupplier));
        }
        // Reached only when cacheClient is null.
        return httpCallSupplier.get();
    }

    /**
     * Static so the key can be rebuilt from tenant, accept type and container type without an
     * instance. Each of these fills a variable of the template, and the HTTP method is fixed to
     * GET, so changing only the tenant gives a different key.
     */
    public static String getCertCacheKey(String tenantId, String acceptType, @Nonnull final String keyContainerType) {
        return new KeyBuilder("GET-CERT--{x-accept-type}--{x-tenant-id}--{keyContainerType}")
            .withVariable("keyContainerType", keyContainerType)
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    /**
     * The x-vidm-eecache-enabled header is taken from this instance when the request is built, so
     * a copy made with disableEECache sends false.
     */
    protected Request getCertHttpRequest(String tenantId, String cacheKey, String acceptType, @Nonnull final String keyContainerType) {
        Request request = client.target(uri)
            .path("/crypto/{keyContainerType}/cert")
            .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withHeader("x-vidm-eecache-key", cacheKey)
            .withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
        // GET always equals GET, so this reduces to retryEnabled alone.
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * GET /crypto/csr
     */
    public CompletableFuture<CsrResponseMedia> getCsr(
    ) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.csr.response+json";
        final Class<CsrResponseMedia> responseObjectClass = CsrResponseMedia.class;
        // Although this is a GET, there is no cache lookup; every call goes to the service.
        final Supplier<CompletableFuture<CsrResponseMedia>> httpCallSupplier = () -> getCsrHttpRequest(tenantId,
                acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getCsrHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri)
            .path("/crypto/csr")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
        // A GET endpoint, so retry follows retryEnabled.
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * GET /crypto/{keyContainerType}/jwks
     * @param keyContainerType type of the key container
     */
    public CompletableFuture<String> getJwks(@Nonnull final String keyContainerType
    ) {

        final String acceptTypeMedia = "application/json";
        final Class<String> responseObjectClass = String.class;
        // The reply is deserialized to a String rather than a model, so callers receive the JWKS
        // body as text.
        final Supplier<CompletableFuture<String>> httpCallSupplier = () -> getJwksHttpRequest(tenantId,
                acceptTypeMedia,
                keyContainerType)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getJwksHttpRequest(String tenantId, String acceptType, @Nonnull final String keyContainerType) {
        Request request = client.target(uri)
            .path("/crypto/{keyContainerType}/jwks")
            .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
        // As a GET endpoint, this request is retried when retryEnabled is true.
        if (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * PATCH /crypto/csr
     * @param certificateMedia
     */
    public CompletableFuture<CryptoKeyResponseMedia> installSigningCert(@Nonnull final CertificateMedia certificateMedia
    ) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.key.response+json";
        final Class<CryptoKeyResponseMedia> responseObjectClass = CryptoKeyResponseMedia.class;
        // The certificate is sent as the body with the certificate media type, and the reply is
        // read as a key response.
        final Supplier<CompletableFuture<CryptoKeyResponseMedia>> httpCallSupplier = () -> installSigningCertHttpRequest(tenantId,
                "application/vnd.vmware.vidm.crypto.certificate+json",
                acceptTypeMedia,
                certificateMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Uses the same /crypto/csr path as getCsr, deleteCsr and generateCsr; only the HTTP method
     * selects the operation.
     */
    protected Request installSigningCertHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object certificateMedia) {
        Request request = client.target(uri)
            .path("/crypto/csr")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PATCH)
            .withBody(certificateMedia)
            .withContextForwardingEnabled(true);
        // PATCH is not GET, so retry is never enabled for this request.
        if (HttpMethod.GET.name().equals(HttpMethod.PATCH.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * DELETE /crypto/{keyContainerType}/revert
     * @param keyContainerType type of the key container
     */
    public CompletableFuture<Response> revertToOldKey(@Nonnull final String keyContainerType
    ) {

        final Class<Response> responseObjectClass = Response.class;
        // The DELETE reply is returned as a deserialized Response; nothing is cached or retried.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> revertToOldKeyHttpRequest(tenantId,
                keyContainerType)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request revertToOldKeyHttpRequest(String tenantId, @Nonnull final String keyContainerType) {
        Request request = client.target(uri)
            .path("/crypto/{keyContainerType}/revert")
            .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
        // False for DELETE, so no retry.
        if (HttpMethod.GET.name().equals(HttpMethod.DELETE.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * DELETE /crypto/{keyContainerType}/keys/{id}
     * @param keyContainerType type of the key container
     * @param id id of the crypto key
     */
    public CompletableFuture<Response> revokeKey(@Nonnull final String keyContainerType,
                                                 @Nonnull final String id
    ) {

        final Class<Response> responseObjectClass = Response.class;
        // Both path variables come from the caller; the tenant comes from the instance.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> revokeKeyHttpRequest(tenantId,
                keyContainerType,
                id)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request revokeKeyHttpRequest(String tenantId, @Nonnull final String keyContainerType, @Nonnull final String id) {
        // Resolves two templates in turn; for example, "JWT" and "k1" target /crypto/JWT/keys/k1.
        Request request = client.target(uri)
            .path("/crypto/{keyContainerType}/keys/{id}")
            .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
        // The DELETE method never matches GET, so the retry flag is ignored.
        if (HttpMethod.GET.name().equals(HttpMethod.DELETE.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * POST /crypto/{keyContainerType}/signature
     * @param keyContainerType type of the key container
     * @param signatureRequestMedia
     */
    public CompletableFuture<SignatureResponseMedia> sign(@Nonnull final String keyContainerType,
                                                          @Nonnull final SignatureRequestMedia signatureRequestMedia,
                                                          final String alg) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.signature.response+json";
        final Class<SignatureResponseMedia> responseObjectClass = SignatureResponseMedia.class;
        // The signature request is posted to the container's signature path, with alg passed
        // through as a query parameter.
        final Supplier<CompletableFuture<SignatureResponseMedia>> httpCallSupplier = () -> signHttpRequest(tenantId,
                "application/vnd.vmware.vidm.crypto.signature.request+json",
                acceptTypeMedia,
                keyContainerType,
                signatureRequestMedia,
                alg)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * alg may be null; it goes through asStrings with an empty default before becoming the alg
     * query parameter.
     */
    protected Request signHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final String keyContainerType, @Nonnull final Object signatureRequestMedia, final String alg) {
        Request request = client.target(uri)
            .path("/crypto/{keyContainerType}/signature")
            .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
            .queryParam("alg", CodegenOperationsSupport.asStrings(alg, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(signatureRequestMedia)
            .withContextForwardingEnabled(true);
        // POST, so retry stays off here.
        if (HttpMethod.GET.name().equals(HttpMethod.POST.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * POST /crypto/jwt/ota/signature
     * @param signatureRequestMedia
     */
    public CompletableFuture<SignatureResponseMedia> signBootstrapToken(@Nonnull final SignatureRequestMedia signatureRequestMedia,
                                                          final String alg) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.signature.response+json";
        final Class<SignatureResponseMedia> responseObjectClass = SignatureResponseMedia.class;
        // Built like sign, but the path is fixed and takes no container type.
        final Supplier<CompletableFuture<SignatureResponseMedia>> httpCallSupplier = () -> signBootstrapTokenHttpRequest(tenantId,
                "application/vnd.vmware.vidm.crypto.signature.request+json",
                acceptTypeMedia,
                signatureRequestMedia,
                alg)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request signBootstrapTokenHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object signatureRequestMedia, final String alg) {
        Request request = client.target(uri)
            .path("/crypto/jwt/ota/signature")
            .queryParam("alg", CodegenOperationsSupport.asStrings(alg, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(signatureRequestMedia)
            .withContextForwardingEnabled(true);
        // No retry for this POST.
        if (HttpMethod.GET.name().equals(HttpMethod.POST.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * POST /crypto/{keyContainerType}/unwrapper
     * @param keyContainerType type of the key container
     * @param unwrapRequestMedia
     */
    public CompletableFuture<UnwrapResponseMedia> unwrapKey(@Nonnull final String keyContainerType,
                                                            @Nonnull final UnwrapRequestMedia unwrapRequestMedia
    ) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.unwrap.response+json";
        final Class<UnwrapResponseMedia> responseObjectClass = UnwrapResponseMedia.class;
        // The unwrap request is posted with its own request and response media types and
        // deserialized as UnwrapResponseMedia.
        final Supplier<CompletableFuture<UnwrapResponseMedia>> httpCallSupplier = () -> unwrapKeyHttpRequest(tenantId,
                "application/vnd.vmware.vidm.crypto.unwrap.request+json",
                acceptTypeMedia,
                keyContainerType,
                unwrapRequestMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request unwrapKeyHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final String keyContainerType, @Nonnull final Object unwrapRequestMedia) {
        Request request = client.target(uri)
            .path("/crypto/{keyContainerType}/unwrapper")
            .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(unwrapRequestMedia)
            .withContextForwardingEnabled(true);
        // The GET check is false for POST, so enableRetry is skipped.
        if (HttpMethod.GET.name().equals(HttpMethod.POST.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }
}
