/*
 * Sends a POST to the launcher's SAML artifact generator path and returns the decoded reply as a
 * future. Each instance holds a base URI, an HTTP client and an optional auth provider, cache
 * client, tenant id and metrics publisher, all final. The with, for and disable methods copy these
 * into a new instance with one value replaced, so the receiver never changes. generateSamlArtifact
 * passes the stored tenant and fixed media types to generateSamlArtifactHttpRequest, which
 * assembles the Request; it then executes that request and maps the response to
 * SamlArtifactResponseMedia.
 */
package com.vmware.vidm.launcher.client.api;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.launcher.SamlArtifactRequestMedia;
import com.vmware.vidm.launcher.SamlArtifactResponseMedia;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class ArtifactGenerateResourceOperations {

    private static final Logger log = LoggerFactory.getLogger(
            ArtifactGenerateResourceOperations.class);
    /**
     * Base address that every request targets; the endpoint path is added onto it when the request
     * is built.
     */
    protected final URI uri;
    
    /**
     * Sent as the x-tenant-id header on each request; null when the instance was built by a
     * constructor that takes no tenant.
     */
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * The shorter constructors all delegate to the six-argument one and pass null for each value
     * they do not take, so this one leaves auth, cache, tenant and metrics all null.
     */
    public ArtifactGenerateResourceOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    /**
     * A bare null as the third argument matches both this overload and the String overload, so
     * Java rejects that call unless the null is cast.
     */
    public ArtifactGenerateResourceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public ArtifactGenerateResourceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    public ArtifactGenerateResourceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public ArtifactGenerateResourceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * The parameter order here is auth, cache, tenant, metrics, and the delegating constructors
     * and copy methods pass their values in that order.
     */
    public ArtifactGenerateResourceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Each copy method returns a new instance that shares the other five references. For example,
     * ops.forTenant("t1").disableAuth() yields an instance with tenant t1 and no auth provider,
     * while ops keeps its own values.
     */
    @Nonnull
    public ArtifactGenerateResourceOperations forUri(@Nonnull URI uri) {
        return new ArtifactGenerateResourceOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    @Nonnull
    public ArtifactGenerateResourceOperations using(@Nonnull HttpClient client) {
        return new ArtifactGenerateResourceOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    /**
     * Passes null in place of the provider, so requests built from the copy carry a null auth
     * provider.
     */
    @Nonnull
    public ArtifactGenerateResourceOperations disableAuth() {
        return new ArtifactGenerateResourceOperations(this.uri, this.client, null, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    @Nonnull
    public ArtifactGenerateResourceOperations forTenant(@Nonnull String tenantId) {
        return new ArtifactGenerateResourceOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId, this.metricsPublisher);
    }

    @Nonnull
    public ArtifactGenerateResourceOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new ArtifactGenerateResourceOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }
    public ArtifactGenerateResourceOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new ArtifactGenerateResourceOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, metricsPublisher);
    }

    /**
     * Clears only the cache client; uri, client, auth, tenant and metrics carry over unchanged.
     */
    @Nonnull
    public ArtifactGenerateResourceOperations disableEECache() {
        return new ArtifactGenerateResourceOperations(this.uri, this.client, this.authProvider, null, this.tenantId, this.metricsPublisher);
    }


    /**
     * Empty when no tenant was given or when a null tenant was passed to a constructor.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }


    /**
     * The body is labelled with the artifact request media type, and the Accept header asks for
     * the artifact response media type named just below.
     */
    public CompletableFuture<SamlArtifactResponseMedia> generateSamlArtifact(@Nonnull SamlArtifactRequestMedia comVmwareVidmLauncherSamlArtifactRequestMedia) {
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.launcher.saml.artifact.response+json";
        final Class<SamlArtifactResponseMedia> responseObjectClass = SamlArtifactResponseMedia.class;
        // The supplier builds the request only when get() runs, which happens at once below, so
        // each call builds and sends a fresh request.
        final Supplier<CompletableFuture<SamlArtifactResponseMedia>> httpCallSupplier =
                () -> generateSamlArtifactHttpRequest(
                        this.tenantId,
                        "application/vnd.vmware.horizon.manager.launcher.saml.artifact.request+json",
                        acceptTypeMedia,
                        comVmwareVidmLauncherSamlArtifactRequestMedia)
                        .execute().thenApply(response -> response.deserialize(responseObjectClass));
        // Decoding runs inside thenApply, so an exception thrown while deserializing completes the
        // returned future exceptionally instead of being thrown to the caller.
        return httpCallSupplier.get();
    }
    /**
     * Builds the request but does not send it. Tenant, content type and accept type arrive as
     * arguments rather than being read from fields, and because the method is protected, a
     * subclass can call or override it.
     */
    protected Request generateSamlArtifactHttpRequest(String tenantId, String contentType, String acceptType,
            @Nonnull Object comVmwareVidmLauncherSamlArtifactRequestMedia) {
        // Targets uri plus /launch/saml/artifact/generator as a POST, with the stored auth
        // provider, which is null after disableAuth.
        return client.target(this.uri)
            .path("/launch/saml/artifact/generator")
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(comVmwareVidmLauncherSamlArtifactRequestMedia)
                .withContextForwardingEnabled(true);
    }

}
