/*
 * Posts a SAML delegation request to the launcher service and returns the reply, deserialized into
 * a SamlDelegateResponseMedia, as a CompletableFuture. Configuration lives in final fields set
 * only by the six-argument constructor. The shorter constructors fill the missing settings with
 * null, and each with/for/using/disable method returns a new instance rather than changing this
 * one. samlDelegate supplies the stored tenant id, the request and response media types and the
 * request object to the protected builder, which adds them as headers and body on a POST. The
 * builder takes the body as Object, so the request type is enforced only by the public method's
 * signature.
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
import com.vmware.vidm.launcher.delegate.SamlDelegateRequestMedia;
import com.vmware.vidm.launcher.delegate.SamlDelegateResponseMedia;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class SamlDelegationOperations {
    
    private static final Logger log = LoggerFactory.getLogger(SamlDelegationOperations.class);
    
    protected final URI uri;
    /**
     * Nullable; sent as the x-tenant-id header value of the delegation call, and returned by
     * getTenantId wrapped in an Optional.
     */
    protected final String tenantId;
    /**
     * Nullable; attached to the request through withAuthProvider, and set to null in the copy
     * returned by disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    /**
     * Nullable; carried into every copy and replaced only through withMetricsPublisher or a
     * constructor.
     */
    protected final MetricsPublisher metricsPublisher;
    
    public SamlDelegationOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null);
    }
    
    public SamlDelegationOperations(@Nonnull final URI uri, 
                                    @Nonnull final HttpClient client, 
                                    @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }
    
    public SamlDelegationOperations(@Nonnull final URI uri, 
                                    @Nonnull final HttpClient client, 
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable final EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }
    
    /**
     * Differs from the AuthProvider overload only by the third parameter's type, so a plain null
     * there is ambiguous and must be cast. The tenant id is forwarded into the master
     * constructor's fifth position.
     */
    public SamlDelegationOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }
    
    /**
     * Has the same shape as the EECacheClient overload, so a literal null fourth argument needs a
     * cast to choose between them.
     */
    public SamlDelegationOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }
    
    /**
     * This is the master constructor for this class.
     *
     * All other constructors delegate up to this constructor which actually 
     * stores the variables.
     *
     * @param uri The base URI for this service.
     * @param client The client to use.
     * @param authProvider The authentication method to use.
     * @param cacheClient The caching configuration.
     * @param tenantId The tenant to use.
     * @param metricsPublisher a MetricsPublisher
     */
    public SamlDelegationOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable final EECacheClient cacheClient,
                                    @Nullable final String tenantId,
                                    @Nullable final MetricsPublisher metricsPublisher) {
        // Stores the references as given without checking them; a null client fails only when
        // samlDelegateHttpRequest calls client.target.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }
    
    /**
     * Return a SamlDelegationOperations like this one but with a different base URL.
     */
    @Nonnull
    public SamlDelegationOperations forUri(@Nonnull final URI uri) {
        // Every other reference is shared with this instance, which itself stays unchanged.
        return new SamlDelegationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a SamlDelegationOperations like this one but with a different client.
     */
    @Nonnull
    public SamlDelegationOperations using(@Nonnull final HttpClient client) {
        return new SamlDelegationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a SamlDelegationOperations like this one but with no auth provider.
     */
    @Nonnull
    public SamlDelegationOperations disableAuth() {
        return new SamlDelegationOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a SamlDelegationOperations like this one but with a tenant id
     */
    @Nonnull 
    public SamlDelegationOperations forTenant(@Nonnull final String tenantId) {
        return new SamlDelegationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Returns a copy whose requests carry the given auth provider; all other settings are kept.
     */
    @Nonnull
    public SamlDelegationOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new SamlDelegationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    public SamlDelegationOperations withMetricsPublisher(final MetricsPublisher metricsPublisher) {
        return new SamlDelegationOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a SamlDelegationOperations like this one but with the EE cache client disabled.
     */
    @Nonnull
    public SamlDelegationOperations disableEECache() {
        return new SamlDelegationOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }
    
    /**
     * Return the tenant id, if one is set.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }
    
    /**
     * The call is built and sent right away, since the supplier is invoked on the spot. If
     * deserializing the response into SamlDelegateResponseMedia throws, the returned future
     * completes exceptionally.
     */
    public CompletableFuture<SamlDelegateResponseMedia> samlDelegate(@Nonnull SamlDelegateRequestMedia comVmwareVidmLauncherDelegateSamlDelegateRequestMedia) {
       final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.launch.delegate.saml.response+json";
       final Class<SamlDelegateResponseMedia> responseObjectClass = SamlDelegateResponseMedia.class;

       // The content type names the request media and the accept type names the response media,
       // both vendor JSON types. The tenant header comes from this instance's field rather than
       // from the caller.
       final Supplier<CompletableFuture<SamlDelegateResponseMedia>> httpCallSupplier = () -> samlDelegateHttpRequest(tenantId, "application/vnd.vmware.horizon.manager.launch.delegate.saml.request+json", acceptTypeMedia, comVmwareVidmLauncherDelegateSamlDelegateRequestMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
       
       return httpCallSupplier.get(); 

    }
    /**
     * Parameter order is tenantId, contentType, acceptType, body; samlDelegate passes the request
     * media type second and the response type third, so swapping them would send mismatched
     * headers. The body goes to withBody as is, and the path has no template variables.
     */
    protected Request samlDelegateHttpRequest(String tenantId, String contentType, String acceptType,  @Nonnull Object comVmwareVidmLauncherDelegateSamlDelegateRequestMedia) {
        return client.target(uri)
            .path("/launch/saml/delegate")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(comVmwareVidmLauncherDelegateSamlDelegateRequestMedia)
            .withContextForwardingEnabled(true);
    }
}
