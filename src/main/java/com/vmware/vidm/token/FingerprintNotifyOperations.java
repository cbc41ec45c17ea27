/*
 * Posts a token fingerprint failure notification to the token service's
 * /token/fingerprint/notification endpoint and returns the deserialized Response as a
 * CompletableFuture. An instance holds the target URI, the HTTP client, and an optional auth
 * provider, cache client, tenant id and metrics publisher, plus a retry flag. Every
 * with/for/using/disable method builds a new instance from those values with one of them replaced,
 * so the receiver never changes. fingerprintNotify passes a fixed vendor JSON content type and the
 * notification to the protected request builder, then executes the request and maps the reply.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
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
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "token", version =Version.V3_0)
public class FingerprintNotifyOperations {

    private static final Logger log = LoggerFactory.getLogger(FingerprintNotifyOperations.class);

    /**
     * Each constructor except the seven-argument one passes this value, so a fresh instance starts
     * with the retry flag off.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Only the full constructor assigns this field; the copy methods pass it on unchanged unless
     * withRetryEnabled supplies a new value.
     */
    protected boolean retryEnabled = false;

    

    /**
     * The short constructors forward to the full one, filling any omitted auth provider, cache
     * client, tenant id or metrics publisher with null.
     */
    public FingerprintNotifyOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);

    }

    public  FingerprintNotifyOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }
    
    public  FingerprintNotifyOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }
    
    public  FingerprintNotifyOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }
    
    public  FingerprintNotifyOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);    
    }
    
    public FingerprintNotifyOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * All construction paths end here, and the references are stored exactly as passed, without
     * validation.
     */
    public FingerprintNotifyOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;

    }

    /**
     * The copy keeps the auth provider, cache client, tenant, metrics publisher and retry flag,
     * changing only the URI; for example, ops.forUri(a) targets a while ops still targets its
     * original URI.
     */
    @Nonnull
    public FingerprintNotifyOperations forUri(@Nonnull final URI uri) {
        return new FingerprintNotifyOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public FingerprintNotifyOperations using(@Nonnull final HttpClient client) {
        return new FingerprintNotifyOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * The copy has a null auth provider, and that null is what the request builder passes to
     * withAuthProvider.
     */
    @Nonnull
    public FingerprintNotifyOperations disableAuth() {
        return new FingerprintNotifyOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    /**
     * Only the tenant id differs in the copy, so later requests from it carry the new value in
     * x-tenant-id.
     */
    @Nonnull
    public FingerprintNotifyOperations forTenant(@Nonnull final String tenantId) {
        return new FingerprintNotifyOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public FingerprintNotifyOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new FingerprintNotifyOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    

    public FingerprintNotifyOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new FingerprintNotifyOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    public FingerprintNotifyOperations withRetryEnabled(final boolean retryEnabled) {
        return new FingerprintNotifyOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    
    /**
     * The copy drops the cache client and keeps every other setting.
     */
    @Nonnull
    public FingerprintNotifyOperations disableEECache() {
        return new FingerprintNotifyOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * This wraps the possibly null tenant id, giving empty for instances built without one.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * The content type is fixed here rather than taken from the caller. The supplier runs
     * immediately, so the request is built before this method returns and a failure during
     * building surfaces as a thrown exception rather than a failed future. The reply body is
     * deserialized as Response.
     */
    public CompletableFuture<Response> fingerprintNotify(final TokenFingerprintFailureNotificationMedia notification) {
        Class<Response> responseObjectClass = Response.class;
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            return fingerprintNotifyHttpRequest(this.tenantId, "application/vnd.vmware.vidm.token.fingerprint.failure.notify+json", notification)
                .execute()
                .thenApply(response -> {
                    return (Response) response.deserialize(responseObjectClass);
                });
        };
        return httpCallSupplier.get();
        
    }

    /**
     * The body is typed Object so any notification value can be attached. The request sets the
     * content type, auth provider, POST method and context forwarding, and carries the tenant id
     * from the parameter into x-tenant-id.
     */
    protected Request fingerprintNotifyHttpRequest(String tenantId,String contentType, final Object notification) {
        
        Request request =  this.client.target(this.uri)
                .path("/token/fingerprint/notification")
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(notification)
                .withContextForwardingEnabled(true);
        // retry is only applied to GET requests, so never for this POST
        if("POST".equals(HttpMethod.GET.name())) {
            // The flag still travels through every copy, but setting it through
            // withRetryEnabled(true) leaves this request as built.
            if(retryEnabled) {
                request = request.enableRetry();
            }
        }      
                
        return request;
    }


}
