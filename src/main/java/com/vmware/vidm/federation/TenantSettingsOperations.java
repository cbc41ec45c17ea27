/*
 * Wraps the federation service's per-tenant iPad detection setting as asynchronous GET and PUT
 * calls. It uses the same copy-on-change configuration as the default-settings operations: base
 * URI, client, auth provider, header tenant id, cache client, metrics publisher and retry flag. A
 * tenant argument is placed into the {tenant} segment of the path, separately from the x-tenant-id
 * header taken from the instance. The public methods build the request through protected builders,
 * execute it immediately and deserialize the text/plain reply as a Boolean.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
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
public class TenantSettingsOperations {
    private static final Logger log = LoggerFactory.getLogger(TenantSettingsOperations.class);

    /**
     * Retry setting that every shorter constructor passes to the full constructor.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    /**
     * Header tenant sent as x-tenant-id; it is independent of the tenant named in the request
     * path.
     */
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Consulted only while a request is being built.
     */
    protected boolean retryEnabled = false;

    /**
     * Shorter constructors delegate to the seven-argument one with null for omitted collaborators
     * and NO_RETRY.
     */
    public TenantSettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public TenantSettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public TenantSettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A bare null third argument is ambiguous between this overload and the AuthProvider one and
     * will not compile without a cast.
     */
    public TenantSettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public TenantSettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
                                    @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public TenantSettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                                    @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * The only constructor that assigns fields; all copy methods call it.
     */
    public TenantSettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
     * Returns a copy for another base URI and leaves the receiver untouched.
     */
    @Nonnull
    public TenantSettingsOperations forUri(@Nonnull final URI uri) {
        return new TenantSettingsOperations(uri, this.client, this.authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TenantSettingsOperations using(@Nonnull final HttpClient client) {
        return new TenantSettingsOperations(this.uri, client, this.authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Copy whose requests are built with a null auth provider.
     */
    @Nonnull
    public TenantSettingsOperations disableAuth() {
        return new TenantSettingsOperations(this.uri, this.client, null,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Changes only the x-tenant-id header tenant, not the tenant whose setting is addressed.
     */
    @Nonnull
    public TenantSettingsOperations forTenant(@Nonnull final String tenantId) {
        return new TenantSettingsOperations(this.uri, this.client, this.authProvider,
                this.cacheClient, tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TenantSettingsOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new TenantSettingsOperations(this.uri, this.client, authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    public TenantSettingsOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new TenantSettingsOperations(this.uri, this.client, this.authProvider,
                this.cacheClient, this.tenantId, metricsPublisher, this.retryEnabled);
    }

    public TenantSettingsOperations withRetryEnabled(final boolean retryEnabled) {
        return new TenantSettingsOperations(this.uri, this.client, this.authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public TenantSettingsOperations disableEECache() {
        return new TenantSettingsOperations(this.uri, this.client, this.authProvider,
                null, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Empty when no header tenant was supplied.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Two tenants are involved. For example, forTenant("a").getIPadDetectionFlag("b") sends header
     * x-tenant-id: a to /federation/settings/tenant/b/ipaddetection. The call starts at once and
     * completes with the deserialized Boolean.
     */
    public CompletableFuture<Boolean> getIPadDetectionFlag(@Nonnull final String tenant) {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return getIPadDetectionFlagHttpRequest(tenantId, acceptTypeMedia, tenant).execute().thenApply(response -> {
                return response.<Boolean>deserialize(responseObjectClass);
            });
        };
        return httpCallSupplier.get();
    }

    /**
     * The path template's {tenant} is replaced with the tenant argument converted by
     * CodegenOperationsSupport.asString before the request is created.
     */
    protected Request getIPadDetectionFlagHttpRequest(String tenantId, String acceptType,
            @Nonnull final String tenant) {
        Request request = client.target(uri).path("/federation/settings/tenant/{tenant}/ipaddetection")
                .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant)).request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        // Retry is added only when retryEnabled is set on this instance.
        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Writes the flag for the tenant named in the path, sending the Boolean as a text/plain PUT
     * body, and completes with the Boolean returned.
     */
    public CompletableFuture<Boolean> setIPadDetectionFlag(@Nonnull final String tenant, @Nonnull final Boolean body) {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return setIPadDetectionFlagHttpRequest(tenantId, "text/plain", acceptTypeMedia, tenant, body).execute()
                    .thenApply(response -> response.<Boolean>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Same templated path as the read, with PUT, a content type and the body added.
     */
    protected Request setIPadDetectionFlagHttpRequest(String tenantId, String contentType, String acceptType,
            @Nonnull final String tenant, @Nonnull final Object body) {
        Request request = client.target(uri).path("/federation/settings/tenant/{tenant}/ipaddetection")
                .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant)).request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.PUT)
                .withBody(body).withContextForwardingEnabled(true);
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }
}
