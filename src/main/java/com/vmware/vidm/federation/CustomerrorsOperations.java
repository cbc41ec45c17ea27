/*
 * Sends create, read, replace and delete calls for the federation service's custom errors. Create
 * uses POST on /federation/customerrors; read, replace and delete use GET, PUT and DELETE on
 * /federation/customerrors/{errorId}. Settings live in fields that only the constructors assign,
 * and each copy method returns a new instance with one setting replaced. Each public operation
 * executes the request from its protected builder and deserializes the reply: as CustomErrorMedia
 * for create, read and replace, and as Response for delete. The tenant goes in an x-tenant-id
 * header and, when present, the auth provider is attached to every request.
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
public class CustomerrorsOperations {

    private static final Logger log = LoggerFactory.getLogger(CustomerrorsOperations.class);

    /**
     * Every constructor except the full one passes this value, so retries are off unless requested
     * through that constructor or withRetryEnabled.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Each builder appends either the collection path or its {errorId} form to this base through
     * client.target(uri).path.
     */
    protected final URI uri;

    /**
     * Set as x-tenant-id on every request; when it is null, getTenantId returns Optional.empty().
     */
    protected final String tenantId;
    /**
     * Given to withAuthProvider on each request; disableAuth produces a copy in which this is
     * null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Only the full constructor assigns it; withRetryEnabled builds a new instance rather than
     * changing this one.
     */
    protected boolean retryEnabled = NO_RETRY;


    /**
     * The shorter constructors all delegate to the full one, supplying null for omitted
     * collaborators and NO_RETRY; for example (uri, client, authProvider, cacheClient) leaves the
     * tenant and metrics publisher null.
     */
    public CustomerrorsOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public CustomerrorsOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public CustomerrorsOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Because this overload and the AuthProvider one differ only in the type of the third
     * parameter, a bare null literal there is ambiguous to the compiler, and a cast selects one.
     */
    public CustomerrorsOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public CustomerrorsOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public CustomerrorsOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable EECacheClient cacheClient,
                                    @Nullable final String tenantId,
                                    @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Stores each argument unchecked; a null client surfaces only when a builder calls
     * client.target, and a null tenant or provider is handed on to the request as is.
     */
    public CustomerrorsOperations(@Nonnull final URI uri,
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
     * Builds a new instance from the current fields with only the URI replaced; each copy method
     * below works the same way, so configuring a copy leaves this instance as it was.
     */
    @Nonnull
    public CustomerrorsOperations forUri(@Nonnull final URI uri) {
        return new CustomerrorsOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public CustomerrorsOperations using(@Nonnull final HttpClient client) {
        return new CustomerrorsOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public CustomerrorsOperations disableAuth() {
        return new CustomerrorsOperations(uri, client, null, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public CustomerrorsOperations forTenant(@Nonnull final String tenantId) {
        return new CustomerrorsOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public CustomerrorsOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new CustomerrorsOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    public CustomerrorsOperations withMetricsPublisher( MetricsPublisher metricsPublisher) {
        return new CustomerrorsOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    public  CustomerrorsOperations withRetryEnabled(final boolean retryEnabled) {
        return new CustomerrorsOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public CustomerrorsOperations disableEECache() {
        return new CustomerrorsOperations(uri, client, authProvider, null, tenantId,
                metricsPublisher, retryEnabled);
    }

    /**
     * Wraps the nullable tenant in an Optional so callers don't check for null.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }


    /**
     * Creates a custom error: the body is sent with the customerror+json type, the same type is
     * requested back, and the reply is deserialized into CustomErrorMedia; the future fails if
     * execution or deserialization throws.
     */
    public CompletableFuture<CustomErrorMedia> createCustomError(final CustomErrorMedia customErrorMedia
                                                ) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation..customerror+json";
        Class<CustomErrorMedia> responseObjectClass = CustomErrorMedia.class;
        // Invoking the Supplier at once means a new Request is built on each call.
        Supplier<CompletableFuture<CustomErrorMedia>> httpCallSupplier = () -> this.createCustomErrorHttpRequest(tenantId, "application/vnd.vmware.vidm.federation..customerror+json", acceptTypeMedia, customErrorMedia).execute()
                .thenApply(response -> (CustomErrorMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
    *  REST endpoint for operations to create/update/delete custom error
    *
    */
    protected Request createCustomErrorHttpRequest(String tenantId, String contentType, String acceptType,
                                                final Object customErrorMedia
                                                )    {
        // POST to the collection path, with no id; whatever object the caller supplies is passed
        // unchanged to withBody, and both the Accept and Content-Type headers are set.
        Request request;
        request = client.target(uri)
        .path("/federation/customerrors")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withContentType(contentType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.POST)
        .withBody(customErrorMedia)
        .withContextForwardingEnabled(true)
        ;
        if("POST".equals(HttpMethod.GET.name()) && retryEnabled) request = request.enableRetry();
        return request;
    }
    
    /**
     * Deletes the custom error with the given id; neither Accept nor Content-Type is set, and the
     * reply is read as the generic Response.
     */
    public CompletableFuture<Response> deleteCustomError(@Nonnull final UUID errorId
                                                ) {
        Class<Response> responseObjectClass = Response.class;
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.deleteCustomErrorHttpRequest(tenantId, errorId).execute()
                .thenApply(response -> (Response) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
    *  REST endpoint for operations to create/update/delete custom error
    *
    */
    protected Request deleteCustomErrorHttpRequest(String tenantId, @Nonnull final UUID errorId
                                                )    {
        // The id is turned into text by CodegenOperationsSupport.asString and substituted for
        // {errorId}; there is no body, so no content type is added.
        Request request;
        request = client.target(uri)
        .path("/federation/customerrors/{errorId}")
        .resolveTemplate("errorId", CodegenOperationsSupport.asString(errorId))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true)
        ;
        if("DELETE".equals(HttpMethod.GET.name()) && retryEnabled) request = request.enableRetry();
        return request;
    }
    
    /**
     * Reads one custom error by id, asking for the customerror+json type and deserializing the
     * reply into CustomErrorMedia.
     */
    public CompletableFuture<CustomErrorMedia> getCustomError(@Nonnull final UUID errorId
                                                ) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation..customerror+json";
        Class<CustomErrorMedia> responseObjectClass = CustomErrorMedia.class;
        Supplier<CompletableFuture<CustomErrorMedia>> httpCallSupplier = () -> this.getCustomErrorHttpRequest(tenantId, acceptTypeMedia, errorId).execute()
                .thenApply(response -> (CustomErrorMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
    *  REST endpoint for reading a custom error
    *
    */
    protected Request getCustomErrorHttpRequest(String tenantId, String acceptType, @Nonnull final UUID errorId
                                                )    {
        // Same templated path as delete, but with an Accept header so the server can return the
        // custom error representation; no body or content type is sent.
        Request request;
        request = client.target(uri)
        .path("/federation/customerrors/{errorId}")
        .resolveTemplate("errorId", CodegenOperationsSupport.asString(errorId))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true)
        ;
        // enableRetry returns the request to use, so it is reassigned; for this GET, retry follows
        // retryEnabled alone.
        if("GET".equals(HttpMethod.GET.name()) && retryEnabled) request = request.enableRetry();
        return request;
    }
    
    /**
     * Replaces the custom error with the given id: the PUT carries customErrorMedia as its body,
     * and both the content type and the Accept header use the customerror+json type.
     */
    public CompletableFuture<CustomErrorMedia> putCustomError(@Nonnull final UUID errorId
                                                ,final CustomErrorMedia customErrorMedia
                                                ) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.federation..customerror+json";
        Class<CustomErrorMedia> responseObjectClass = CustomErrorMedia.class;
        Supplier<CompletableFuture<CustomErrorMedia>> httpCallSupplier = () -> this.putCustomErrorHttpRequest(tenantId, "application/vnd.vmware.vidm.federation..customerror+json", acceptTypeMedia, errorId, customErrorMedia).execute()
                .thenApply(response -> (CustomErrorMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
    *  REST endpoint for operations to create/update/delete custom error
    *
    */
    protected Request putCustomErrorHttpRequest(String tenantId, String contentType, String acceptType,
                                                @Nonnull final UUID errorId
                                                ,final Object customErrorMedia
                                                )    {
        // Combines the templated id path with a body. The order of the arguments (tenant, content
        // type, accept type, id, body) must match the call in putCustomError, because contentType
        // and acceptType are both strings and a swap would still compile.
        Request request;
        request = client.target(uri)
        .path("/federation/customerrors/{errorId}")
        .resolveTemplate("errorId", CodegenOperationsSupport.asString(errorId))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withContentType(contentType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.PUT)
        .withBody(customErrorMedia)
        .withContextForwardingEnabled(true)
        ;
        if("PUT".equals(HttpMethod.GET.name()) && retryEnabled) request = request.enableRetry();
        return request;
    }
    

}
