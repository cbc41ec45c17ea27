/*
 * Client for an authorize endpoint reached through the federation gateway. It POSTs to
 * /ldap/authorize under a configured base URI and returns the raw Response wrapped in a future.
 * The call splits its inputs between two places: clientId, state and nonce go into the query
 * string, while type, subtype and the two wildcard flags become form fields in a url-encoded body.
 * As in the other operation classes, settings are fixed by the seven-argument constructor, and
 * every with-method returns a new instance with one field replaced. authorize delegates building
 * to authorizeHttpRequest and then executes and deserializes.
 */
package com.vmware.vidm.federation;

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

/**
 * Declared as a gateway for the federation service at version 3.0. Instances are not modified by
 * their with-methods, which return copies.
 */
@Gateway(service = "federation" , version = Version.V3_0)
public class AuthorizationOperations {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationOperations.class);

    /**
     * Retry default used by every constructor except the full one.
     */
    private static final boolean NO_RETRY = false;
    /**
     * Base URI that /ldap/authorize is appended to.
     */
    protected final URI uri;
    /**
     * Sent as x-tenant-id on each request; may be null, and getTenantId then returns empty.
     */
    protected final String tenantId;
    /**
     * Applied to each request. It is null after disableAuth or when no provider was given.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried into every derived copy; disableEECache sets it to null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Assigned by the constructor only; every copy keeps the same value.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Bare form: no auth provider, cache, tenant or metrics, and retry off.
     */
    public AuthorizationOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client) {
            this(uri, client, null, null, null, null, NO_RETRY);
    }

    public AuthorizationOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider) {
            this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    /**
     * A literal null fourth argument matches this overload and the AuthProvider-plus-tenant one
     * equally, so a cast is required.
     */
    public AuthorizationOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable EECacheClient cacheClient) {
            this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Shares its arity with the AuthProvider overload; a bare null third argument needs a cast.
     */
    public AuthorizationOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final String tenantId) {
            this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public AuthorizationOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable final String tenantId) {
            this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public AuthorizationOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable EECacheClient cacheClient,
        @Nullable final String tenantId,
        @Nullable final MetricsPublisher metricsPublisher) {
            this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * All constructors and with-methods route here. Values are stored unchecked, so a null client
     * only fails when authorizeHttpRequest runs.
     */
    public AuthorizationOperations(
        @Nonnull final URI uri,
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
     * Copy that targets a different base URI.
     */
    @Nonnull
    public AuthorizationOperations forUri(@Nonnull final URI uri) {
        return new AuthorizationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthorizationOperations using(@Nonnull final HttpClient client) {
        return new AuthorizationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy that builds requests with a null auth provider.
     */
    @Nonnull
    public AuthorizationOperations disableAuth() {
        return new AuthorizationOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy bound to another tenant, which is sent as x-tenant-id.
     */
    @Nonnull
    public AuthorizationOperations forTenant(@Nonnull final String tenantId) {
        return new AuthorizationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthorizationOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AuthorizationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy holding the given metrics publisher, null included.
     */
    public AuthorizationOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AuthorizationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with the retry flag replaced; it is read when the request is assembled.
     */
    public AuthorizationOperations withRetryEnabled(final boolean retryEnabled) {
        return new AuthorizationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with no cache client.
     */
    @Nonnull
    public AuthorizationOperations disableEECache() {
        return new AuthorizationOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Optional view of the nullable tenant id.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Only clientId is marked non-null. The other six arguments are passed through asStrings
     * before use, so null strings and Booleans are accepted here. Each call builds and sends a new
     * request; a failing deserialize completes the future exceptionally.
     */
    public CompletableFuture<Response> authorize(
        @Nonnull final String clientId,
            final String state,
            final String nonce,final String type,
            final String subtype,
            final Boolean wildcardType,
            final Boolean wildcardSubtype) {
        // Any response type is accepted, and the body is read back as a plain Response rather than
        // a typed media class.
        String acceptTypeMedia = "*/*";
        Class<Response> responseObjectClass = Response.class;
        Supplier<CompletableFuture<Response>> httpCallSupplier = () ->
        authorizeHttpRequest(tenantId,
        "application/x-www-form-urlencoded",
        acceptTypeMedia ,
            clientId, state, nonce,type, subtype, wildcardType, wildcardSubtype
            )
            .execute()
            .thenApply(response ->
                response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Builds the POST without sending it. clientId, state and nonce become the client_id, state
     * and nonce query parameters, while type, subtype, wildcardType and wildcardSubtype become
     * form attributes. The tenant header, Accept, Content-Type and the auth provider are set, and
     * context forwarding is enabled. It is protected so subclasses can change the request before
     * authorize executes it.
     */
    protected Request authorizeHttpRequest(String tenantId,String contentType, String acceptType,
        @Nonnull final String clientId,
            final String state,
            final String nonce,
            final String type,
            final String subtype,
            final Boolean wildcardType,
            final Boolean wildcardSubtype) {
            // Query parameters are added before request() is called and form attributes after it,
            // so a new argument must be placed on the matching side.
            Request request = client
                .target(uri)
                .path("/ldap/authorize")
                .queryParam("client_id",com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport.asStrings(clientId,""))
                .queryParam("state",com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport.asStrings(state,""))
                .queryParam("nonce",com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport.asStrings(nonce,""))
                .request()
                .withHeader("x-tenant-id",   tenantId)
                .withAccept(     acceptType)
                .withContentType(   contentType)
                .withFormAttribute("type", com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport.asStrings(type,""))
                .withFormAttribute("subtype", com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport.asStrings(subtype,""))
                .withFormAttribute("wildcardType", com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport.asStrings(wildcardType,""))
                .withFormAttribute("wildcardSubtype", com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport.asStrings(wildcardSubtype,""))
                .withAuthProvider(   authProvider ).withHttpMethod( HttpMethod.POST).withContextForwardingEnabled(true);
        if("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
        }
}
