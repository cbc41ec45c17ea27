/*
 * Sends a password-grant login to the federation service as a POST of
 * OidcPasswordGrantRequestMedia to /federation/internal/oidc/auth and returns an
 * OidcPasswordGrantResponseMedia asynchronously. login picks the vendor request and response media
 * types and hands them, with the tenant id and body, to the protected loginHttpRequest, which
 * assembles headers, auth and method. The reply is executed and deserialized inside one supplier.
 * Configuration methods such as forTenant or disableAuth never alter the receiver; each returns a
 * new instance with one setting replaced.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.federation.internal.OidcPasswordGrantRequestMedia;
import com.vmware.vidm.federation.internal.OidcPasswordGrantResponseMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the class with the gateway mesh as part of the federation service at API version V3_0.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class OidcPasswordGrantOperations {
    private static final Logger log = LoggerFactory.getLogger(OidcPasswordGrantOperations.class);

    /**
     * Base URI to which the login path is appended.
     */
    protected final URI uri;
    /**
     * Becomes the x-tenant-id header of the request; null when no tenant-taking constructor or
     * forTenant was used.
     */
    protected final String tenantId;
    /**
     * Attached to the request as given; disableAuth yields a copy where it is null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Copied forward by every builder method except disableEECache, which sets it to null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
	
	/**
	 * Passed into the request-building step; shorter constructors always set it to NO_RETRY.
	 */
	protected boolean retryEnabled = false;
	private static final boolean NO_RETRY = false;

    /**
     * Shorter constructors all delegate to the seven-argument one with nulls for the missing
     * settings and retry off.
     */
    public OidcPasswordGrantOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public OidcPasswordGrantOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public OidcPasswordGrantOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A bare null third argument matches both this and the AuthProvider overload and will not
     * compile without a cast.
     */
    public OidcPasswordGrantOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String
				    tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public OidcPasswordGrantOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public OidcPasswordGrantOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                               @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Sole place where fields are assigned; every copy method calls it with the current values
     * plus one replacement.
     */
    public OidcPasswordGrantOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
     * New instance pointed at another base URI, all other settings unchanged.
     */
    @Nonnull
    public OidcPasswordGrantOperations forUri(@Nonnull final URI uri) {
        return new OidcPasswordGrantOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcPasswordGrantOperations using(@Nonnull final HttpClient client) {
        return new OidcPasswordGrantOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy whose login requests get a null auth provider.
     */
    @Nonnull
    public OidcPasswordGrantOperations disableAuth() {
        return new OidcPasswordGrantOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy that targets another tenant through the x-tenant-id header.
     */
    @Nonnull
    public OidcPasswordGrantOperations forTenant(@Nonnull final String tenantId) {
        return new OidcPasswordGrantOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcPasswordGrantOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new OidcPasswordGrantOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public OidcPasswordGrantOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new OidcPasswordGrantOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with the given retry flag; the receiver is not modified.
     */
    public OidcPasswordGrantOperations withRetryEnabled(final boolean retryEnabled) {
        return new OidcPasswordGrantOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcPasswordGrantOperations disableEECache() {
        return new OidcPasswordGrantOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Empty when the tenant id is null.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Sends the body with the password-grant request media type and asks for the response media
     * type; the future completes with the body deserialized as OidcPasswordGrantResponseMedia.
     */
    public CompletableFuture<OidcPasswordGrantResponseMedia> login(@Nonnull final OidcPasswordGrantRequestMedia requestMedia) {

        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.oidcpasswordgrant.response+json";
        Class<OidcPasswordGrantResponseMedia> responseObjectClass = OidcPasswordGrantResponseMedia.class;
        // Building, executing and deserializing are bundled in a supplier and run as soon as get
        // is called below.
        Supplier<CompletableFuture<OidcPasswordGrantResponseMedia>> httpCallSupplier = () -> loginHttpRequest(tenantId,"application/vnd.vmware.vidm.federation.oidcpasswordgrant.request+json",acceptTypeMedia,requestMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
	    
            return httpCallSupplier.get();
    }

    /**
     * Takes the tenant and both media types as arguments so an override or other caller can vary
     * them; login always supplies the instance tenant and the password-grant types.
     */
    protected Request loginHttpRequest(String tenantId,String contentType,String acceptType,@Nonnull final Object requestMedia) {

        // Context forwarding is turned on and the request is a POST carrying requestMedia as its
        // body.
        Request request =  client.target(uri).path("/federation/internal/oidc/auth")
                .request()
                
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(requestMedia)
                .withContextForwardingEnabled(true);
					
		if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
				request = request.enableRetry();
        }
        return request;
					
    }

}
