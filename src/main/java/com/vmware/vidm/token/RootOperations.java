/*
 * Fetches the token service's root document. getServiceRoot has getServiceRootHttpRequest build a
 * GET on /token under the configured base URI, sends it, and yields the reply deserialized as
 * RootMedia. Settings are set per instance, and the forX, withX, using and disableX methods return
 * modified copies rather than altering this one. The stored tenant goes out as the x-tenant-id
 * header, and the retry flag decides whether the request gets retry enabled.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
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

@Gateway(service="token", version=Version.V3_0)
public class RootOperations {
	private static final Logger log = LoggerFactory.getLogger(RootOperations.class);

	/**
	 * Used by every shorter constructor, so retry starts off unless withRetryEnabled or the full
	 * constructor turns it on.
	 */
	private static final boolean NO_RETRY = false;

	protected final URI uri;

	protected final String tenantId;

	protected final AuthProvider authProvider;

	protected final HttpClient client;

	protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;

    protected boolean retryEnabled = false;


	/**
	 * Each shorter constructor delegates to the seven-argument one, with null for the components
	 * it lacks and NO_RETRY for retry.
	 */
	public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
		this(uri, client, null, null, null, null, NO_RETRY);
	}

	public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider) {
		this(uri, client, authProvider, null, null, null, NO_RETRY);
	}

	public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
	}

	public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final String tenantId) {
		this(uri, client, null, null, tenantId, null, NO_RETRY);
	}

	public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
		this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
	}

	public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
			@Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
		this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
	}

	/**
	 * The only constructor that assigns fields; every other constructor and copy method passes
	 * through here.
	 */
	public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
	 * Returns a copy of this RootOperations instance with an overridden URI.
	 */
	@Nonnull
	public RootOperations forUri(@Nonnull final URI uri) {
		// Copies all current settings with only the URI replaced; each copy method below swaps a
		// single argument in the same way.
		return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RootOperations instance with an overridden HTTP transport.
	 */
	@Nonnull
	public RootOperations using(@Nonnull final HttpClient client) {
		return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RootOperations instance that will disable authentication
	 * for invocations to the REST APIs. This should only be used to invoke unprotected APIs.
	 */
	@Nonnull
	public RootOperations disableAuth() {
		// The copy sends requests with a null auth provider.
		return new RootOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RootOperations instance that will target a different tenantId.
	 * This allows to invoke REST APIs for a different tenant for a given tenantId.
	 *
	 * @param tenantId to target.
	 */
	@Nonnull
	public RootOperations forTenant(@Nonnull final String tenantId) {
		return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RootOperations instance that will use the given AuthProvider.
	 *
	 * @param authProvider to use.
	 */
	@Nonnull
	public RootOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
		return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	public RootOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
    return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

	public RootOperations withRetryEnabled(final boolean retryEnabled) {
    return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Returns a copy of this RootOperations instance that will not use EE Cache.
   */
  @Nonnull
  public RootOperations disableEECache() {
    // Only the cache client becomes null; everything else carries over.
    return new RootOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
  }

  public Optional<String> getTenantId(){
    // Empty when no tenant, or a null tenant, was given.
    return Optional.ofNullable(tenantId);
  }

	/**
	 * Obtain service root document for token
	 */
	public CompletableFuture<RootMedia> getServiceRoot() {
		// The Accept header asks for the root media type, and the body is deserialized into
		// RootMedia below.
		final String acceptTypeMedia = "application/vnd.vmware.vidm.token.root+json";
		final Class<RootMedia> responseObjectClass = RootMedia.class;

		// Invoked immediately on return, so each call builds and sends a fresh request from the
		// current fields.
		final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> {

			final Request request = getServiceRootHttpRequest(tenantId, acceptTypeMedia);

			// If execute's future fails, thenApply passes the failure on without deserializing.
			return request.execute()
				.thenApply(response -> (RootMedia)response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}

	/**
	 * Builds but does not send the request. The tenantId parameter shadows the field, and
	 * getServiceRoot passes the field.
	 */
	protected Request getServiceRootHttpRequest(
		String tenantId,
		final String acceptType) {
		Request request = client.target(uri)
			.path("/token")
			.request()
			.withHeader("x-tenant-id", tenantId)
			.withAccept(acceptType)
			.withAuthProvider(authProvider)
			.withHttpMethod(HttpMethod.GET)
			.withContextForwardingEnabled(true);

			// The string test holds because an enum's name() returns its constant name, so retry
			// depends only on retryEnabled. A copy made with withRetryEnabled(true) gets
			// enableRetry, while one built with NO_RETRY does not. Assigning the result keeps
			// whatever Request enableRetry returns.
			if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
        request = request.enableRetry();
      }

		return request;
	}
}
