/*
 * Fetches the authcontrol service root: getServiceRoot issues a GET to the bare /authcontrol path
 * on the configured base URI and resolves to a RootMedia built from the JSON reply. Base URI, HTTP
 * client, auth provider, cache client and tenant id are final fields assigned by the five-argument
 * constructor, which the shorter constructors reach by passing null for missing values. The copy
 * methods each return a new instance differing in one field, leaving the original as it was, so a
 * configured instance can be reused across threads without its settings shifting.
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
public class RootOperations {
	private static final Logger log = LoggerFactory.getLogger(RootOperations.class);

	/**
	 * Base address that the /authcontrol path is resolved against.
	 */
	protected final URI uri;
	/**
	 * Sent as x-tenant-id on every request this instance builds.
	 */
	protected final String tenantId;
	/**
	 * Null after disableAuth; otherwise applied to each request.
	 */
	protected final AuthProvider authProvider;
	protected final HttpClient client;
	/**
	 * Stored and copied only; disableEECache returns a copy with it null.
	 */
	protected final EECacheClient cacheClient;

	public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
		this(uri, client, null, null, null);
	}

	public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
		this(uri, client, authProvider, null, null);
	}

	public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null);
	}

	public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
		this(uri, client, null, null, tenantId);
	}

	public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable String tenantId) {
		this(uri, client, authProvider, null, tenantId);
	}

	/**
	 * All constructors end here, which is the only place fields are set.
	 */
	public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient, @Nullable String tenantId) {
		this.uri = uri;
		this.client = client;
		this.authProvider = authProvider;
		this.cacheClient = cacheClient;
		this.tenantId = tenantId;
	}

	/**
	 * New instance for another base URI; the other four fields are carried over unchanged.
	 */
	@Nonnull
	public RootOperations forUri(@Nonnull URI uri) {
		return new RootOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public RootOperations using(@Nonnull HttpClient client) {
		return new RootOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public RootOperations disableAuth() {
		return new RootOperations(this.uri, this.client, null, this.cacheClient, this.tenantId);
	}

	/**
	 * Replaces only the tenant, so auth and target stay those of this instance.
	 */
	@Nonnull
	public RootOperations forTenant(@Nonnull String tenantId) {
		return new RootOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId);
	}

	@Nonnull
	public RootOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
		return new RootOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public RootOperations disableEECache() {
		return new RootOperations(this.uri, this.client, this.authProvider, null, this.tenantId);
	}
	
	/**
	 * Empty Optional when the tenant field is null.
	 */
	public Optional<String> getTenantId() {
		return Optional.ofNullable(tenantId);
	}

	/**
	 * Resolves to the RootMedia that deserialize builds from the reply; a failure in execute or in
	 * deserialization shows up as an exceptional completion of the returned future.
	 */
	public CompletableFuture<RootMedia> getServiceRoot() {
		final String acceptType = "application/vnd.vmware.vidm.authcontrol.root+json";
		final Class<RootMedia> responseObjectClass = RootMedia.class;
		// Tenant is read from the field when the supplier runs, which happens at once below.
		final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> {
			return this
					.getServiceRootHttpRequest(tenantId,
							acceptType)
					.execute().thenApply((
							Response response) -> (RootMedia) response.deserialize(responseObjectClass));
		};
			// Building and executing the request happen inside this call.
			return httpCallSupplier.get();
	}

	/**
	 * Path is the service root itself, with no sub-resource; a GET with no body, so no content
	 * type is set.
	 */
	protected Request getServiceRootHttpRequest(final String tenantId, final String acceptType) {
		return this.client.target(uri)
				.path("/authcontrol").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
				.withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
	}
}
