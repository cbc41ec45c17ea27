/*
 * Sends an OIDC token exchange to the federation service as a POST of
 * OidcTokenExchangeRequestMedia to /federation/internal/oidc/tokenexchange and returns an
 * OidcTokenExchangeResponseMedia asynchronously. exchange fixes the vendor request and response
 * media types and passes them, with the tenant id and body, to the protected exchangeHttpRequest
 * builder. The built request is executed and its body deserialized within one supplier.
 * Builder-style methods like forUri or withAuthProvider leave the receiver untouched and return a
 * fresh instance differing in one setting.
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
import com.vmware.vidm.federation.internal.OidcTokenExchangeRequestMedia;
import com.vmware.vidm.federation.internal.OidcTokenExchangeResponseMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares the class to the gateway mesh as belonging to the federation service, version V3_0.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class OidcTokenExchangeOperations {
    private static final Logger log = LoggerFactory.getLogger(OidcTokenExchangeOperations.class);

    /**
     * Base URI that the token-exchange path is appended to.
     */
    protected final URI uri;
    /**
     * Sent as x-tenant-id on each exchange request; null unless a tenant was supplied.
     */
    protected final String tenantId;
    /**
     * Set on the request as it is; disableAuth creates a copy with it null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Kept through all copies except the one returned by disableEECache.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
	
	/**
	 * Forwarded to request building; every shorter constructor leaves it false via NO_RETRY.
	 */
	protected boolean retryEnabled = false;
	private static final boolean NO_RETRY = false;

    /**
     * All shorter constructors funnel into the seven-argument one, substituting null and retry off
     * for what they omit.
     */
    public OidcTokenExchangeOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public OidcTokenExchangeOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public OidcTokenExchangeOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Passing a plain null as the third argument is ambiguous with the AuthProvider overload, so
     * the caller needs a cast.
     */
    public OidcTokenExchangeOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String
				    tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public OidcTokenExchangeOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public OidcTokenExchangeOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                               @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Only constructor that stores fields; each copy method reaches it with the current values and
     * one change.
     */
    public OidcTokenExchangeOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
     * Returns an instance bound to another base URI with everything else copied.
     */
    @Nonnull
    public OidcTokenExchangeOperations forUri(@Nonnull final URI uri) {
        return new OidcTokenExchangeOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcTokenExchangeOperations using(@Nonnull final HttpClient client) {
        return new OidcTokenExchangeOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy that sends requests with a null auth provider.
     */
    @Nonnull
    public OidcTokenExchangeOperations disableAuth() {
        return new OidcTokenExchangeOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy whose requests carry a different tenant header.
     */
    @Nonnull
    public OidcTokenExchangeOperations forTenant(@Nonnull final String tenantId) {
        return new OidcTokenExchangeOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcTokenExchangeOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new OidcTokenExchangeOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public OidcTokenExchangeOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new OidcTokenExchangeOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with the chosen retry flag, leaving the current instance as it was.
     */
    public OidcTokenExchangeOperations withRetryEnabled(final boolean retryEnabled) {
        return new OidcTokenExchangeOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcTokenExchangeOperations disableEECache() {
        return new OidcTokenExchangeOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Empty when no tenant id is set.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Posts the body with the token-exchange request media type and accepts the response media
     * type; the future completes with the body deserialized as OidcTokenExchangeResponseMedia.
     */
    public CompletableFuture<OidcTokenExchangeResponseMedia> exchange(@Nonnull final OidcTokenExchangeRequestMedia requestMedia) {

        String acceptTypeMedia = "application/vnd.vmware.vidm.federation.oidctokenexchange.response+json";
        Class<OidcTokenExchangeResponseMedia> responseObjectClass = OidcTokenExchangeResponseMedia.class;
        // The supplier runs build, execute and deserialize in one chain, starting the call when
        // get is invoked on the return line.
        Supplier<CompletableFuture<OidcTokenExchangeResponseMedia>> httpCallSupplier = () -> exchangeHttpRequest(tenantId,"application/vnd.vmware.vidm.federation.oidctokenexchange.request+json",acceptTypeMedia,requestMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
	    
            return httpCallSupplier.get();
    }

    /**
     * Tenant and media types arrive as arguments, letting an override or other caller change them;
     * exchange always uses the instance tenant and the token-exchange types.
     */
    protected Request exchangeHttpRequest(String tenantId,String contentType,String acceptType,@Nonnull final Object requestMedia) {

        // Context forwarding is enabled and the request is a POST with requestMedia as body,
        // alongside the tenant, accept, content-type and auth settings.
        Request request =  client.target(uri).path("/federation/internal/oidc/tokenexchange")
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
