/*
 * Sends audit messages to the analytics service over HTTP. An instance keeps its base URI, HTTP
 * client, optional auth provider, optional cache client, optional tenant and optional metrics
 * publisher in final fields. The with/for/disable methods never change this instance; each returns
 * a new one with a single setting replaced. consumeMessage passes the tenant and a content type to
 * consumeMessageHttpRequest, executes the request asynchronously and maps the reply to a Response
 * object.
 */
package com.vmware.vidm.analytics;

import com.vmware.vidm.audit.transport.PublishRequest;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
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

@Gateway(service = "analytics", version = Version.V3_0)
public class AuditOperations {

    
    private static final Logger log = LoggerFactory.getLogger(AuditOperations.class);
    
    /**
     * Base address given to client.target; the consume path is appended to it for each request.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header; stays null unless a tenant-taking constructor or forTenant
     * supplied one.
     */
    protected final String tenantId;
    /**
     * Attached to each request through withAuthProvider; null when none was given or after
     * disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried unchanged into every instance made by the with/for methods; disableEECache produces
     * one where it is null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    
    /**
     * Each shorter constructor delegates to the six-argument one and fills every omitted setting
     * with null.
     */
    public AuditOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null /* authProvider */, null /* cacheClient */, null /* tenant */, null /* metricsPublisher */);
    }

    public AuditOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client,  authProvider, null /* cacheClient */, null /* tenant */, null /* metricsPublisher */);
    }

    public AuditOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client,  authProvider, cacheClient, null /* tenant */, null /* metricsPublisher */);
    }

    public AuditOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        this(uri, client,  null /* authProvider */, null /* cacheClient */, tenantId, null /* metricsPublisher */);
    }

    public AuditOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client,  authProvider, null /* cacheClient */, tenantId, null /* metricsPublisher */);
    }

    /**
     * The only constructor that assigns fields, and every derived-instance method ends here, so a
     * new field must be added here and threaded through each of them.
     */
    @SuppressWarnings("unused")
    public AuditOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Returns a new instance with only the URI replaced; the caller must use the returned object,
     * because this one keeps its old settings.
     */
    @Nonnull
    public AuditOperations forUri(@Nonnull URI uri) {
        return new AuditOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public AuditOperations using(@Nonnull HttpClient client) {
        return new AuditOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * The returned instance passes a null auth provider to withAuthProvider on every request it
     * builds.
     */
    @Nonnull
    public AuditOperations disableAuth() {
        return new AuditOperations(uri, client,  null /* authProvider */, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public AuditOperations forTenant(@Nonnull String tenantId) {
        return new AuditOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public AuditOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new AuditOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public AuditOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AuditOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public AuditOperations disableEECache() {
        return new AuditOperations(uri, client,  authProvider, null /* cacheClient */, tenantId, metricsPublisher);
    }

    /**
     * Wraps the nullable tenant, so callers can test for absence without a null check.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * consume
     */
    public CompletableFuture<Response> consumeMessage(PublishRequest publishRequest) {
        // Sent as the Content-Type of the POST body.
        String contentType = "application/vnd.vmware.horizon.manager.messaging.message+json";
        Class<Response> responseObjectClass = Response.class;
        // The supplier is invoked once, straight away, so the HTTP call starts when consumeMessage
        // runs. If execution fails, thenApply skips the mapping and the returned future completes
        // exceptionally.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
         return consumeMessageHttpRequest(tenantId, contentType, publishRequest).execute().thenApply(
           response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the request but does not send it: a POST to the URI plus the consume path, with the
     * publish request as the body. The header uses the tenantId parameter rather than the field.
     * The method is protected, so a subclass can alter the request.
     */
    protected Request consumeMessageHttpRequest(String tenantId, String contentType, Object publishRequest) {
        return client.target(uri) //
                .path("/AUDIT/API/1.0/REST/audit/consume")//
                .request() //
                .withHeader("x-tenant-id", tenantId) //
                .withContentType(contentType) //
                .withAuthProvider(authProvider) //
                .withHttpMethod(HttpMethod.POST) //
                .withBody(publishRequest)
                .withContextForwardingEnabled(true);
    }
    
}
