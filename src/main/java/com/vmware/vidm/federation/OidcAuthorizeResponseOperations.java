/*
 * Sends an OAuth2 authorization response to the federation service and returns the deserialized
 * Response asynchronously. The state, code, error and error description become query parameters of
 * a GET to /federation/auth/response/oauth2. authorizeResponse builds the request through the
 * protected authorizeResponseHttpRequest, passing the instance's tenant id, then executes it and
 * maps the reply. The builder-style methods never change the receiver: each returns a new instance
 * that differs in one setting, so a configured instance can be specialised per call without
 * affecting other holders.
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

/**
 * Tags the class for the gateway mesh with the federation service and API version V3_0.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class OidcAuthorizeResponseOperations {
    private static final Logger log = LoggerFactory.getLogger(OidcAuthorizeResponseOperations.class);

    /**
     * Base URI that the operation path is appended to when each request is built.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request; it stays null when a constructor without a
     * tenant is used.
     */
    protected final String tenantId;
    /**
     * Handed to each request unchanged; disableAuth produces a copy where it is null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried into every copy made by the builder methods except disableEECache, which replaces it
     * with null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
	
	/**
	 * Controls whether the built request gets enableRetry; every shorter constructor passes
	 * NO_RETRY, so it is off unless the full constructor or withRetryEnabled sets it.
	 */
	protected boolean retryEnabled = false;
	private static final boolean NO_RETRY = false;

    /**
     * Each shorter constructor delegates to the seven-argument one, filling every omitted setting
     * with null and retry off.
     */
    public OidcAuthorizeResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public OidcAuthorizeResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public OidcAuthorizeResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Calling with a bare null third argument is ambiguous between this and the AuthProvider
     * overload, so such a caller must cast the null to String or AuthProvider.
     */
    public OidcAuthorizeResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String
																					   tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public OidcAuthorizeResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public OidcAuthorizeResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                               @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * The only constructor that assigns fields; all other constructors and all copy methods route
     * through it.
     */
    public OidcAuthorizeResponseOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
     * Returns a copy aimed at another base URI, keeping client, auth, cache, tenant, metrics and
     * retry settings.
     */
    @Nonnull
    public OidcAuthorizeResponseOperations forUri(@Nonnull final URI uri) {
        return new OidcAuthorizeResponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcAuthorizeResponseOperations using(@Nonnull final HttpClient client) {
        return new OidcAuthorizeResponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy whose requests are given a null auth provider.
     */
    @Nonnull
    public OidcAuthorizeResponseOperations disableAuth() {
        return new OidcAuthorizeResponseOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy that sends a different x-tenant-id header.
     */
    @Nonnull
    public OidcAuthorizeResponseOperations forTenant(@Nonnull final String tenantId) {
        return new OidcAuthorizeResponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcAuthorizeResponseOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new OidcAuthorizeResponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public OidcAuthorizeResponseOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new OidcAuthorizeResponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Copy with retry switched on or off; the receiver keeps its own flag.
     */
    public OidcAuthorizeResponseOperations withRetryEnabled(final boolean retryEnabled) {
        return new OidcAuthorizeResponseOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public OidcAuthorizeResponseOperations disableEECache() {
        return new OidcAuthorizeResponseOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Empty when no tenant was configured.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * All four arguments are forwarded as query values; the request goes out at once, and the
     * returned future completes with the body deserialized as Response.
     */
    public CompletableFuture<Response> authorizeResponse(final String state,final String code,final String error,final String
														     errorDescription) {

        Class<Response> responseObjectClass = Response.class;
        // The supplier bundles build, execute and deserialize, so the HTTP call starts only when
        // get is invoked on the next statement.
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> authorizeResponseHttpRequest(tenantId,state,code,error,errorDescription).execute().thenApply(response -> response.deserialize(responseObjectClass));
	    
            return httpCallSupplier.get();
    }

    /**
     * The tenant id is a parameter rather than a field read, so an overriding caller can build the
     * request for another tenant.
     */
    protected Request authorizeResponseHttpRequest(String tenantId,final String state,final String code,final String error,final
						       String errorDescription) {

        // Each query value is passed through CodegenOperationsSupport.asStrings with an
        // empty-string second argument; the tenant header, auth provider and context forwarding
        // are set on every request.
        Request request =  client.target(uri).path("/federation/auth/response/oauth2")
                .queryParam("state", CodegenOperationsSupport.asStrings(state, ""))
				.queryParam("code", CodegenOperationsSupport.asStrings(code, ""))
				.queryParam("error", CodegenOperationsSupport.asStrings(error, ""))
				.queryParam("error_description", CodegenOperationsSupport.asStrings(errorDescription, ""))
                .request()
                
                .withHeader("x-tenant-id", tenantId)
                
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
					
		// HttpMethod.GET.name() returns "GET", so the first test is always true and retry is added
		// exactly when retryEnabled is set.
		if (HttpMethod.GET.name().equals("GET") && retryEnabled) {
				request = request.enableRetry();
        }
        return request;
					
    }

}
