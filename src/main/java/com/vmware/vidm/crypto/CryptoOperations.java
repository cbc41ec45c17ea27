package com.vmware.vidm.crypto;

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
import com.vmware.vidm.eecache.KeyBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a client for the crypto service. Each instance holds its target URI, HTTP client,
 * optional auth provider, optional cache client, optional default tenant, optional metrics
 * publisher and a retry flag. The with and for methods never modify an instance; each returns a
 * new one.
 */
@Gateway(service = "crypto", version = Version.V3_0)
@SuppressWarnings("unchecked")
public class CryptoOperations {

	private static final Logger log = LoggerFactory.getLogger(CryptoOperations.class);
	/**
	 * Every constructor except the full one passes this, so retry is off unless it is asked for
	 * explicitly.
	 */
	private static final boolean NO_RETRY = false;

	protected final URI uri;
	protected final String tenantId;
	protected final AuthProvider authProvider;
	protected final HttpClient client;
	protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
	/**
	 * This is assigned only in the constructor in the shown code, so an instance's retry setting
	 * never changes after creation. Use withRetryEnabled to get a differently configured copy.
	 */
	protected boolean retryEnabled = NO_RETRY;


	/**
	 * Constructs the CryptoOperations API with following component<br>
	 * <ul>
	 * <li>No Auth provider,</li>
	 * <li>No EECache support</li>
	 * <li>No default tenant</li>
	 * <ul>
	 * 
	 * @param uri
	 *            - URI to be used to call the API
	 * @param client
	 *            - HttpClient to be used for the call
	 */
	public CryptoOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
		// Auth, cache, tenant and metrics are all left null. Requests then go out with a null
		// tenant header value and a null auth provider.
		this(uri, client, null, null, null, null, NO_RETRY);
	}

	/**
	 * Constructs the CryptoOperations API with following component<br>
	 * <ul>
	 * <li>No EECache support</li>
	 * <li>No default tenant</li>
	 * <ul>
	 * 
	 * @param uri
	 *            - URI to be used to call the API
	 * @param client
	 *            - HttpClient to be used for the call
	 * * @param authProvider
	 *            - AuthProvider to be used for the call
	 */
	public CryptoOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
		this(uri, client, authProvider, null, null, null, NO_RETRY);
	}

	/**
	 * Constructs the CryptoOperations API with following component<br>
	 * <ul>
	 * <li>No default tenant</li>
	 * <ul>
	 * 
	 * @param uri
	 *            - URI to be used to call the API
	 * @param client
	 *            - HttpClient to be used for the call
	 * * @param authProvider
	 *           - AuthProvider to be used for the call
	 * @param cacheClient
	 *            - eeCache client for caching
	 */
	public CryptoOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
			@Nullable EECacheClient cacheClient) {
		this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
	}

	/**
	 * Constructs the CryptoOperations API with following component<br>
	 * <ul>
	 * <li>No Auth provider,</li>
	 * <li>No EECache support</li>
	 * <ul>
	 * 
	 * @param uri
	 *            - URI to be used to call the API
	 * @param client
	 *            - HttpClient to be used for the call
	 * @param tenantId
	 *            - default tenantId
	 */
	public CryptoOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
		// Passing a literal null as the third argument will not compile. It matches both this
		// overload and the AuthProvider one, so callers must cast the null to String or
		// AuthProvider.
		this(uri, client, null, null, tenantId, null, NO_RETRY);
	}

	/**
	 * Constructs the CryptoOperations API with following component<br>
	 * <ul>
	 * <li>No EECache support</li>
	 * <ul>
	 * 
	 * @param uri
	 *            - URI to be used to call the API
	 * @param client
	 *            - HttpClient to be used for the call
	 * * @param authProvider
	 *            - AuthProvider to be used for the call
	 * @param tenantId
	 *            - default tenantId
	 */
	public CryptoOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
			@Nullable final String tenantId) {
		this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
	}

	/**
	 * Constructs the CryptoOperations API with following component
	 * 
	 * @param uri
	 *            - URI to be used to call the API
	 * @param client
	 *            - HttpClient to be used for the call
	 * * @param authProvider
	 *            - AuthProvider to be used for the call
	 * @param cacheClient
	 *            - eeCache client for caching
	 * @param tenantId
	 *            - default tenantId
	 * @param metricsPublisher
	 *            - metricsPublisher to publish eecache metrics if enabled
	 */
	public CryptoOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
			@Nullable EECacheClient cacheClient, @Nullable final String tenantId,
			@Nullable final MetricsPublisher metricsPublisher) {
		this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
	}

	/**
	 * Constructs the CryptoOperations API with following component
	 * 
	 * @param uri
	 *            - URI to be used to call the API
	 * @param client
	 *            - HttpClient to be used for the call
	 * * @param authProvider
	 *            - AuthProvider to be used for the call
	 * @param cacheClient
	 *            - eeCache client for caching
	 * @param tenantId
	 *            - default tenantId
	 * @param metricsPublisher
	 *            - metricsPublisher to publish eecache metrics if enabled
	 * @param retryEnabled
	 *            - boolean value for retry                         
	 */
	public CryptoOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
			@Nullable EECacheClient cacheClient, @Nullable final String tenantId,
			@Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
		// This is the only constructor that assigns fields; every other constructor and copy
		// method delegates here. Nothing is null-checked, so a null uri or client only fails when
		// a request is built.
		this.uri = uri;
		this.client = client;
		this.authProvider = authProvider;
		this.cacheClient = cacheClient;
		this.tenantId = tenantId;
		this.metricsPublisher = metricsPublisher;
		this.retryEnabled = retryEnabled;
	}

	/**
	 * The copy keeps every other setting, including retry and cache client. Only the target URI
	 * changes.
	 */
	@Nonnull
	public CryptoOperations forUri(@Nonnull final URI uri) {
		return new CryptoOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	@Nonnull
	public CryptoOperations using(@Nonnull final HttpClient client) {
		return new CryptoOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	@Nonnull
	public CryptoOperations disableAuth() {
		// The copy sends requests with a null auth provider and keeps all other settings.
		return new CryptoOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	@Nonnull
	public CryptoOperations forTenant(@Nonnull final String tenantId) {
		return new CryptoOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	@Nonnull
	public CryptoOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
		return new CryptoOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * This accepts null, which leaves a copy with no metrics publisher.
	 */
	public CryptoOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
		return new CryptoOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	public CryptoOperations withRetryEnabled(final boolean retryEnabled) {
		return new CryptoOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
	}

	@Nonnull
	public CryptoOperations disableEECache() {
		// Without a cache client, getCert always goes straight to HTTP and sends the cache-enabled
		// header as "false".
		return new CryptoOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
	}

	/**
	 * This is empty when no default tenant was given, for example after the two-argument
	 * constructor.
	 */
	public Optional<String> getTenantId() {
		return Optional.ofNullable(tenantId);
	}

	/**
	 * Decrypt the encrypted bytes using a decryption key<br>
	 * <b>Path: </b> /crypto/decrypter<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param returnTypeClass
	 *            class type which can be DecryptionResponseTextMedia or
	 *            DecryptionResponseByteMedia accordingly
	 * @param decryptionRequestMedia
	 *            Payload to decrypt bytes
	 * @return decrypted text or bytes depending on specified return type class
	 */
	public <T> CompletableFuture<T> decrypt(Class<T> returnTypeClass,
			@Nonnull final DecryptionRequestMedia decryptionRequestMedia) {

		// The accept type is resolved before the supplier is built, so an unsupported return type
		// is rejected without touching the network.
		final String acceptTypeMedia = decryptAcceptType(returnTypeClass);

		final Supplier<CompletableFuture<T>> httpCallSupplier;

		final Class<T> responseObjectClass = returnTypeClass;
		// The tenant used is the instance's default, fixed at construction. Use forTenant to
		// target another tenant.
		httpCallSupplier = () -> decryptHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.decryption.request+json",
				acceptTypeMedia, decryptionRequestMedia).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		// The supplier is invoked at once, so the request is built and sent during this call.
		return httpCallSupplier.get();
	}

	protected static String decryptAcceptType(Class<?> returnTypeClass) {
		// This compares class names as strings, so only these two exact classes match. A subclass,
		// or a class of the same simple name in another package, falls through to the exception.
		if (returnTypeClass.getName().equals("com.vmware.vidm.crypto.DecryptionResponseByteMedia")) {
			return "application/vnd.vmware.vidm.crypto.decryption.response.byte+json";
		} else if (returnTypeClass.getName().equals("com.vmware.vidm.crypto.DecryptionResponseTextMedia")) {
			return "application/vnd.vmware.vidm.crypto.decryption.response.text+json";
		} else {
			// This is thrown synchronously from decrypt, before any request is built. Callers see
			// an IllegalArgumentException rather than a failed future. A null class gives a
			// NullPointerException from getName.
			throw new IllegalArgumentException("Return type class name is not supported for this request");
		}
	}

	protected Request decryptHttpRequest(String tenantId, String contentType, String acceptType,
			@Nonnull final Object requestMedia) {
		Request request = client.target(uri).path("/crypto" + "/decrypter").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
				.withBody(requestMedia)
				.withContextForwardingEnabled(true);

		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}

	/**
	 * Deletes a csr pending key<br>
	 * <b>Path: </b> /crypto/csr<br>
	 * <b>HTTP method: </b> DELETE<br>
	 * 
	 * @return Response Response of http call
	 */
	public CompletableFuture<Response> deleteCsr() {

		final Supplier<CompletableFuture<Response>> httpCallSupplier;

		final Class<Response> responseObjectClass = Response.class;
		// The response is deserialized into Response itself, so callers get the raw response
		// object back.
		httpCallSupplier = () -> deleteCsrHttpRequest(tenantId).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request deleteCsrHttpRequest(String tenantId) {
		Request request = client.target(uri).path("/crypto" + "/csr").request().withHeader("x-tenant-id", tenantId)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.DELETE).withContextForwardingEnabled(true);

		if ("DELETE".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Deletes the key of the specified key container<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/keys<br>
	 * <b>HTTP method: </b> DELETE<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @return Response Response of http call
	 */
	public CompletableFuture<Response> deleteKeys(@Nonnull final String keyContainerType) {

		final Supplier<CompletableFuture<Response>> httpCallSupplier;

		final Class<Response> responseObjectClass = Response.class;
		httpCallSupplier = () -> deleteKeysHttpRequest(tenantId, keyContainerType).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request deleteKeysHttpRequest(String tenantId, @Nonnull final String keyContainerType) {
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/keys")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType)).request()
				.withHeader("x-tenant-id", tenantId).withAuthProvider(authProvider).withHttpMethod(HttpMethod.DELETE)
				.withContextForwardingEnabled(true);

		if ("DELETE".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Encrypt the input text<br>
	 * <b>Path: </b> /crypto/encrypter<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param requestMedia
	 *            Payload to encrypt text
	 * @return EncryptionResponseMedia Encryption Response
	 */
	public CompletableFuture<EncryptionResponseMedia> encrypt(@Nonnull final EncryptionRequestTextMedia requestMedia) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.encryption.response+json";

		final Supplier<CompletableFuture<EncryptionResponseMedia>> httpCallSupplier;

		final Class<EncryptionResponseMedia> responseObjectClass = EncryptionResponseMedia.class;
		httpCallSupplier = () -> encryptHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.encryption.request.text+json",
				acceptTypeMedia, requestMedia).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}


	/**
	 * Encrypt the input bytes<br>
	 * <b>Path: </b> /crypto/encrypter<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param requestMedia
	 *            Payload to encrypt bytes
	 * @return EncryptionResponseMedia Encryption Response
	 */
	public CompletableFuture<EncryptionResponseMedia> encrypt(@Nonnull final EncryptionRequestByteMedia requestMedia) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.encryption.response+json";

		final Supplier<CompletableFuture<EncryptionResponseMedia>> httpCallSupplier;

		final Class<EncryptionResponseMedia> responseObjectClass = EncryptionResponseMedia.class;
		httpCallSupplier = () -> encryptHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.encryption.request.byte+json",
				acceptTypeMedia, requestMedia).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request encryptHttpRequest(String tenantId, String contentType, String acceptType,
			@Nonnull final Object requestMedia) {
		Request request = client.target(uri).path("/crypto" + "/encrypter").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
				.withBody(requestMedia)
				.withContextForwardingEnabled(true);

		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Generate CSR for particular key type<br>
	 * <b>Path: </b> /crypto/csr<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param isSAMLMetadataRenewalEnabled
	 *            Query parameter for SAML Metadata Renewal Enabled
	 * 
	 * @param csrRequestMedia
	 *            Details of the request for generating the particular type
	 * @return CryptoKeyResponseMedia CSR generation response
	 */
	public CompletableFuture<CryptoKeyResponseMedia> generateCsr(@Nonnull final CsrRequestMedia csrRequestMedia, final Boolean isSAMLMetadataRenewalEnabled) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.key.response+json";

		final Supplier<CompletableFuture<CryptoKeyResponseMedia>> httpCallSupplier;

		final Class<CryptoKeyResponseMedia> responseObjectClass = CryptoKeyResponseMedia.class;
		httpCallSupplier = () -> generateCsrHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.csr.request+json",
				acceptTypeMedia, csrRequestMedia, isSAMLMetadataRenewalEnabled).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request generateCsrHttpRequest(String tenantId, String contentType, String acceptType,
			@Nonnull final Object csrRequestMedia, final Boolean isSAMLMetadataRenewalEnabled) {
		// The flag goes through asStrings with an empty-string second argument, so a null Boolean
		// is passed to the query builder rather than rejected here.
		Request request = client.target(uri).path("/crypto" + "/csr")
				.queryParam("isSAMLMetadataRenewalEnabled", CodegenOperationsSupport.asStrings(isSAMLMetadataRenewalEnabled, "")).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
				.withBody(csrRequestMedia)
				.withContextForwardingEnabled(true);

		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Generates keys for given purpose<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/keys<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @param algorithmIdentifier
	 *            algorithm Identifier
	 * @return CryptoKeyResponseMedia Key Response Type
	 */
	public CompletableFuture<CryptoKeyResponseMedia> generateKey(@Nonnull final String keyContainerType, final String algorithmIdentifier) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.key.response+json";

		final Supplier<CompletableFuture<CryptoKeyResponseMedia>> httpCallSupplier;

		final Class<CryptoKeyResponseMedia> responseObjectClass = CryptoKeyResponseMedia.class;
		// This POST sends no body and no content type. The container type goes in the path and the
		// algorithm goes in a query parameter.
		httpCallSupplier = () -> generateKeyHttpRequest(tenantId, acceptTypeMedia, keyContainerType, algorithmIdentifier).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request generateKeyHttpRequest(String tenantId, String acceptType,
			@Nonnull final String keyContainerType, final String algorithmIdentifier) {
		// The container type is substituted into the path template after conversion by asString.
		// Every path template variable must be resolved before request() is called.
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/keys")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
				.queryParam("algorithmId", CodegenOperationsSupport.asStrings(algorithmIdentifier, "")).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
				.withContextForwardingEnabled(true);

		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Retrieve the active signing key<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/signing-key<br>
	 * <b>HTTP method: </b> GET<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @return String the signing key as string
	 */
	public CompletableFuture<String> getActiveSigningKey(@Nonnull final String keyContainerType) {

		final String acceptTypeMedia = "application/json";

		final Supplier<CompletableFuture<String>> httpCallSupplier;

		final Class<String> responseObjectClass = String.class;
		httpCallSupplier = () -> getActiveSigningKeyHttpRequest(tenantId, acceptTypeMedia, keyContainerType).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request getActiveSigningKeyHttpRequest(String tenantId, String acceptType,
			@Nonnull final String keyContainerType) {
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/signing-key")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType)).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
				.withContextForwardingEnabled(true);

		// The method check always holds here, so for this GET call retry depends only on
		// retryEnabled.
		if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Retrieve the supported algorithms<br>
	 * <b>Path: </b> /crypto/algorithms<br>
	 * <b>HTTP method: </b> GET<br>
	 * 
	 * @return AlgorithmMedia This describes list of supported algorithms
	 */
	public CompletableFuture<AlgorithmMedia> getAlgorithms() {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.encryption.algorithm.list+json";

		final Supplier<CompletableFuture<AlgorithmMedia>> httpCallSupplier;

		final Class<AlgorithmMedia> responseObjectClass = AlgorithmMedia.class;
		httpCallSupplier = () -> getAlgorithmsHttpRequest(tenantId, acceptTypeMedia).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request getAlgorithmsHttpRequest(String tenantId, String acceptType) {
		Request request = client.target(uri).path("/crypto" + "/algorithms").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
				.withContextForwardingEnabled(true);

		// The method check always holds here, so for this GET call retry depends only on
		// retryEnabled.
		if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Get the certificate of the specified key container, from eecache when
	 * enabled<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/cert<br>
	 * <b>HTTP method: </b> GET<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @return CertificateMedia Certificate
	 */
	public CompletableFuture<CertificateMedia> getCert(@Nonnull final String keyContainerType) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.certificate+json";

		// The key depends on tenant, accept type and container type. For example, two tenants
		// asking for the same container type get different keys, and changing the accept type
		// above also changes the key.
		final String key = getCertCacheKey(tenantId, acceptTypeMedia, keyContainerType);
		final Supplier<CompletableFuture<CertificateMedia>> httpCallSupplier;

		final Class<CertificateMedia> responseObjectClass = CertificateMedia.class;
		// The key computed above is captured here, so the request and the cache lookup always use
		// the same key. The call is held in a supplier so that with a cache client it runs only on
		// a miss.
		httpCallSupplier = () -> getCertHttpRequest(tenantId, key, acceptTypeMedia, keyContainerType).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		if (this.cacheClient != null) {
            // The key space is built from the same template string that getCertCacheKey passes to
            // KeyBuilder. If one template changes, the other must change too, or metrics are
            // published under a key space that no longer matches the keys in use.
            String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-CERT--{x-accept-type}--{x-tenant-id}--{keyContainerType}");
            // On a cache hit, the cached object is cast to CertificateMedia, so the cache must
            // only hold CertificateMedia under this key. Any other type fails the returned future
            // with a ClassCastException rather than falling back to HTTP.
            return cacheClient.getQuietly(key)
                    .thenApply(stringOptional -> stringOptional.map(obj -> (CertificateMedia) obj))
				.exceptionally(exception -> {
					log.warn("Failed to get from eecache [key{}]", key, exception);
					return Optional.empty();
				})
				.thenCompose(optional -> (CompletionStage) CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
					.map(CompletableFuture::completedFuture).orElseGet(httpCallSupplier));

		} else {
			// With no cache client, every call goes over HTTP and no cache metrics are published.
			return httpCallSupplier.get();
		}
	}

	/**
	 * This is static so that other code can compute the same key without an instance, for example
	 * to read or evict the cached certificate. A null tenant or accept type is passed to
	 * KeyBuilder as given.
	 */
	public static String getCertCacheKey(String tenantId, String acceptType, @Nonnull final String keyContainerType) {
		return new KeyBuilder("GET-CERT--{x-accept-type}--{x-tenant-id}--{keyContainerType}")
				.withVariable("keyContainerType", keyContainerType)
				.withHttpMethod("GET")
				.withAcceptType(acceptType)
				.withTenantId(tenantId)
				.build();
	}

	protected Request getCertHttpRequest(String tenantId, String key, String acceptType,
			@Nonnull final String keyContainerType) {
		// Both cache headers are set on every request this method builds, including the fallback
		// call made after a cache miss or cache error.
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/cert")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType)).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType)
				.withHeader("x-vidm-eecache-key", key)
				.withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
				.withContextForwardingEnabled(true);

		// The method check always holds here, so retry depends only on retryEnabled. It applies
		// equally to the call made after a cache miss.
		if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Retrieve the CSR<br>
	 * <b>Path: </b> /crypto/csr<br>
	 * <b>HTTP method: </b> GET<br>
	 * 
	 * @return CsrResponseMedia CSR Response
	 */
	public CompletableFuture<CsrResponseMedia> getCsr() {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.csr.response+json";

		final Supplier<CompletableFuture<CsrResponseMedia>> httpCallSupplier;

		final Class<CsrResponseMedia> responseObjectClass = CsrResponseMedia.class;
		httpCallSupplier = () -> getCsrHttpRequest(tenantId, acceptTypeMedia).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request getCsrHttpRequest(String tenantId, String acceptType) {
		Request request = client.target(uri).path("/crypto" + "/csr").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
				.withContextForwardingEnabled(true);

		// The method check always holds here, so for this GET call retry depends only on
		// retryEnabled.
		if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Retrieve the list of public keys in JWKS format<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/jwks<br>
	 * <b>HTTP method: </b> GET<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @return String the public keys as string
	 */
	public CompletableFuture<String> getJwks(@Nonnull final String keyContainerType) {

		final String acceptTypeMedia = "application/json";

		final Supplier<CompletableFuture<String>> httpCallSupplier;

		final Class<String> responseObjectClass = String.class;
		httpCallSupplier = () -> getJwksHttpRequest(tenantId, acceptTypeMedia, keyContainerType).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request getJwksHttpRequest(String tenantId, String acceptType,
			@Nonnull final String keyContainerType) {
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/jwks")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType)).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
				.withContextForwardingEnabled(true);

		// The method check always holds here, so for this GET call retry depends only on
		// retryEnabled.
		if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Allows user to install the Certificate for existing requested CSR
	 * <b>Path: </b> /crypto/csr<br>
	 * <b>HTTP method: </b> PATCH<br>
	 * 
	 * @param certificateMedia
	 *            Certificate to install
	 * @return CryptoKeyResponseMedia Key Response Type
	 */
	public CompletableFuture<CryptoKeyResponseMedia> installSigningCert(@Nonnull final CertificateMedia certificateMedia) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.key.response+json";

		final Supplier<CompletableFuture<CryptoKeyResponseMedia>> httpCallSupplier;

		final Class<CryptoKeyResponseMedia> responseObjectClass = CryptoKeyResponseMedia.class;
		httpCallSupplier = () -> installSigningCertHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.certificate+json",
				acceptTypeMedia, certificateMedia).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request installSigningCertHttpRequest(String tenantId, String contentType, String acceptType,
			@Nonnull final Object certificateMedia) {
		Request request = client.target(uri).path("/crypto" + "/csr").request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.PATCH)
				.withBody(certificateMedia)
				.withContextForwardingEnabled(true);

		if ("PATCH".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Removes latest key of the particular key container and reverts to last key<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/revert<br>
	 * <b>HTTP method: </b> DELETE<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @return Response Response of http call
	 */
	public CompletableFuture<Response> revertToOldKey(@Nonnull final String keyContainerType) {

		final Supplier<CompletableFuture<Response>> httpCallSupplier;

		final Class<Response> responseObjectClass = Response.class;
		httpCallSupplier = () -> revertToOldKeyHttpRequest(tenantId, keyContainerType).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request revertToOldKeyHttpRequest(String tenantId, @Nonnull final String keyContainerType) {
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/revert")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType)).request()
				.withHeader("x-tenant-id", tenantId).withAuthProvider(authProvider).withHttpMethod(HttpMethod.DELETE)
				.withContextForwardingEnabled(true);

		if ("DELETE".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Revokes the key of a specific ID<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/keys/{id}<br>
	 * <b>HTTP method: </b> DELETE<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @param id
	 *            Id of the key
	 * @return Response Response of http call
	 */
	public CompletableFuture<Response> revokeKey(@Nonnull final String keyContainerType,
			@Nonnull final String id) {

		final Supplier<CompletableFuture<Response>> httpCallSupplier;

		final Class<Response> responseObjectClass = Response.class;
		httpCallSupplier = () -> revokeKeyHttpRequest(tenantId, keyContainerType, id).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request revokeKeyHttpRequest(String tenantId, @Nonnull final String keyContainerType,
			@Nonnull final String id) {
		// Both template variables must be resolved, or the path keeps a literal placeholder. The
		// id is converted the same way as the container type.
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/keys" + "/{id}")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
				.resolveTemplate("id", CodegenOperationsSupport.asString(id)).request()
				.withHeader("x-tenant-id", tenantId).withAuthProvider(authProvider).withHttpMethod(HttpMethod.DELETE)
				.withContextForwardingEnabled(true);

		if ("DELETE".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Sign the input text with the specified signing key<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/signature<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @param requestMedia
	 *            Payload to sign the bytes
	 * @param alg
	 *            algorithm to use when signing.
	 * @return SignatureResponseMedia Signature Response
	 */
	public CompletableFuture<SignatureResponseMedia> sign(@Nonnull final String keyContainerType,
			@Nonnull final SignatureRequestMedia requestMedia, final String alg) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.signature.response+json";

		final Supplier<CompletableFuture<SignatureResponseMedia>> httpCallSupplier;

		final Class<SignatureResponseMedia> responseObjectClass = SignatureResponseMedia.class;
		httpCallSupplier = () -> signHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.signature.request+json",
				acceptTypeMedia, keyContainerType, requestMedia, alg).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request signHttpRequest(String tenantId, String contentType, String acceptType,
			@Nonnull final String keyContainerType, @Nonnull final Object requestMedia, final String alg) {
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/signature")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
				.queryParam("alg", CodegenOperationsSupport.asStrings(alg, "")).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
				.withBody(requestMedia)
				.withContextForwardingEnabled(true);

		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Sign the bootstrap token using the OTA signing key<br>
	 * <b>Path: </b> /crypto/jwt/ota/signature<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param requestMedia
	 *            Payload to sign the bytes
	 * @param alg
	 *            algorithm to use when signing.
	 * @return SignatureResponseMedia Signature Response
	 */
	public CompletableFuture<SignatureResponseMedia> signBootstrapToken(@Nonnull final SignatureRequestMedia requestMedia, final String alg) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.signature.response+json";

		final Supplier<CompletableFuture<SignatureResponseMedia>> httpCallSupplier;

		final Class<SignatureResponseMedia> responseObjectClass = SignatureResponseMedia.class;
		httpCallSupplier = () -> signBootstrapTokenHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.signature.request+json",
				acceptTypeMedia, requestMedia, alg).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request signBootstrapTokenHttpRequest(String tenantId, String contentType, String acceptType,
			@Nonnull final Object requestMedia, final String alg) {
		// This path has no container type template. The signing key is fixed by the path, and the
		// only caller input besides the body is the alg query parameter.
		Request request = client.target(uri).path("/crypto" + "/jwt" + "/ota" + "/signature")
				.queryParam("alg", CodegenOperationsSupport.asStrings(alg, "")).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
				.withBody(requestMedia)
				.withContextForwardingEnabled(true);

		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}


	/**
	 * Perform unwrap of the content using the specified unwrapping key<br>
	 * <b>Path: </b> /crypto/{keyContainerType}/unwrapper<br>
	 * <b>HTTP method: </b> POST<br>
	 * 
	 * @param keyContainerType
	 *            Type of key container
	 * @param requestMedia
	 *            Payload to unwrap the content
	 * @return UnwrapResponseMedia Unwrap Response
	 */
	public CompletableFuture<UnwrapResponseMedia> unwrapKey(@Nonnull final String keyContainerType,
			@Nonnull final UnwrapRequestMedia requestMedia) {

		final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.unwrap.response+json";

		final Supplier<CompletableFuture<UnwrapResponseMedia>> httpCallSupplier;

		final Class<UnwrapResponseMedia> responseObjectClass = UnwrapResponseMedia.class;
		httpCallSupplier = () -> unwrapKeyHttpRequest(tenantId, "application/vnd.vmware.vidm.crypto.unwrap.request+json",
				acceptTypeMedia, keyContainerType, requestMedia).execute()
				.thenApply(response -> response.deserialize(responseObjectClass));

		return httpCallSupplier.get();
	}

	protected Request unwrapKeyHttpRequest(String tenantId, String contentType, String acceptType,
			@Nonnull final String keyContainerType, @Nonnull final Object requestMedia) {
		Request request = client.target(uri).path("/crypto" + "/{keyContainerType}" + "/unwrapper")
				.resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType)).request()
				.withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType)
				.withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
				.withBody(requestMedia)
				.withContextForwardingEnabled(true);

		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}

}
