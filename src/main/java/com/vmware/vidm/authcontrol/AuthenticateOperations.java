/*
 * Wraps the authcontrol internal-authenticate endpoint: it builds a POST to
 * /authcontrol/internal/authenticate against the configured base URI, sends it through the given
 * HttpClient and turns the reply into a response object asynchronously. All settings sit in five
 * final fields assigned only by the full constructor. The shorter constructors pass null for
 * whatever they omit. The forUri, using, disableAuth, forTenant, withAuthProvider and
 * disableEECache methods each return a new instance that replaces one field and copies the rest,
 * so an instance never changes after construction.
 */
package com.vmware.vidm.authcontrol;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.eecache.EECacheClient;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "authcontrol", version = Version.V2_0)
public class AuthenticateOperations {
	private static final Logger log = LoggerFactory.getLogger(AuthenticateOperations.class);

	/**
	 * Base address that client.target resolves the request path against.
	 */
	protected final URI uri;
	/**
	 * Sent as the x-tenant-id header on each request; it stays null when a constructor without a
	 * tenant argument is used.
	 */
	protected final String tenantId;
	/**
	 * Handed to the request builder on every call; disableAuth yields a copy where this is null.
	 */
	protected final AuthProvider authProvider;
	protected final HttpClient client;
	/**
	 * Only stored here and carried into derived copies; disableEECache yields a copy where it is
	 * null.
	 */
	protected final EECacheClient cacheClient;

	public AuthenticateOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
		this(uri, client, null, null, null);
	}

	public AuthenticateOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
		this(uri, client, authProvider, null, null);
	}

	public AuthenticateOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null);
	}

	public AuthenticateOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
		this(uri, client, null, null, tenantId);
	}

	public AuthenticateOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable String tenantId) {
		this(uri, client, authProvider, null, tenantId);
	}

	/**
	 * Every other constructor delegates here, so a new field must be added here and in each copy
	 * method below.
	 */
	public AuthenticateOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient, @Nullable String tenantId) {
		this.uri = uri;
		this.client = client;
		this.authProvider = authProvider;
		this.cacheClient = cacheClient;
		this.tenantId = tenantId;
	}

	/**
	 * Keeps the tenant, auth provider and cache client, so only the target host changes.
	 */
	@Nonnull
	public AuthenticateOperations forUri(@Nonnull URI uri) {
		return new AuthenticateOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public AuthenticateOperations using(@Nonnull HttpClient client) {
		return new AuthenticateOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId);
	}

	/**
	 * Later requests from the returned copy pass null to withAuthProvider.
	 */
	@Nonnull
	public AuthenticateOperations disableAuth() {
		return new AuthenticateOperations(this.uri, this.client, null, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public AuthenticateOperations forTenant(@Nonnull String tenantId) {
		return new AuthenticateOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId);
	}

	@Nonnull
	public AuthenticateOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
		return new AuthenticateOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public AuthenticateOperations disableEECache() {
		return new AuthenticateOperations(this.uri, this.client, this.authProvider, null, this.tenantId);
	}
	
	/**
	 * Wraps the nullable field so callers check for absence rather than null.
	 */
	public Optional<String> getTenantId() {
		return Optional.ofNullable(tenantId);
	}

	/**
	 * Posts request as the body and completes with the deserialized response; an exception from
	 * execute or from deserialize completes the returned future exceptionally through thenApply.
	 */
	public CompletableFuture<InternalAuthenticationResponseMedia> internalLogin(
			@Nonnull final InternalAuthenticationRequestMedia request) {
		final String acceptType = "application/vnd.vmware.vidm.authcontrol.auth.response+json";
		final Class<InternalAuthenticationResponseMedia> responseObjectClass = InternalAuthenticationResponseMedia.class;
		// The supplier reads the tenantId field when it runs, which here is immediately, so the
		// header reflects this instance's tenant.
		final Supplier<CompletableFuture<InternalAuthenticationResponseMedia>> httpCallSupplier = () -> {
			return this
					.internalLoginHttpRequest(tenantId, "application/vnd.vmware.vidm.authcontrol.auth.request+json",
							acceptType, request)
					.execute().thenApply((
							Response response) -> (InternalAuthenticationResponseMedia) response.deserialize(responseObjectClass));
		};
			// Calling get right away means the request is built and execute is invoked during
			// internalLogin itself.
			return httpCallSupplier.get();
	}

	/**
	 * Tenant and media types arrive as parameters, while uri and authProvider come from the
	 * instance; a subclass can override this to change the request.
	 */
	protected Request internalLoginHttpRequest(final String tenantId, final String contentType, final String acceptType,
			@Nonnull final Object request) {
		// The content type labels the body as an auth request and the accept header asks for an
		// auth response, which must match the class deserialize is given.
		return this.client.target(uri)
				.path("/authcontrol/internal/authenticate").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST).withBody(request)
				.withContextForwardingEnabled(true);
	}
}
