/*
 * Reads and writes the authcontrol latency configuration: getLatencyMonkeyConfig sends a GET and
 * setLatencyMonkeyConfig sends a POST, both to /authcontrol/system/latency on the configured base
 * URI, and each resolves to a LatencyMonkeyConfig deserialized from the JSON reply. The two calls
 * share the base URI, auth provider and tenant header held in this instance's final fields. Those
 * fields are set by one five-argument constructor that the others delegate to with nulls. Copy
 * methods such as forTenant or withAuthProvider return a new instance with one field swapped, so
 * one instance can serve both calls with identical settings.
 */
package com.vmware.vidm.authcontrol;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;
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
public class SystemOperations {
	private static final Logger log = LoggerFactory.getLogger(SystemOperations.class);

	/**
	 * Base address both latency requests resolve against.
	 */
	protected final URI uri;
	/**
	 * Sent as x-tenant-id on reads and writes alike, so both target the same tenant.
	 */
	protected final String tenantId;
	/**
	 * Null after disableAuth, in which case both requests pass null to withAuthProvider.
	 */
	protected final AuthProvider authProvider;
	protected final HttpClient client;
	/**
	 * Held and copied between instances only; no request here reads it.
	 */
	protected final EECacheClient cacheClient;

	public SystemOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
		this(uri, client, null, null, null);
	}

	public SystemOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
		this(uri, client, authProvider, null, null);
	}

	public SystemOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null);
	}

	public SystemOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
		this(uri, client, null, null, tenantId);
	}

	public SystemOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable String tenantId) {
		this(uri, client, authProvider, null, tenantId);
	}

	/**
	 * Only place fields are assigned; the shorter constructors pass null for each argument they
	 * omit.
	 */
	public SystemOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
			@Nullable EECacheClient cacheClient, @Nullable String tenantId) {
		this.uri = uri;
		this.client = client;
		this.authProvider = authProvider;
		this.cacheClient = cacheClient;
		this.tenantId = tenantId;
	}

	/**
	 * Retargets both the read and the write to another host while keeping tenant and auth.
	 */
	@Nonnull
	public SystemOperations forUri(@Nonnull URI uri) {
		return new SystemOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public SystemOperations using(@Nonnull HttpClient client) {
		return new SystemOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public SystemOperations disableAuth() {
		return new SystemOperations(this.uri, this.client, null, this.cacheClient, this.tenantId);
	}

	/**
	 * Both latency calls of the returned copy carry this tenant.
	 */
	@Nonnull
	public SystemOperations forTenant(@Nonnull String tenantId) {
		return new SystemOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId);
	}

	@Nonnull
	public SystemOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
		return new SystemOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId);
	}

	@Nonnull
	public SystemOperations disableEECache() {
		return new SystemOperations(this.uri, this.client, this.authProvider, null, this.tenantId);
	}
	
	/**
	 * Empty Optional when no tenant was supplied.
	 */
	public Optional<String> getTenantId() {
		return Optional.ofNullable(tenantId);
	}

	/**
	 * Reads the current config; the future completes with the deserialized JSON reply, or
	 * exceptionally if execute or deserialize fails.
	 */
	public CompletableFuture<LatencyMonkeyConfig> getLatencyMonkeyConfig() {
		final String acceptType = "application/json";
		final Class<LatencyMonkeyConfig> responseObjectClass = LatencyMonkeyConfig.class;
		// Invoked at once below, so the tenantId field is read during this call.
		final Supplier<CompletableFuture<LatencyMonkeyConfig>> httpCallSupplier = () -> {
			return this
					.getLatencyMonkeyConfigHttpRequest(tenantId,
							acceptType)
					.execute().thenApply((
							Response response) -> (LatencyMonkeyConfig) response.deserialize(responseObjectClass));
		};
			// The GET is built and executed before this method returns.
			return httpCallSupplier.get();
	}

	/**
	 * Same path as the write below, told apart only by HTTP method; a GET with no body, so no
	 * content type.
	 */
	protected Request getLatencyMonkeyConfigHttpRequest(final String tenantId, final String acceptType) {
		return this.client.target(uri)
				.path("/authcontrol/system/latency").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
				.withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
	}

	/**
	 * Posts config as JSON and completes with the server's reply deserialized as a
	 * LatencyMonkeyConfig, so the caller gets what the server returned rather than its own object
	 * back.
	 */
	public CompletableFuture<LatencyMonkeyConfig> setLatencyMonkeyConfig(
			final LatencyMonkeyConfig config) {
		final String acceptType = "application/json";
		final Class<LatencyMonkeyConfig> responseObjectClass = LatencyMonkeyConfig.class;
		// The supplier reads tenantId when it runs, which is right away.
		final Supplier<CompletableFuture<LatencyMonkeyConfig>> httpCallSupplier = () -> {
			return this.setLatencyMonkeyConfigHttpRequest(tenantId, "application/json", acceptType,
					config).execute().thenApply((
							Response response) -> (LatencyMonkeyConfig) response.deserialize(responseObjectClass));
		};
			// Building and executing the POST happen during this call.
			return httpCallSupplier.get();
	}

	/**
	 * config is typed Object here, so an override can send any body the client can serialize as
	 * JSON.
	 */
	protected Request setLatencyMonkeyConfigHttpRequest(final String tenantId, final String contentType,
			final String acceptType, final Object config) {
		// Both content type and accept are application/json, matching the JSON body sent and the
		// deserialization of the reply.
		return this.client.target(uri)
				.path("/authcontrol/system/latency").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST).withBody(config)
				.withContextForwardingEnabled(true);
	}
}
