/*
 * Sends encryption and decryption requests to a remote crypto service over HTTP POST and returns
 * the deserialized responses asynchronously. Connection settings sit in fields: base URI, HTTP
 * client, optional auth provider, cache client, tenant id, metrics publisher and a retry flag. The
 * copy methods (forUri, using, forTenant and the others) build a new instance with one setting
 * replaced and leave the receiver unchanged. Each public operation picks its content and accept
 * media types, asks a protected helper to assemble the Request, executes it, and maps the response
 * body onto the expected media class.
 */
package com.vmware.vidm.crypto;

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
 * Each public operation issues one POST to a fixed path under the configured base URI.
 */
@Gateway(service = "crypto", version = Version.V3_0)
public class SymmetricOperations {
    private static final Logger log = LoggerFactory.getLogger(SymmetricOperations.class);
    /**
     * Default for the retry flag, used by every constructor that does not take one.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base URI that both request paths are appended to.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request and may be null.
     */
    protected final String tenantId;
    /**
     * Passed to each Request, and may be null, for example after disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Stored and copied between instances but not read by any method here.
     */
    protected final EECacheClient cacheClient;
    /**
     * Stored and copied between instances but not read by any method here.
     */
    protected final MetricsPublisher metricsPublisher;
    /**
     * Not final, unlike the other settings, but only constructors assign it here.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Like the other short constructors, this delegates to the full one with nulls for what is
     * omitted and retry off.
     */
    public SymmetricOperations (@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null,null,null,null,false);
    }

    public SymmetricOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider,null,null,null,false);
    }

    public SymmetricOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider,cacheClient,null,null,false);
    }

    /**
     * Takes a tenant id and no auth provider, so requests carry the tenant header but no auth
     * provider.
     */
    public SymmetricOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final String tenantId) {
        this(uri, client, null,null,tenantId,null,false);
    }

    public SymmetricOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable final String tenantId) {
        this(uri, client, authProvider,null,tenantId,null,false);
    }

    public SymmetricOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                                @Nullable final AuthProvider authProvider,
                                @Nullable EECacheClient cacheClient,
                                @Nullable final String tenantId,
                                @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider,cacheClient,tenantId,metricsPublisher,false);
    }

    /**
     * Only constructor that assigns fields; it does no null checks, so a null URI or client fails
     * later when a request is built.
     */
    public SymmetricOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
     * Copy with a different base URI; all other settings, including the retry flag, carry over.
     */
    @Nonnull
    public SymmetricOperations forUri(@Nonnull final URI uri) {
        return new SymmetricOperations(uri, this.client, this.authProvider, this.cacheClient,this.tenantId,this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public SymmetricOperations using(@Nonnull final HttpClient client) {
        return new SymmetricOperations(this.uri, client, this.authProvider, this.cacheClient,this.tenantId,this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Copy whose requests get a null auth provider.
     */
    @Nonnull
    public SymmetricOperations disableAuth() {
        return new SymmetricOperations(this.uri, this.client, null, this.cacheClient,this.tenantId,this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Copy that sends a different x-tenant-id header, leaving this instance's tenant untouched.
     */
    @Nonnull
    public SymmetricOperations forTenant(@Nonnull final String tenantId) {
        return new SymmetricOperations(this.uri, this.client, this.authProvider, this.cacheClient,tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public SymmetricOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new SymmetricOperations(this.uri, this.client, authProvider, this.cacheClient,this.tenantId,this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Unlike most of the copy methods, the parameter is not marked Nonnull, so null is stored as
     * given.
     */
    public SymmetricOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new SymmetricOperations(this.uri, this.client, this.authProvider, this.cacheClient ,this.tenantId, metricsPublisher, this.retryEnabled);
    }

    public SymmetricOperations withRetryEnabled(final boolean retryEnabled) {
        return new SymmetricOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public SymmetricOperations disableEECache() {
        // Copy with the cache client set to null and every other setting kept.
        return new SymmetricOperations(this.uri, this.client, this.authProvider, null,this.tenantId,this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Empty when no tenant id was configured.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * This is an API for Decrypting input to the given format
     * resource=/crypto/decrypter
     * http_method=POST
     * name=Decrypt the given input to the given format
     *
     * @param returnTypeClass The response media type to decrypt into (byte or text).
     * @param requestMedia A representation of the entity that will help in decrypting the given input.
     */
    public <T> CompletableFuture<T> decrypt(Class<T> returnTypeClass, @Nonnull final DecryptionRequestMedia requestMedia)
    {
    
        // Resolved before any request is built, so an unsupported class fails synchronously
        // instead of through the future.
        String acceptTypeMedia = decryptAcceptType(returnTypeClass);

        // The supplier is invoked once, right away, so the request is built and executed on the
        // calling thread.
        Supplier<CompletableFuture<T>> httpCallSupplier = () ->
            decryptHttpRequest(this.tenantId, "application/vnd.vmware.vidm.crypto.decryption.request+json", acceptTypeMedia, requestMedia)
                    .execute().thenApply(response -> response.deserialize(returnTypeClass));

        return httpCallSupplier.get();
    }

    /**
     * Maps a response class to its accept media type by fully qualified name; a subclass of either
     * media class is rejected because its name differs.
     */
    protected static String decryptAcceptType(Class<?> returnTypeClass) {

            // For example DecryptionResponseByteMedia.class yields the byte+json accept type, and
            // DecryptionResponseTextMedia.class yields text+json.
            if (returnTypeClass.getName().equals("com.vmware.vidm.crypto.DecryptionResponseByteMedia")) {
                return "application/vnd.vmware.vidm.crypto.decryption.response.byte+json";
            }
        
        
            if (returnTypeClass.getName().equals("com.vmware.vidm.crypto.DecryptionResponseTextMedia")) {
                return "application/vnd.vmware.vidm.crypto.decryption.response.text+json";
            }
        

        // Reached for any other class, such as String.class.
        throw new IllegalArgumentException("Return type class name is not supported for this request");
    }

    /**
     * Assembles an unexecuted decrypt request; callers run execute on the result.
     */
    protected Request decryptHttpRequest(String tenantId,
                                                   String contentType,
                                                   String acceptType,
                                                   @Nonnull final Object requestMedia) {
        
        // Context forwarding is switched on for every request built here.
        Request request = this.client.target(this.uri).path("/crypto/decrypter").request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(requestMedia)
                .withContextForwardingEnabled(true);

        // Retry is only applied to GET requests; this endpoint uses POST
        if ("POST".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

        // Returned without executing, so a caller or subclass can adjust it before sending.
        return request;
    }

    /**
     * This is an API for Encrypting input to the given format
     * resource=/crypto/encrypter
     * http_method=POST
     * name=Encrypt the given input to the given format
     *
     * @param textRequest Media to be encrypted
     */
    public CompletableFuture<EncryptionResponseMedia> encrypt(@Nonnull final EncryptionRequestTextMedia textRequest)
    {
    
        // Both encrypt overloads expect the same response media type and class.
        String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.encryption.response+json";


        // The text overload differs from the byte one only in the request content type.
        Supplier<CompletableFuture<EncryptionResponseMedia>> httpCallSupplier = () ->
            encryptHttpRequest(this.tenantId, "application/vnd.vmware.vidm.crypto.encryption.request.text+json", acceptTypeMedia, textRequest)
                    .execute().thenApply(response -> response.<EncryptionResponseMedia>deserialize(EncryptionResponseMedia.class));

        // Deserialization happens in thenApply, so an error there completes the returned future
        // exceptionally.
        return httpCallSupplier.get();
    }
    /**
     * This is an API for Encrypting input to the given format
     * resource=/crypto/encrypter
     * http_method=POST
     * name=Encrypt the given input to the given format
     *
     * @param byteRequest Media to be encrypted
     */
    public CompletableFuture<EncryptionResponseMedia> encrypt(@Nonnull final EncryptionRequestByteMedia byteRequest)
    {
    
        // Same accept type as the text overload, since both return EncryptionResponseMedia.
        String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.encryption.response+json";


        // The byte request content type tells the service how to read the body.
        Supplier<CompletableFuture<EncryptionResponseMedia>> httpCallSupplier = () ->
            encryptHttpRequest(this.tenantId, "application/vnd.vmware.vidm.crypto.encryption.request.byte+json", acceptTypeMedia, byteRequest)
                    .execute().thenApply(response -> response.<EncryptionResponseMedia>deserialize(EncryptionResponseMedia.class));

        return httpCallSupplier.get();
    }

    /**
     * Builds requests the same way as decryptHttpRequest but targets the encrypter path.
     */
    protected Request encryptHttpRequest(String tenantId,
                                                   String contentType,
                                                   String acceptType,
                                                   @Nonnull final Object requestMedia) {
        
        // The tenant header takes the tenantId argument, which the encrypt overloads pass from the
        // field.
        Request request = this.client.target(this.uri).path("/crypto/encrypter").request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(requestMedia)
                .withContextForwardingEnabled(true);

        // Retry is only applied to GET requests; this endpoint uses POST
        if ("POST".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

        // Like the decrypt helper, this returns the request unsent for the caller to execute.
        return request;
    }

}
