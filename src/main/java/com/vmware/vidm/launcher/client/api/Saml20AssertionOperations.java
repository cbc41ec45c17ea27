/*
 * Sends one GET call to the launcher service that fetches a plain-text SAML assertion for a
 * resource UUID and returns it asynchronously as a String. Instances are immutable. The
 * six-argument constructor fills every final field, the shorter constructors delegate to it with
 * nulls, and each copy method (forUri, using, disableAuth and the rest) returns a new instance
 * with one setting replaced. generateAssertionForOAuth2Client passes the stored tenant id, the
 * text/plain accept type and the UUID to the protected request builder, then executes the request
 * and deserializes the body. Configure through the copy methods first, then call the operation on
 * the instance they return.
 */
package com.vmware.vidm.launcher.client.api;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class Saml20AssertionOperations {
    
    private static final Logger log = LoggerFactory.getLogger(Saml20AssertionOperations.class);
    
    protected final URI uri;
    /**
     * Nullable; the public operation passes it as the x-tenant-id header value, and getTenantId
     * exposes it wrapped in an Optional.
     */
    protected final String tenantId;
    /**
     * Nullable; handed to withAuthProvider on every request built here, and disableAuth produces a
     * copy where it is null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Nullable; copied into every derived instance, and disableEECache produces a copy where it is
     * null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    
    public Saml20AssertionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null);
    }
    
    public Saml20AssertionOperations(@Nonnull final URI uri, 
                                     @Nonnull final HttpClient client, 
                                     @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }
    
    public Saml20AssertionOperations(@Nonnull final URI uri, 
                                     @Nonnull final HttpClient client, 
                                     @Nullable final AuthProvider authProvider,
                                     @Nullable final EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }
    
    /**
     * This overload and the AuthProvider one differ only in the third parameter type, so a bare
     * null third argument is ambiguous and needs a cast to compile. The tenant id lands in the
     * fifth slot of the master constructor, after the cache client.
     */
    public Saml20AssertionOperations(@Nonnull final URI uri,
                                     @Nonnull final HttpClient client,
                                     @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }
    
    /**
     * This overload has the same parameter count as the EECacheClient overload above, so a literal
     * null fourth argument likewise needs a cast to pick one.
     */
    public Saml20AssertionOperations(@Nonnull final URI uri,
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
    public Saml20AssertionOperations(@Nonnull final URI uri,
                                     @Nonnull final HttpClient client,
                                     @Nullable final AuthProvider authProvider,
                                     @Nullable final EECacheClient cacheClient,
                                     @Nullable final String tenantId,
                                     @Nullable final MetricsPublisher metricsPublisher) {
        // No null checks are made, so a null client fails with a NullPointerException only once a
        // request is built.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }
    
    /**
     * Return a Saml20AssertionOperations like this one but with a different base URL.
     */
    @Nonnull
    public Saml20AssertionOperations forUri(@Nonnull final URI uri) {
        // The copy shares the same client, auth provider, cache client and metrics publisher
        // references, and this instance is left unchanged.
        return new Saml20AssertionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a Saml20AssertionOperations like this one but with a different client.
     */
    @Nonnull
    public Saml20AssertionOperations using(@Nonnull final HttpClient client) {
        return new Saml20AssertionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a Saml20AssertionOperations like this one but with no auth provider.
     */
    @Nonnull
    public Saml20AssertionOperations disableAuth() {
        return new Saml20AssertionOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a Saml20AssertionOperations like this one but with a tenant id
     */
    @Nonnull 
    public Saml20AssertionOperations forTenant(@Nonnull final String tenantId) {
        return new Saml20AssertionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Returns a copy with the given auth provider in place of the current one; every other setting
     * carries over.
     */
    @Nonnull
    public Saml20AssertionOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new Saml20AssertionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Parameter and result are unannotated, so passing null gives a copy with no metrics
     * publisher, the same state the shorter constructors create.
     */
    public Saml20AssertionOperations withMetricsPublisher(final MetricsPublisher metricsPublisher) {
        return new Saml20AssertionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a Saml20AssertionOperations like this one but with the EE cache client disabled.
     */
    @Nonnull
    public Saml20AssertionOperations disableEECache() {
        return new Saml20AssertionOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }
    
    /**
     * Return the tenant id, if one is set.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }
    
    /**
     * The request is built and executed during this call, because the supplier is invoked
     * immediately. An exception thrown while deserializing the response completes the returned
     * future exceptionally instead of being thrown here.
     */
    public CompletableFuture<String> generateAssertionForOAuth2Client(@Nonnull UUID resourceUuid) {
       final String acceptTypeMedia = "text/plain";
       final Class<String> responseObjectClass = String.class;

       // The lambda reads the tenantId field, so the header always carries the tenant fixed on
       // this instance; use forTenant to target another one.
       final Supplier<CompletableFuture<String>> httpCallSupplier = () -> generateAssertionForOAuth2ClientHttpRequest(tenantId, acceptTypeMedia, resourceUuid).execute().thenApply(response -> response.deserialize(responseObjectClass));
       
       return httpCallSupplier.get(); 

    }
    /**
     * The tenant id and accept type arrive as parameters, while uri, client and authProvider come
     * from this instance. CodegenOperationsSupport.asString turns the UUID into text, which
     * replaces the {resourceUuid} placeholder in the path.
     */
    protected Request generateAssertionForOAuth2ClientHttpRequest(String tenantId, String acceptType,  @Nonnull UUID resourceUuid) {
        return client.target(uri)
            .path("/launch/app/saml/assertion/{resourceUuid}")
            .resolveTemplate("resourceUuid", CodegenOperationsSupport.asString(resourceUuid))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }
}
