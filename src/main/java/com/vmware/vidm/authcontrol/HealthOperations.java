/*
 * Wraps the authcontrol health endpoint: getAllOk sends a GET to /authcontrol/health on the
 * configured base URI, asks for text/plain and converts the reply body to a Boolean
 * asynchronously. Base URI, HTTP client, auth provider, cache client and tenant id live in final
 * fields set by one constructor that all others delegate to. Each with-style method such as
 * forTenant or disableAuth returns a new instance with one field replaced, so instances can be
 * shared without one caller's change reaching another.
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
public class HealthOperations {
	private static final Logger log = LoggerFactory.getLogger(HealthOperations.class);

	/**
	 * Base address the health path is appended to.
	 */
	protected final URI uri;
	/**
	 * Becomes the x-tenant-id header; null unless a tenant-taking constructor or forTenant
	 * supplied it.
	 */
	protected final String tenantId;
	/**
	 * Passed to withAuthProvider on every request; null after disableAuth.
	 */
	protected final AuthProvider authProvider;
	protected final HttpClient client;
	/**
	 * Only held and copied between instances here.
	 */
	protected final EECacheClient cacheClient;

	public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
		this(uri, client, null, null, null);
	}

	public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
		this(uri, client, authProvider, null, null);
	}

	public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null);
	}

	public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
		this(uri, client, null, null, tenantId);
	}

	public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable String tenantId) {
		this(uri, client, authProvider, null, tenantId);
	}

	/**
	 * Single point where fields are assigned; the other five constructors fill the arguments they
	 * lack with null.
	 */
	public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient, @Nullable String tenantId) {
		this.uri = uri;
		this.client = client;
		this.authProvider = authProvider;
		this.cacheClient = cacheClient;
		this.tenantId = tenantId;
	}

	/**
	 * Returns a copy aimed at another host, keeping tenant, auth and cache settings.
	 */
	@Nonnull
	public HealthOperations forUri(@Nonnull URI uri) {
		return new HealthOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public HealthOperations using(@Nonnull HttpClient client) {
		return new HealthOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId);
	}

	/**
	 * Requests from the returned copy pass null to withAuthProvider.
	 */
	@Nonnull
	public HealthOperations disableAuth() {
		return new HealthOperations(this.uri, this.client, null, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public HealthOperations forTenant(@Nonnull String tenantId) {
		return new HealthOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId);
	}

	@Nonnull
	public HealthOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
		return new HealthOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public HealthOperations disableEECache() {
		return new HealthOperations(this.uri, this.client, this.authProvider, null, this.tenantId);
	}
	
	/**
	 * Optional view of the tenant, empty when none was set.
	 */
	public Optional<String> getTenantId() {
		return Optional.ofNullable(tenantId);
	}

	/**
	 * Completes with the Boolean that deserialize produces from the plain-text body; an exception
	 * from execute or deserialization completes the future exceptionally.
	 */
	public CompletableFuture<Boolean> getAllOk() {
		final String acceptType = "text/plain";
		final Class<Boolean> responseObjectClass = Boolean.class;
		// The lambda reads tenantId when invoked, which is immediately below.
		final Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
			return this
					.getAllOkHttpRequest(tenantId,
							acceptType)
					.execute().thenApply((
							Response response) -> (Boolean) response.deserialize(responseObjectClass));
		};
			// The request is built and executed during this call, not when the future is later
			// read.
			return httpCallSupplier.get();
	}

	/**
	 * A GET with no body, so unlike the POST builders no content type is set; subclasses can
	 * override it to adjust the request.
	 */
	protected Request getAllOkHttpRequest(final String tenantId, final String acceptType) {
		return this.client.target(uri)
				.path("/authcontrol/health").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
				.withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
	}
}
