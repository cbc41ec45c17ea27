/*
 * Calls the launcher service's global configuration endpoints: per-id launcher settings, which can
 * be read, replaced or deleted, and the federation-integrated tenants setting, which can be read
 * or replaced. Instances hold a base URI, an HTTP client and optional auth provider, tenant id,
 * cache client and metrics publisher, and the copy methods each return a new instance with one
 * field swapped. Each public operation pairs with a protected method that only builds the Request;
 * the public method sends it and maps the response body to the operation's result type in the
 * returned future. Every request carries the instance's tenant id as the x-tenant-id header.
 */
package com.vmware.vidm.launcher.client.api;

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
import com.vmware.vidm.launcher.FederationIntegratedGlobalConfigMedia;
import com.vmware.vidm.launcher.LauncherGlobalConfigMedia;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class LauncherGlobalConfigOperations {

    private static final Logger log = LoggerFactory.getLogger(LauncherGlobalConfigOperations.class);

    /**
     * Base address; each operation appends either /launch/config/global/{id} or the fixed
     * federation path.
     */
    protected final URI uri;
    /**
     * Sent as x-tenant-id on all five operations; null unless a tenant-taking constructor or
     * forTenant supplied it.
     */
    protected final String tenantId;
    /**
     * Applied to every built request; null after disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Passed unchanged into every copy; set to null by disableEECache.
     */
    protected final EECacheClient cacheClient;
    /**
     * Passed unchanged into every copy; replaced only by withMetricsPublisher.
     */
    protected final MetricsPublisher metricsPublisher;

    /**
     * Leaves auth provider, cache client, tenant id and metrics publisher null.
     */
    public LauncherGlobalConfigOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public LauncherGlobalConfigOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public LauncherGlobalConfigOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider,
                                                  @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * The tenant id lands in the fifth argument of the full constructor, after a null cache
     * client.
     */
    public LauncherGlobalConfigOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public LauncherGlobalConfigOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider,
                                                  @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * All constructors and copy methods delegate here; the arguments are stored as given, without
     * checks.
     */
    public LauncherGlobalConfigOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider,
                                                  @Nullable EECacheClient cacheClient,
                                                  @Nullable String tenantId,
                                                  @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Copy methods never alter this instance, so one configured instance can serve as a template,
     * e.g. base.forTenant("t1") and base.forTenant("t2") yield two independent clients.
     */
    @Nonnull
    public LauncherGlobalConfigOperations forUri(@Nonnull URI uri) {
        return new LauncherGlobalConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherGlobalConfigOperations using(@Nonnull HttpClient client) {
        return new LauncherGlobalConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherGlobalConfigOperations disableAuth() {
        return new LauncherGlobalConfigOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherGlobalConfigOperations forTenant(@Nonnull String tenantId) {
        return new LauncherGlobalConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherGlobalConfigOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new LauncherGlobalConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public LauncherGlobalConfigOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new LauncherGlobalConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherGlobalConfigOperations disableEECache() {
        return new LauncherGlobalConfigOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    /**
     * A null tenant id yields Optional.empty().
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * <p>Delete launcher global settings for given tenant.</p>
     */
    public CompletableFuture<Response> deleteLauncherGlobalConfig(@Nonnull final String id) {
        // The result type is the raw Response, so the caller receives the response object itself
        // rather than a media type.
        final Class<Response> responseObjectClass = Response.class;
        // Invoked immediately on the next line, so the DELETE is sent when this method is called,
        // not when the future is consumed.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.deleteLauncherGlobalConfigHttpRequest(
            this.tenantId, id)
                .execute()
                .thenApply(response -> (Response)(response.deserialize(responseObjectClass)));
        return httpCallSupplier.get();
    }

    /**
     * Same path as the get and update of launcher settings, told apart only by the DELETE method;
     * no Accept header or body is set.
     */
    protected Request deleteLauncherGlobalConfigHttpRequest(final String tenantId,
                                                            @Nonnull final String id) {
        return client.target(this.uri)
            .path("/launch/config/global/{id}").resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
    }

    /**
     * <p>Get Federation integrated tenants global setting.</p>
     */
    public CompletableFuture<FederationIntegratedGlobalConfigMedia> getFederationIntegratedGlobalConfig() {
        // The same media type is used as Accept here and as both Accept and Content-Type in
        // updateFederationIntegratedGlobalConfig.
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.launcher.federation.global.config+json";
        final Class<FederationIntegratedGlobalConfigMedia> responseObjectClass = FederationIntegratedGlobalConfigMedia.class;
        // Sends the GET and completes with the body deserialized as
        // FederationIntegratedGlobalConfigMedia.
        final Supplier<CompletableFuture<FederationIntegratedGlobalConfigMedia>> httpCallSupplier = () -> this.getFederationIntegratedGlobalConfigHttpRequest(
            this.tenantId, acceptTypeMedia)
                .execute()
                .thenApply(response -> (FederationIntegratedGlobalConfigMedia)(response.deserialize(responseObjectClass)));
        return httpCallSupplier.get();
    }

    /**
     * Fixed path with no template, shared with the federation update, which differs only in
     * method, content type and body.
     */
    protected Request getFederationIntegratedGlobalConfigHttpRequest(final String tenantId,
                                                                     final String acceptType) {
        return client.target(this.uri)
            .path("/launch/federationconfig/global/federationIntegratedTenants")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }

    /**
     * <p>Get launcher global settings for given tenant.</p>
     */
    public CompletableFuture<LauncherGlobalConfigMedia> getLauncherGlobalConfig(@Nonnull final String id) {
        // The launcher global config media type, used again for both headers of
        // updateLauncherGlobalConfig.
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.launcher.global.config+json";
        final Class<LauncherGlobalConfigMedia> responseObjectClass = LauncherGlobalConfigMedia.class;
        // The id fills the path template while the header still comes from this.tenantId, so the
        // two need not match.
        final Supplier<CompletableFuture<LauncherGlobalConfigMedia>> httpCallSupplier = () -> this.getLauncherGlobalConfigHttpRequest(
            this.tenantId, acceptTypeMedia, id)
                .execute()
                .thenApply(response -> (LauncherGlobalConfigMedia)(response.deserialize(responseObjectClass)));
        return httpCallSupplier.get();
    }

    /**
     * The id is converted to its string form and substituted into {id}; the request is returned
     * unsent.
     */
    protected Request getLauncherGlobalConfigHttpRequest(final String tenantId, final String acceptType,
                                                         @Nonnull final String id) {
        return client.target(this.uri)
            .path("/launch/config/global/{id}").resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }

    /**
     * <p>Update Federation integrated tenants global setting.</p>
     */
    public CompletableFuture<FederationIntegratedGlobalConfigMedia> updateFederationIntegratedGlobalConfig(@Nonnull final FederationIntegratedGlobalConfigMedia federationIntegratedGlobalConfigMedia) {
        // Accept type; the literal passed as content type on the next call is the same string.
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.launcher.federation.global.config+json";
        final Class<FederationIntegratedGlobalConfigMedia> responseObjectClass = FederationIntegratedGlobalConfigMedia.class;
        // Sends the media object as a PUT body and completes with the service's reply deserialized
        // as the same media type.
        final Supplier<CompletableFuture<FederationIntegratedGlobalConfigMedia>> httpCallSupplier = () -> this.updateFederationIntegratedGlobalConfigHttpRequest(
            this.tenantId, "application/vnd.vmware.horizon.manager.launcher.federation.global.config+json", acceptTypeMedia, federationIntegratedGlobalConfigMedia)
                .execute()
                .thenApply(response -> (FederationIntegratedGlobalConfigMedia)(response.deserialize(responseObjectClass)));
        return httpCallSupplier.get();
    }

    /**
     * The body parameter is typed Object, so any value can be passed; the public method always
     * passes a FederationIntegratedGlobalConfigMedia.
     */
    protected Request updateFederationIntegratedGlobalConfigHttpRequest(final String tenantId,
                                                                        final String contentType,
                                                                        final String acceptType,
                                                                        @Nonnull final Object federationIntegratedGlobalConfigMedia) {
        return client.target(this.uri)
            .path("/launch/federationconfig/global/federationIntegratedTenants")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(federationIntegratedGlobalConfigMedia)
            .withContextForwardingEnabled(true);
    }

    /**
     * <p>Updates launcher global settings for given tenant.</p>
     */
    public CompletableFuture<LauncherGlobalConfigMedia> updateLauncherGlobalConfig(@Nonnull final String id,
                                                                                   @Nonnull final LauncherGlobalConfigMedia launcherGlobalConfigMedia) {
        // Accept type for the reply; the same string is passed as the content type of the request
        // body.
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.launcher.global.config+json";
        final Class<LauncherGlobalConfigMedia> responseObjectClass = LauncherGlobalConfigMedia.class;
        // Sends a PUT to /launch/config/global/{id} and completes with the reply deserialized as
        // LauncherGlobalConfigMedia.
        final Supplier<CompletableFuture<LauncherGlobalConfigMedia>> httpCallSupplier = () -> this.updateLauncherGlobalConfigHttpRequest(
            this.tenantId, "application/vnd.vmware.horizon.manager.launcher.global.config+json", acceptTypeMedia, id, launcherGlobalConfigMedia)
                .execute()
                .thenApply(response -> (LauncherGlobalConfigMedia)(response.deserialize(responseObjectClass)));
        return httpCallSupplier.get();
    }

    /**
     * Builds a PUT with the id in the path and the media object as body; header order here is
     * tenant, Accept, Content-Type, then auth.
     */
    protected Request updateLauncherGlobalConfigHttpRequest(final String tenantId, final String contentType,
                                                            final String acceptType,
                                                            @Nonnull final String id,
                                                            @Nonnull final Object launcherGlobalConfigMedia) {
        return client.target(this.uri)
            .path("/launch/config/global/{id}").resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(launcherGlobalConfigMedia)
            .withContextForwardingEnabled(true);
    }

}
