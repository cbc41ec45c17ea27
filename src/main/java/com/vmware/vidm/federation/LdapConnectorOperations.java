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

/**
 * Client for the LDAP connector authorize endpoint of the federation service. Every with, for and
 * disable method returns a new copy with one field replaced and leaves this instance unchanged.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class LdapConnectorOperations {
    private static final Logger log = LoggerFactory.getLogger(LdapConnectorOperations.class);

    private static final boolean NO_RETRY = false;
    protected final URI uri;

    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    protected boolean retryEnabled = false;

    /**
     * Optional collaborators default to null, and retry defaults to off.
     */
    public LdapConnectorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public LdapConnectorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public LdapConnectorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * This tenant-only form sends the tenant header but attaches no auth provider.
     */
    public LdapConnectorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public LdapConnectorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public LdapConnectorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Every constructor delegates here, and retryEnabled is assigned only here.
     */
    public LdapConnectorOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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

    @Nonnull
    public LdapConnectorOperations forUri(@Nonnull final URI uri) {
        return new LdapConnectorOperations(uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public LdapConnectorOperations using(@Nonnull final HttpClient client) {
        return new LdapConnectorOperations(this.uri, client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public LdapConnectorOperations disableAuth() {
        return new LdapConnectorOperations(this.uri, this.client, null, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * The tenant given here becomes the x-tenant-id header on later authorize requests.
     */
    @Nonnull
    public LdapConnectorOperations forTenant(@Nonnull final String tenantId) {
        return new LdapConnectorOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public LdapConnectorOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new LdapConnectorOperations(this.uri, this.client, authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    public LdapConnectorOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new LdapConnectorOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, metricsPublisher, this.retryEnabled);
    }

    /**
     * This has no effect on authorize, which is a POST (see the check in authorizeHttpRequest).
     */
    public LdapConnectorOperations withRetryEnabled(final boolean retryEnabled) {
        return new LdapConnectorOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public LdapConnectorOperations disableEECache() {
        return new LdapConnectorOperations(this.uri, this.client, this.authProvider, null,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Empty when no tenant was ever set.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * Authorize endpoint called for federation IdPs of DIRECTORY_SYNC type. Assumes the user has executed the directory
     * sync immediately preceding this call.
     * <p>
     * Consumes: application/x-www-form-urlencoded
     * Accept: *&#47;*
     *
     * @param clientId The client identifier of the workspace IPD requesting authorization.
     * @param state Optional query parameter. The relay state value is an opaque field sent by the client in the
     *        authorization request and will be passed back by Identity Manager in the authorization response. It can
     *        be used by the client to store application state. It will be returned unmodified by Identity Manager.
     * @param nonce Optional query parameter. The nonce value is a unique string that is used to strengthen security
     *        measures and can serve multiple purposes. For example, the client can pass a value in the authorization
     *        request and check that it has the same value in the authorization response to help protect it from
     *        replay attacks.
     * @param type The type of directory sync operation performed.
     * @param subtype The subtype value related to the type field.
     * @param wildcardType True if type is a wildcard.
     * @param wildcardSubtype True if subtype is a wildcard.
     * @return Gateway response.
     */
    public CompletableFuture<Response> authorize(@Nonnull final String clientId, final String state,
                                                 final String nonce, final String type, final String subtype,
                                                 final Boolean wildcardType, final Boolean wildcardSubtype) {
        // The Accept value allows any media type, so the response is not limited to one format.
        final String acceptTypeMedia = "*/*";

        final Class<Response> responseObjectClass = Response.class;
        // Arguments pass through unchanged. The request, including its tenant header, is built
        // only when the supplier runs.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> authorizeHttpRequest(this.tenantId, "application/x-www-form-urlencoded", acceptTypeMedia, clientId, state, nonce, type, subtype, wildcardType, wildcardSubtype)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Authorize endpoint called for federation IdPs of DIRECTORY_SYNC type. Assumes the user has executed the directory
     * sync immediately preceding this call.
     * <p>
     * Consumes: application/x-www-form-urlencoded
     *
     * @param clientId The client identifier of the workspace IPD requesting authorization.
     * @param state Optional query parameter. The relay state value is an opaque field sent by the client in the
     *        authorization request and will be passed back by Identity Manager in the authorization response. It can
     *        be used by the client to store application state. It will be returned unmodified by Identity Manager.
     * @param nonce Optional query parameter. The nonce value is a unique string that is used to strengthen security
     *        measures and can serve multiple purposes. For example, the client can pass a value in the authorization
     *        request and check that it has the same value in the authorization response to help protect it from
     *        replay attacks.
     * @param type The type of directory sync operation performed.
     * @param subtype The subtype value related to the type field.
     * @param wildcardType True if type is a wildcard.
     * @param wildcardSubtype True if subtype is a wildcard.
     * @return The prepared request.
     */
    protected Request authorizeHttpRequest(String tenantId, String contentType, String acceptType,
                                           @Nonnull final String clientId, final String state, final String nonce,
                                           final String type, final String subtype, final Boolean wildcardType,
                                           final Boolean wildcardSubtype) {

        // clientId, state and nonce go in the query string, while type, subtype and the two
        // wildcard flags go in the form body. Moving a value from one to the other changes where
        // the server must read it. The Boolean flags go through the same string conversion as the
        // text fields.
        Request request = this.client
            .target(this.uri)
            .path("/ldap/authorize")
            .queryParam("client_id", CodegenOperationsSupport.asStrings(clientId, ""))
            .queryParam("state", CodegenOperationsSupport.asStrings(state, ""))
            .queryParam("nonce", CodegenOperationsSupport.asStrings(nonce, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withFormAttribute("type", CodegenOperationsSupport.asStrings(type, ""))
            .withFormAttribute("subtype", CodegenOperationsSupport.asStrings(subtype, ""))
            .withFormAttribute("wildcardType", CodegenOperationsSupport.asStrings(wildcardType, ""))
            .withFormAttribute("wildcardSubtype", CodegenOperationsSupport.asStrings(wildcardSubtype, ""))
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withContextForwardingEnabled(true);
        
                    // Retry is turned on only when the literal method name equals GET. This
                    // request is a POST, so it is never retried, whatever retryEnabled holds.
                    if (("POST").equals(HttpMethod.GET.name()) && retryEnabled) {
                request = request.enableRetry();
            }
        
        return request;
    }}
