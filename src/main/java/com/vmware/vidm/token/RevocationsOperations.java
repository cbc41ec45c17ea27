/*
 * Sends token revocation requests to the token service. Each revokeTokens overload takes one kind
 * of revocation media and picks the vendor content type that matches it. It then hands both to
 * revokeTokensHttpRequest, which builds a POST to /token/revocations under the configured base
 * URI. Settings (base URI, HTTP client, auth provider, cache client, tenant, metrics publisher,
 * retry flag) are set at construction, and the forX, withX, using and disableX methods return new
 * instances rather than altering this one. The stored tenant is sent as the x-tenant-id header on
 * every request.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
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

@Gateway(service="token", version=Version.V3_0)
public class RevocationsOperations {
	private static final Logger log = LoggerFactory.getLogger(RevocationsOperations.class);

	/**
	 * Passed by every shorter constructor, so instances built through them start with retry off
	 * until withRetryEnabled makes a copy with it on.
	 */
	private static final boolean NO_RETRY = false;

	protected final URI uri;

	protected final String tenantId;

	protected final AuthProvider authProvider;

	protected final HttpClient client;

	protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;

    /**
     * Unlike the other fields it is not final; the full constructor assigns it and the request
     * builder reads it.
     */
    protected boolean retryEnabled = false;


	/**
	 * Each shorter constructor delegates to the seven-argument one, passing null for each
	 * component it does not take and NO_RETRY for retry. For example, the (uri, client, tenantId)
	 * form yields no auth provider, cache client or metrics publisher.
	 */
	public RevocationsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
		this(uri, client, null, null, null, null, NO_RETRY);
	}

	public RevocationsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider) {
		this(uri, client, authProvider, null, null, null, NO_RETRY);
	}

	public RevocationsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
	}

	public RevocationsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final String tenantId) {
		this(uri, client, null, null, tenantId, null, NO_RETRY);
	}

	public RevocationsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
		this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
	}

	public RevocationsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
			@Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
			@Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
		this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
	}

	/**
	 * The only constructor that assigns fields, and every other constructor and copy method ends
	 * here. A new field must be added to this signature and to each call that forwards the current
	 * values.
	 */
	public RevocationsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
	 * Returns a copy of this RevocationsOperations instance with an overridden URI.
	 */
	@Nonnull
	public RevocationsOperations forUri(@Nonnull final URI uri) {
		// Copies every current setting except the URI. The copy methods below follow the same
		// pattern, each swapping one argument.
		return new RevocationsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RevocationsOperations instance with an overridden HTTP transport.
	 */
	@Nonnull
	public RevocationsOperations using(@Nonnull final HttpClient client) {
		return new RevocationsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RevocationsOperations instance that will disable authentication
	 * for invocations to the REST APIs. This should only be used to invoke unprotected APIs.
	 */
	@Nonnull
	public RevocationsOperations disableAuth() {
		// The copy holds a null auth provider, and that null is what withAuthProvider receives
		// when its requests are built.
		return new RevocationsOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RevocationsOperations instance that will target a different tenantId.
	 * This allows to invoke REST APIs for a different tenant for a given tenantId.
	 *
	 * @param tenantId to target.
	 */
	@Nonnull
	public RevocationsOperations forTenant(@Nonnull final String tenantId) {
		return new RevocationsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * Returns a copy of this RevocationsOperations instance that will use the given AuthProvider.
	 *
	 * @param authProvider to use.
	 */
	@Nonnull
	public RevocationsOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
		return new RevocationsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	public RevocationsOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
    return new RevocationsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

	public RevocationsOperations withRetryEnabled(final boolean retryEnabled) {
    return new RevocationsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Returns a copy of this RevocationsOperations instance that will not use EE Cache.
   */
  @Nonnull
  public RevocationsOperations disableEECache() {
    // Only the cache client becomes null; auth, tenant, metrics and the retry flag carry over.
    return new RevocationsOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
  }

  public Optional<String> getTenantId(){
    // Empty when the instance was built without a tenant or with a null one.
    return Optional.ofNullable(tenantId);
  }

	/**
	 * Revoke tokens of a given token
	 */
	public CompletableFuture<Response> revokeTokens(
		@Nonnull final TokenRevocationMedia revocationMedia) {
		final Class<Response> responseObjectClass = Response.class;

		// The supplier is called at once on return, so the request is built and sent during this
		// call, and each call builds a new Request from the current fields.
		final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {

			// Overloads are chosen at compile time from the argument's declared type, so a
			// TokenRevocationMedia argument always selects this token.revocation content type.
			// Body and content type are paired only here, because revokeTokensHttpRequest accepts
			// any Object.
			final Request request = revokeTokensHttpRequest(tenantId, "application/vnd.vmware.vidm.token.token.revocation+json", revocationMedia);

			// The future completes with the reply deserialized as Response. If execute's future
			// fails, thenApply passes that failure on without calling deserialize.
			return request.execute()
				.thenApply(response -> (Response)response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}

	/**
	 * Revoke all tokens of a given user
	 */
	public CompletableFuture<Response> revokeTokens(
		@Nonnull final UserRevocationMedia revocationMedia) {
		final Class<Response> responseObjectClass = Response.class;

		final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {

			// Same flow as the token overload; only the content type differs, marking the body as
			// a single-user revocation.
			final Request request = revokeTokensHttpRequest(tenantId, "application/vnd.vmware.vidm.token.user.revocation+json", revocationMedia);

			return request.execute()
				.thenApply(response -> (Response)response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}

	/**
	 * Revoke all tokens of a list of given users
	 */
	public CompletableFuture<Response> revokeTokens(
		@Nonnull final UsersRevocationMedia revocationMedia) {
		final Class<Response> responseObjectClass = Response.class;

		final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {

			// Content type for a revocation covering several users.
			final Request request = revokeTokensHttpRequest(tenantId, "application/vnd.vmware.vidm.token.users.revocation+json", revocationMedia);

			return request.execute()
				.thenApply(response -> (Response)response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}

	/**
	 * Revoke all tokens of a list of corresponding oauth2client.
	 */
	public CompletableFuture<Response> revokeTokens(
		@Nonnull final OAuthClientRevocationMedia revocationMedia) {
		final Class<Response> responseObjectClass = Response.class;

		final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {

			// Content type for revoking by OAuth client.
			final Request request = revokeTokensHttpRequest(tenantId, "application/vnd.vmware.vidm.token.oauthclient.revocation+json", revocationMedia);

			return request.execute()
				.thenApply(response -> (Response)response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}

	/**
	 * Revoke OTA tokens
	 */
	public CompletableFuture<Response> revokeTokens(
		@Nonnull final OneTimeTokenRevocationMedia revocationMedia) {
		final Class<Response> responseObjectClass = Response.class;

		final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {

			// Content type for revoking one-time tokens.
			final Request request = revokeTokensHttpRequest(tenantId, "application/vnd.vmware.vidm.token.onetime.revocation+json", revocationMedia);

			return request.execute()
				.thenApply(response -> (Response)response.deserialize(responseObjectClass));
		};

		return httpCallSupplier.get();
	}

	/**
	 * Builds the request without sending it: target URI plus /token/revocations, tenant header,
	 * the caller's content type, this instance's auth provider, the POST method and the media
	 * object as body, with context forwarding on. The tenantId parameter shadows the field, so
	 * callers decide which tenant goes in the header, and the overloads above pass the field.
	 */
	protected Request revokeTokensHttpRequest(
		String tenantId,
		final String contentType,
		@Nonnull final Object revocationMedia) {
		Request request = client.target(uri)
			.path("/token/revocations")
			.request()
			.withHeader("x-tenant-id", tenantId)
			.withContentType(contentType)
			.withAuthProvider(authProvider)
			.withHttpMethod(HttpMethod.POST)
			.withBody(revocationMedia)
			.withContextForwardingEnabled(true);

			if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
        request = request.enableRetry();
      }

		return request;
	}
}
