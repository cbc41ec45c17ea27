/*
 * Sends a SAML authentication response to the federation service as a form-encoded POST to
 * /federation/auth/response/saml and returns a future of the service's Response. Each instance
 * holds a fixed set of settings: base URI, HTTP client, optional auth provider, cache client,
 * tenant id, metrics publisher and a retry flag. The for/with/disable methods leave an instance
 * unchanged and copy every setting into a new instance with one value replaced. samlResponsePost
 * builds the request through samlResponsePostHttpRequest with the instance's tenant id, executes
 * it and deserializes the reply into Response.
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
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "federation", version = Version.V3_0)
public class SamlresponseOperations {
    private static final Logger log = LoggerFactory.getLogger(SamlresponseOperations.class);
    /**
     * Retry default passed by every constructor except the full one, so instances built through
     * them start with retry off until withRetryEnabled(true) derives a copy.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base address handed to client.target for each request; forUri is how a copy is pointed at
     * another host.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on each request; null when a constructor without a tenant was
     * used, which getTenantId reports as empty.
     */
    protected final String tenantId;
    /**
     * Handed to withAuthProvider on each request; null after disableAuth or when no provider was
     * given.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Every constructor chains to the full one, which overwrites this initializer, and nothing in
     * the class assigns it afterwards, so the value is fixed per instance.
     */
    protected boolean retryEnabled = false;

    /**
     * The shorter constructors all delegate to the full one, filling the settings they lack with
     * null and retry off.
     */
    public SamlresponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public SamlresponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public SamlresponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Tenant-only overload: the auth provider stays null, so requests are built with a null
     * provider until withAuthProvider derives a copy.
     */
    public SamlresponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public SamlresponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public SamlresponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public SamlresponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Derives a new instance of the operation class with a new uri value
     */
    @Nonnull
    public SamlresponseOperations forUri(@Nonnull final URI uri) {
        // Each derivation copies all seven settings into a new instance with one replaced, so a
        // shared instance is never altered; ops.forTenant("t1") and ops.forTenant("t2") give two
        // independent objects while ops keeps its own tenant.
        return new SamlresponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Derives a new instance of the operation class with a new HttpClient value
     */
    @Nonnull
    public SamlresponseOperations using(@Nonnull final HttpClient client) {
        return new SamlresponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Derives new instance without Authentication
     */
    @Nonnull
    public SamlresponseOperations disableAuth() {
        // Copies every setting but passes null as the auth provider.
        return new SamlresponseOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Derives a new instance of the operation class with a new tenantId value
     */
    @Nonnull
    public SamlresponseOperations forTenant(@Nonnull final String tenantId) {
        return new SamlresponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Derives a new instance of the operation class with a new AuthProvider value
     */
    @Nonnull
    public SamlresponseOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new SamlresponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Derives a new instance of the operation class with metricsPublisher
     *
     * @param metricsPublisher publisher to use for the derived instance
     * @return newly derived api instance
     */
    public SamlresponseOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new SamlresponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Derives a new instance of the operation class with retryEnabled
     */
    public SamlresponseOperations withRetryEnabled(final boolean retryEnabled) {
        return new SamlresponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    /**
     * Derives new instance without caching
     */
    @Nonnull
    public SamlresponseOperations disableEECache() {
        // Copies every setting but passes null as the cache client.
        return new SamlresponseOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Wraps the possibly null tenant, so callers get Optional.empty() rather than null.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * 
     * @param saMLResponse SAMLResponse value in the saml authn Response
     * @param relayState  RelayState value received in the authn Request.
     */
        
    public CompletableFuture<Response>  samlResponsePost(final String saMLResponse, final String relayState) 
        {

        final Class<Response> responseObjectClass = Response.class;

        // The lambda defers the work: the request is created, executed and its reply deserialized
        // into Response only when get is called. It reads the tenantId field and passes the
        // form-urlencoded content type that matches the form attributes set by the builder.
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> samlResponsePostHttpRequest(tenantId, "application/x-www-form-urlencoded", saMLResponse, relayState)
                .execute()
                .thenApply(response ->response.deserialize(responseObjectClass));
         // Invoked at once, so each call to samlResponsePost builds and sends a fresh request and
         // returns that request's future.
         return  httpCallSupplier.get();
     }

    /**
     * Takes tenantId and contentType as arguments rather than reading them here, so the caller
     * decides them; samlResponsePost passes the field and form-urlencoded. Both SAML values travel
     * as form attributes named SAMLResponse and RelayState, and the uri, client and authProvider
     * come from the instance.
     */
    protected Request samlResponsePostHttpRequest(String tenantId, String contentType, final String saMLResponse, final String relayState) {
        Request request = client.target(uri)
                .path("/federation/auth/response/saml")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withContentType(contentType)
                .withFormAttribute("SAMLResponse", CodegenOperationsSupport.asStrings(saMLResponse, ""))
                .withFormAttribute("RelayState", CodegenOperationsSupport.asStrings(relayState, ""))
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withContextForwardingEnabled(true);

        // retry is only applied to GET requests
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            // Runs only when the method literal equals GET's name and retryEnabled is true;
            // enableRetry's result replaces request, so the returned object is whatever
            // enableRetry gives back.
            request = request.enableRetry();
        }
        return request;
    }

    
}
