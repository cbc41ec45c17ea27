/*
 * Sends a GET to the token service's /token/auth/token endpoint with one attribute query parameter
 * and returns the deserialized Response as a CompletableFuture. An instance holds the target URI,
 * the HTTP client, and an optional auth provider, cache client, tenant id and metrics publisher,
 * plus a retry flag. Each with/for/using/disable method returns a new instance that copies all of
 * these and replaces one, so a configured instance can be shared and specialised without being
 * changed. validateOrCheckRevocation gets its request from the protected builder, executes it and
 * maps the reply.
 */
package com.vmware.vidm.token;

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
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "token", version =Version.V3_0)
public class AuthTokenOperations {

    private static final Logger log = LoggerFactory.getLogger(AuthTokenOperations.class);

    /**
     * Every shorter constructor passes this value, so retries stay off unless the seven-argument
     * constructor or withRetryEnabled turns them on.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * This is the only non-final field, but only the full constructor assigns it; withRetryEnabled
     * hands back a copy rather than changing it.
     */
    protected boolean retryEnabled = false;

    

    /**
     * The convenience constructors all delegate to the full constructor, passing null for each
     * collaborator they omit; with a null tenant id, getTenantId reports empty.
     */
    public AuthTokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);

    }

    public  AuthTokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }
    
    public  AuthTokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }
    
    public  AuthTokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }
    
    public  AuthTokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);    
    }
    
    public AuthTokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Every other constructor and copy method ends up here; the arguments are stored as given,
     * with no validation.
     */
    public AuthTokenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;

    }

    /**
     * Copy methods like this keep every other setting, including retryEnabled and the cache
     * client, and leave the receiver as it was: for example, ops.forTenant("t1").forUri(u) has
     * tenant t1 and URI u while ops keeps its old values.
     */
    @Nonnull
    public AuthTokenOperations forUri(@Nonnull final URI uri) {
        return new AuthTokenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthTokenOperations using(@Nonnull final HttpClient client) {
        return new AuthTokenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * The copy carries a null auth provider, so requests built from it pass null to
     * withAuthProvider.
     */
    @Nonnull
    public AuthTokenOperations disableAuth() {
        return new AuthTokenOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    @Nonnull
    public AuthTokenOperations forTenant(@Nonnull final String tenantId) {
        return new AuthTokenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthTokenOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AuthTokenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    

    public AuthTokenOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AuthTokenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    public AuthTokenOperations withRetryEnabled(final boolean retryEnabled) {
        return new AuthTokenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    
    /**
     * The copy has no cache client; the auth, tenant, metrics and retry settings carry over.
     */
    @Nonnull
    public AuthTokenOperations disableEECache() {
        return new AuthTokenOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * This is empty when no tenant id was supplied, for example after the two-argument
     * constructor.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * The supplier is invoked at once, so the request is built on the calling thread before the
     * future is returned, and an exception while building it propagates from this call. The body
     * is deserialized as Response and cast back to it.
     */
    public CompletableFuture<Response> validateOrCheckRevocation(final String attribute) {
        Class<Response> responseObjectClass = Response.class;
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            return validateOrCheckRevocationHttpRequest(this.tenantId, attribute)
                .execute()
                .thenApply(response -> {
                    return (Response) response.deserialize(responseObjectClass);
                });
        };
        return httpCallSupplier.get();
        
    }

    /**
     * The request targets this.uri plus /token/auth/token. The attribute reaches the query via
     * CodegenOperationsSupport.asStrings and the tenant id goes into x-tenant-id, with context
     * forwarding switched on. The tenant id is a parameter rather than the field, so callers of
     * this protected method can supply a different one.
     */
    protected Request validateOrCheckRevocationHttpRequest(String tenantId,final String attribute) {
        
        Request request =  this.client.target(this.uri)
                .path("/token/auth/token")
                .queryParam("attribute", CodegenOperationsSupport.asStrings(attribute, ""))
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // retry is only applied to GET requests
        if("GET".equals(HttpMethod.GET.name())) {
            // The method check compares GET with GET's own name, so the outcome depends only on
            // this flag: true returns the result of enableRetry, and false returns the request as
            // first built.
            if(retryEnabled) {
                request = request.enableRetry();
            }
        }      
                
        return request;
    }


}
