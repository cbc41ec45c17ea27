/*
 * Client for the federation endpoint that posts a JWT assertion and a relay state as a form to
 * /federation/auth/response/internal and returns the asynchronous response. Each instance holds a
 * base URI, an HTTP client, an optional auth provider, an optional tenant id and a retry flag. The
 * fluent forUri, using, with, for and disable methods never change the receiver; each builds a new
 * instance with one value replaced. A call to send builds the request through sendHttpRequest,
 * executes it and maps the result through Response.deserialize. The tenant id is read from the
 * instance at call time and sent as the x-tenant-id header.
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
public class InternalAuthenticationResponseOperations {
    private static final Logger log = LoggerFactory.getLogger(InternalAuthenticationResponseOperations.class);

    /**
     * Every shorter constructor passes this default, so instances start with retry off unless the
     * seven-argument constructor or withRetryEnabled sets the flag.
     */
    private static final boolean NO_RETRY = false;
    protected final URI uri;

    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * The field is not final, but only the constructor assigns it, and that assignment always
     * replaces this initializer.
     */
    protected boolean retryEnabled = false;

    /**
     * The shorter constructors all delegate to the seven-argument one, passing null for each
     * collaborator they do not take and NO_RETRY for the flag. For example, the (uri, client,
     * tenantId) form yields no auth provider, no cache client and no metrics publisher.
     */
    public InternalAuthenticationResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public InternalAuthenticationResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public InternalAuthenticationResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    public InternalAuthenticationResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public InternalAuthenticationResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public InternalAuthenticationResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public InternalAuthenticationResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
     * Like every copy method below, returns a fresh instance that carries all other fields over. A
     * shared base instance can therefore be specialized per call without affecting other holders.
     */
    @Nonnull
    public InternalAuthenticationResponseOperations forUri(@Nonnull final URI uri) {
        return new InternalAuthenticationResponseOperations(uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public InternalAuthenticationResponseOperations using(@Nonnull final HttpClient client) {
        return new InternalAuthenticationResponseOperations(this.uri, client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Replaces only the auth provider with null, so requests built from the copy pass null to
     * withAuthProvider.
     */
    @Nonnull
    public InternalAuthenticationResponseOperations disableAuth() {
        return new InternalAuthenticationResponseOperations(this.uri, this.client, null, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public InternalAuthenticationResponseOperations forTenant(@Nonnull final String tenantId) {
        return new InternalAuthenticationResponseOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public InternalAuthenticationResponseOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new InternalAuthenticationResponseOperations(this.uri, this.client, authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    public InternalAuthenticationResponseOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new InternalAuthenticationResponseOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, metricsPublisher, this.retryEnabled);
    }

    public InternalAuthenticationResponseOperations withRetryEnabled(final boolean retryEnabled) {
        return new InternalAuthenticationResponseOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public InternalAuthenticationResponseOperations disableEECache() {
        return new InternalAuthenticationResponseOperations(this.uri, this.client, this.authProvider, null,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Wraps the possibly null tenant id; an empty Optional means no tenant was configured.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * Handle response for a workspace idp request.
     * <p>
     * Consumes: application/x-www-form-urlencoded
     *
     * @param jwt The jwt assertion.
     * @param relayState The source url request to protect.
     * @return Gateway response.
     */
    public CompletableFuture<Response> send(final String jwt, final String relayState) {
        final Class<Response> responseObjectClass = Response.class;
        // The supplier is invoked on the very next line, so the request is built with the current
        // tenantId and sent when send is called, not later.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> sendHttpRequest(this.tenantId, "application/x-www-form-urlencoded", jwt, relayState)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Handle response for a workspace idp request.
     * <p>
     * Consumes: application/x-www-form-urlencoded
     *
     * @param jwt The jwt assertion.
     * @param relayState The source url request to protect.
     * @return The prepared request.
     */
    protected Request sendHttpRequest(String tenantId, String contentType, final String jwt, final String relayState) {

        // Builds a POST to the fixed path under the instance URI, with jwt and relay-state as form
        // attributes matching the urlencoded content type. The tenantId parameter, not the field,
        // supplies the x-tenant-id header, so a subclass can pass a different tenant.
        Request request = this.client
            .target(this.uri)
            .path("/federation/auth/response/internal")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withContentType(contentType)
            .withFormAttribute("jwt", CodegenOperationsSupport.asStrings(jwt, ""))
            .withFormAttribute("relay-state", CodegenOperationsSupport.asStrings(relayState, ""))
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withContextForwardingEnabled(true);
        
                    // Retry is added only when the method literal equals GET and retryEnabled is
                    // set. Here the literal is POST, so the comparison is false and
                    // withRetryEnabled does not mark this request for retry.
                    if (("POST").equals(HttpMethod.GET.name()) && retryEnabled) {
                request = request.enableRetry();
            }
        
        // The Request is returned unexecuted; send is the caller that executes it.
        return request;
    }}
