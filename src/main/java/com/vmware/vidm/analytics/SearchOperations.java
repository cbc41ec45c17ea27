/*
 * Sends asynchronous requests to two analytics audit endpoints: a POST that searches documents
 * with sorting, paging and type parameters, and a DELETE that resets the search index. Every field
 * is final and is set only by the six-argument constructor. Each copy-builder method returns a new
 * instance with one value replaced. Each public method builds its request through a protected
 * method whose name ends in HttpRequest, executes it and deserializes the reply as the generic
 * Response class rather than a typed media object.
 */
package com.vmware.vidm.analytics;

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

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the Analytics Search service.
 */
@SuppressWarnings({
        "unused"
})
@Gateway(service = "analytics", version = Version.V3_0)
public class SearchOperations {
    private static final Logger log = LoggerFactory.getLogger(SearchOperations.class);

    // Settings shared by both requests; they are fixed at construction, so switching tenant,
    // client or auth means making a copy.
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    // instance construction
    public SearchOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        // The shorter constructors delegate to the six-argument one and leave the values they omit
        // null.
        this(uri, client, null, null, null, null);
    }
    public SearchOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }
    public SearchOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }
    // A literal null third argument is ambiguous with the AuthProvider overload and needs a cast
    // to compile.
    public SearchOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        // The tenant sits in the fifth slot because the full constructor takes the cache client
        // first.
        this(uri, client, null, null, tenantId, null);
    }
    public SearchOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }
    public SearchOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri =  uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    // copy builder
    @Nonnull
    public SearchOperations forUri(@Nonnull URI uri) {
        // Every copy method forwards the current values and swaps in only its own argument, so the
        // receiver is left unchanged and calls can be chained.
        return new SearchOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public SearchOperations using(@Nonnull HttpClient client) {
        return new SearchOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public SearchOperations disableAuth() {
        // A null provider is stored, and later requests pass it unchanged to withAuthProvider.
        return new SearchOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public SearchOperations forTenant(@Nonnull String tenantId) {
        return new SearchOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public SearchOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new SearchOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    public SearchOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new SearchOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public SearchOperations disableEECache() {
        // Clears only the cache client; every other value is carried over.
        return new SearchOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }


    public Optional<String> getTenantId() {
        // Empty when no tenant was supplied at construction or through forTenant.
        return Optional.ofNullable(tenantId);
    }


    /* Response Search documents. */
    public CompletableFuture<Response> getSearchDocuments(String sortField, String sortOrder, Integer max, Integer offset, String types, String body) {
        // No Accept header is set for this call, and the reply is deserialized as Response itself.
        final Class<Response> responseObjectClass = Response.class;
        // The body string is sent as is, labelled application/json; the request is built and sent
        // only when the supplier is invoked on the following line.
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> getSearchDocumentsHttpRequest(tenantId, "application/json", sortField, sortOrder, max, offset, types, body)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));
                return httpCallSupplier.get();
    }

    // The body parameter is typed Object, while getSearchDocuments always passes a String; it
    // reaches withBody unchanged.
    protected Request getSearchDocumentsHttpRequest(String tenantId, String contentType, String sortField, String sortOrder, Integer max, Integer offset, String types, Object body) {
        return client.target(uri)
                .path("/AUDIT/API/1.0/REST/searchentities/search")
            .queryParam("sortField", CodegenOperationsSupport.asStrings(sortField, ""))
            .queryParam("sortOrder", CodegenOperationsSupport.asStrings(sortOrder, ""))
            .queryParam("max", CodegenOperationsSupport.asStrings(max, ""))
            .queryParam("offset", CodegenOperationsSupport.asStrings(offset, ""))
            .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);
    }
    /* Response Reset the Analytics search index. */
    public CompletableFuture<Response> resetSearchIndex() {
        final Class<Response> responseObjectClass = Response.class;
        // Only the tenant goes into this request; it has no query parameters, body, content type
        // or Accept header.
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> resetSearchIndexHttpRequest(tenantId)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));
                return httpCallSupplier.get();
    }

    protected Request resetSearchIndexHttpRequest(String tenantId) {
        // Targets the searchentities collection, the parent of the path the search POST uses, with
        // DELETE.
        return client.target(uri)
                .path("/AUDIT/API/1.0/REST/searchentities")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);
    }
}
