/*
 * Builds and sends the federation logout HTTP calls: a DELETE to the API logout path, and a GET or
 * POST to the browser logout path that carries a dest query parameter. Each public method wraps
 * its protected builder in a Supplier and calls it at once. That call executes the request and
 * deserializes the reply as a Response. The builders share the uri, client and authProvider
 * fields, send the tenant as x-tenant-id, turn on context forwarding and add retry only when a
 * method-name check and retryEnabled both pass. Settings change only through forUri, using and the
 * with and disable methods, each of which returns a new instance and leaves the receiver
 * untouched.
 */
package com.vmware.vidm.federation;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles logout requests.
 */
@com.vmware.vidm.common.gateway.mesh.Gateway(
        service = "federation",
        version = com.vmware.vidm.common.gateway.mesh.Version.V3_0
)
public class LogoutOperations {

    private static final Logger log = LoggerFactory.getLogger(LogoutOperations.class);
    /**
     * Default for retryEnabled, passed by every constructor except the seven-argument one.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    /**
     * Sent as x-tenant-id by every public operation; may be null.
     */
    protected final String tenantId;
    /**
     * Passed to each request through withAuthProvider; null after disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Read by each builder's retry gate; only constructors assign it in this class.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Minimal form: no auth provider, cache client, tenant or metrics publisher, and retry off.
     */
    public LogoutOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public LogoutOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public LogoutOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    public LogoutOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public LogoutOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public LogoutOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Canonical constructor that all other constructors and copy methods end in; references are
     * stored without null checks, so a null client fails only when a builder calls client.target.
     */
    public LogoutOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Returns a copy aimed at another base URI with every other setting kept.
     */
    @Nonnull
    public LogoutOperations forUri(@Nonnull final URI uri) {
        return new LogoutOperations(
                uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    @Nonnull
    public LogoutOperations using(@Nonnull final HttpClient client) {
        return new LogoutOperations(
                this.uri,
                client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy whose requests receive a null auth provider.
     */
    @Nonnull
    public LogoutOperations disableAuth() {
        return new LogoutOperations(
                this.uri,
                this.client,
                null,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    @Nonnull
    public LogoutOperations forTenant(@Nonnull final String tenantId) {
        return new LogoutOperations(
                this.uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    @Nonnull
    public LogoutOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new LogoutOperations(
                this.uri,
                this.client,
                authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    public LogoutOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new LogoutOperations(
                this.uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Copy with the retry flag replaced; it only matters where a builder's method-name check
     * passes.
     */
    public LogoutOperations withRetryEnabled(final boolean retryEnabled) {
        return new LogoutOperations(
                this.uri,
                this.client,
                this.authProvider,
                this.cacheClient,
                this.tenantId,
                this.metricsPublisher,
                retryEnabled
        );
    }

    /**
     * Copy with a null cache client and all other settings kept.
     */
    @Nonnull
    public LogoutOperations disableEECache() {
        return new LogoutOperations(
                this.uri,
                this.client,
                this.authProvider,
                null,
                this.tenantId,
                this.metricsPublisher,
                this.retryEnabled
        );
    }

    /**
     * Wraps the possibly null tenant in an Optional.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Sends a DELETE with no query or body; the only per-call input is the tenant header taken
     * from the field.
     */
    public java.util.concurrent.CompletableFuture<Response> logoutApi() {
		Class<Response> responseObjectClass = Response.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
			return logoutApiHttpRequest(this.tenantId).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	/**
	 * Takes the tenant as an argument; the public method passes this.tenantId.
	 */
	protected Request logoutApiHttpRequest(String tenantId) {
		Request request = this.client.target(this.uri).path("/federation/api/logout")
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.DELETE);

        request = request.withContextForwardingEnabled(true);

        // The literal here is "DELETE"; retry is added only if it equals HttpMethod.GET.name() and
        // retryEnabled is true.
        if ("DELETE".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}

    /**
     * Browser logout by GET; dest is the only argument and ends up in the query string.
     */
    public java.util.concurrent.CompletableFuture<Response> logoutGet(final String dest) {
		Class<Response> responseObjectClass = Response.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
			return logoutGetHttpRequest(this.tenantId,dest).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	protected Request logoutGetHttpRequest(String tenantId,final String dest) {
		// dest is converted by asStrings with an empty-string second argument before being added
		// as a query parameter.
		Request request = this.client.target(this.uri).path("/federation/auth/logout")
		.queryParam("dest",CodegenOperationsSupport.asStrings(dest,""))
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.GET);

        request = request.withContextForwardingEnabled(true);

        // Retry follows the shared gate: the literal "GET" must equal HttpMethod.GET.name() and
        // retryEnabled must be true.
        if ("GET".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}

    /**
     * Same path and dest parameter as logoutGet but sent by POST.
     */
    public java.util.concurrent.CompletableFuture<Response> logoutPost(final String dest) {
		Class<Response> responseObjectClass = Response.class;
		java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
			return logoutPostHttpRequest(this.tenantId,dest).execute()
			.thenApply(response -> response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}


	protected Request logoutPostHttpRequest(String tenantId,final String dest) {
		// Even as a POST, dest goes in the query string, and no content type or body is set.
		Request request = this.client.target(this.uri).path("/federation/auth/logout")
		.queryParam("dest",CodegenOperationsSupport.asStrings(dest,""))
		.request()
            .withHeader("x-tenant-id", tenantId)
			.withAuthProvider(this.authProvider)
			.withHttpMethod(HttpMethod.POST);

        request = request.withContextForwardingEnabled(true);

        // Same literal-versus-GET retry gate as the other builders, here with the literal "POST".
        if ("POST".equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }

		return request;
	}


}
