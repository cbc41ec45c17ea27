package com.vmware.vidm.token;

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

/**
 * Client for the token service's one-time-token endpoint. Configuration is fixed at construction.
 * The for, with, using and disable methods build a new instance and never change this one, so a
 * shared instance can be narrowed for a single call, as in
 * forTenant(id).getOneTimeTokenDeprecated(...).
 */
@Gateway(service="token", version=Version.V3_0)
public class OtaOperations {
	private static final Logger log = LoggerFactory.getLogger(OtaOperations.class);

	private static final boolean NO_RETRY = false;

	protected final URI uri;

	protected final String tenantId;

	protected final AuthProvider authProvider;

	protected final HttpClient client;

	protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;

    protected boolean retryEnabled = false;


	/**
	 * Shortest form: no auth provider, cache, tenant header or metrics publisher, and retry off.
	 */
	public OtaOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
		this(uri, client, null, null, null, null, NO_RETRY);
	}

	public OtaOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider) {
		this(uri, client, authProvider, null, null, null, NO_RETRY);
	}

	public OtaOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
	}

	public OtaOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final String tenantId) {
		this(uri, client, null, null, tenantId, null, NO_RETRY);
	}

	public OtaOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
		this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
	}

	public OtaOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
			@Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
		this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
	}

	/**
	 * Every other constructor and copy method delegates here. A new field must be added here and
	 * passed through each copy method, or copies will quietly drop it.
	 */
	public OtaOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
	 * Returns a copy of this OtaOperations instance with an overridden URI.
	 */
	@Nonnull
	public OtaOperations forUri(@Nonnull final URI uri) {
		return new OtaOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this OtaOperations instance with an overridden HTTP transport.
	 */
	@Nonnull
	public OtaOperations using(@Nonnull final HttpClient client) {
		return new OtaOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this OtaOperations instance that will disable authentication
	 * for invocations to the REST APIs. This should only be used to invoke unprotected APIs.
	 */
	@Nonnull
	public OtaOperations disableAuth() {
		// Only the auth provider is cleared; tenant, cache, metrics and retry settings carry over.
		return new OtaOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this OtaOperations instance that will target a different tenantId.
	 * This allows to invoke REST APIs for a different tenant for a given tenantId.
	 *
	 * @param tenantId to target.
	 */
	@Nonnull
	public OtaOperations forTenant(@Nonnull final String tenantId) {
		return new OtaOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this OtaOperations instance that will use the given AuthProvider.
	 *
	 * @param authProvider to use.
	 */
	@Nonnull
	public OtaOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
		return new OtaOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	public OtaOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
    return new OtaOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

	public OtaOperations withRetryEnabled(final boolean retryEnabled) {
    return new OtaOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Returns a copy of this OtaOperations instance that will not use EE Cache.
   */
  @Nonnull
  public OtaOperations disableEECache() {
    return new OtaOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * tenantId is null when no constructor was given one, so it is wrapped rather than returned
   * directly.
   */
  public Optional<String> getTenantId(){
    return Optional.ofNullable(tenantId);
  }

	/**
	 * Requests a one time token for the given resource and ttl, returned as plain text.
	 */
	public CompletableFuture<String> getOneTimeTokenDeprecated(
		@Nonnull final String resource,
		final Integer ttl) {
		// The token is requested as plain text and deserialized as a raw String, so it reaches the
		// caller unparsed.
		final String acceptTypeMedia = "text/plain";
		final Class<String> responseObjectClass = String.class;

		// The request is built inside the supplier, which is invoked right away. An exception
		// thrown while building it escapes from get() to the caller directly, not through the
		// returned future.
		final Supplier<CompletableFuture<String>> httpCallSupplier = () -> {

			final Request request = getOneTimeTokenDeprecatedHttpRequest(tenantId, acceptTypeMedia, resource, ttl);

			return request.execute()
				.thenApply(response -> (String)response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}

	/**
	 * Builds the request but does not send it. The tenant is a parameter here, not read from the
	 * field.
	 */
	protected Request getOneTimeTokenDeprecatedHttpRequest(
		String tenantId,
		final String acceptType,
		@Nonnull final String resource,
		final Integer ttl) {
		Request request = client.target(uri)
			.path("/token/ota")
			.queryParam("resource", CodegenOperationsSupport.asStrings(resource, ""))
			.queryParam("ttl", CodegenOperationsSupport.asStrings(ttl, ""))
			.request()
			.withHeader("x-tenant-id", tenantId)
			.withAccept(acceptType)
			.withAuthProvider(authProvider)
			.withHttpMethod(HttpMethod.GET)
			.withContextForwardingEnabled(true);

			// For this GET request the method check is always true, so retry depends only on
			// retryEnabled. That flag is off unless the seven-argument constructor or
			// withRetryEnabled(true) set it.
			if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
        request = request.enableRetry();
      }

		return request;
	}
}
