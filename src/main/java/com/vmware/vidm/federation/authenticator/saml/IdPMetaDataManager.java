/*
 * Resolves an identity provider's SAML metadata into a parsed SamlMetadata, asynchronously on the
 * federation executor. Inline XML configured on the provider takes precedence. Otherwise the
 * metadata URL is looked up in a tenant-scoped cache keyed by a SHA-256 hash of the URL. On a miss
 * the XML is fetched over HTTP, parsed, and cached for a TTL taken from the document's own cache
 * time and capped by a configured maximum. Every parse, whatever its source, records a success or
 * failure step with the test-login validation service.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.utils.saml.SamlException;
import com.vmware.vidm.federation.utils.saml.SamlMetadata;

import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@TraceSubsegment
public class IdPMetaDataManager {

    private static final Logger log = LoggerFactory.getLogger(IdPMetaDataManager.class);

    /**
     * Put on each metadata request only so the circuit-breaker key function can read the tenant;
     * that function then removes it from the request.
     */
    static final String TENANT_ID_HEADER = "x-tenant-id";

    /**
     * The URL text is appended to this prefix and the whole string is hashed, giving a
     * fixed-length hex key for a URL of any length.
     */
    static final String CACHE_KEY_PREFIX = "saml-metadata-xml-url-";

    /**
     * Built once with the base config and used whenever the provider has no certificate chains.
     */
    private final HttpClient defaultClient;

    private final CacheService<CachedIdpMetadata> cache;

    private final HttpClientProvider clientProvider;

    /**
     * Timeout in seconds (default 30), applied as the HTTP client's idle timeout.
     */
    private final int httpTimeout;

    /**
     * Seconds (default 300) to cache metadata that declares no remaining cache time of its own.
     */
    private final long defaultCacheTtl;

    /**
     * Seconds (default 28800) that cap every cache entry; the cap is applied after the default has
     * been substituted.
     */
    private final long maxCacheTtl;

    private final ContextPassingExecutor executor;

    private final TestLoginValidationService testLoginValidationService;

    @Autowired
    public IdPMetaDataManager(
            final HttpClientProvider clientProvider,
            @Qualifier("IDP_METADATA_CACHE_SERVICE_BEAN") final CacheService<CachedIdpMetadata> cache,
            @Value("${federation.idp.metadata.retrieval.timeout.seconds:30}") final int httpTimeout,
            @Value("${federation.idp.metadata.cache.default.ttl.seconds:300}") final long defaultCacheTtl,
            @Value("${federation.idp.metadata.cache.max.ttl.seconds:28800}") final long maxCacheTtl,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor,
            final TestLoginValidationService testLoginValidationService) {
        this.clientProvider = clientProvider;
        this.httpTimeout = httpTimeout;
        this.defaultCacheTtl = defaultCacheTtl;
        this.maxCacheTtl = maxCacheTtl;
        // Must come after httpTimeout is assigned, because getClientConfig reads that field.
        this.defaultClient = clientProvider.provide(getClientConfig());
        this.cache = cache;
        this.executor = executor;
        this.testLoginValidationService = testLoginValidationService;
    }

    public CompletableFuture<SamlMetadata> retrieve(final IdentityProvider identityProvider) {

        // Non-blank inline XML is parsed on the executor and never cached; blank inline XML falls
        // through to the URL path.
        if (StringUtils.isNotBlank(identityProvider.getIdpSamlProfile().getSamlMetadata())) {
            log.debug("Returning metadata static metadata - [idp:{}]", identityProvider.getIdpId());
            return CompletableFuture.supplyAsync(() -> parseAndAddDebugSteps(
                    identityProvider.getIdpSamlProfile().getSamlMetadata(), "static", identityProvider), executor);
        }

        return fetchSamlMetadata(identityProvider);
    }

    /**
     * A null or blank URL yields a failed future carrying IdPMetadataRetrievalException. Text that
     * URI.create cannot parse throws IllegalArgumentException from this call instead of failing
     * the future.
     */
    public CompletableFuture<SamlMetadata> fetchSamlMetadata(final IdentityProvider identityProvider) {

        return Optional.ofNullable(identityProvider.getIdpSamlProfile().getSamlMetadataUrl())
                       .filter(StringUtils::isNotBlank)
                       .map(String::trim)
                       .map(URI::create)
                       .map(uri -> {
                           final String cacheKey = asKey(uri);
                           // The cache is scoped by tenant id as well as by key, so the same URL
                           // used by two tenants produces two entries. A hit is parsed and
                           // labelled cached; a miss goes to getAndCacheSamlMetadata.
                           return cache.get(identityProvider.getTenantId(), cacheKey)
                                       .thenApply(cachedMetadata -> {
                                           log.trace(
                                                   "Returning metadata from cache - [IdP:{}]",
                                                   identityProvider.getIdpId());
                                           return cachedMetadata;
                                       })
                                       .exceptionally(exception -> {
                                           // A failed cache read is logged and treated as a miss,
                                           // so metadata is still fetched when the cache is
                                           // unavailable.
                                           log.warn("Failed to get idp metadata from cache [IdP:{}]",
                                                    identityProvider.getIdpId(),
                                                    exception);
                                           return Optional.empty();
                                       })
                                       .thenComposeAsync(
                                               optionalMetadata ->
                                                       optionalMetadata.map(CachedIdpMetadata::getMetadata)
                                                                       .map(xml -> parseAndAddDebugSteps(xml,
                                                                                                         "cached",
                                                                                                         identityProvider))
                                                                       .map(CompletableFuture::completedFuture)
                                                                       .orElseGet(() -> getAndCacheSamlMetadata(
                                                                               identityProvider, uri, cacheKey)), executor);
                       })
                       .orElseGet(() -> CompletableFutures.failed(
                               new IdPMetadataRetrievalException("No metadata or url available [IDP: " +
                                                                         identityProvider.getIdpId() + "]")));
    }

    /**
     * Wraps parse so that every source label (static, cached, remote) leaves a SAML_METADATA_LOAD
     * step keyed by the provider's hashCode. The step details are passed as suppliers, so the maps
     * are built only if the service asks for them.
     */
    private SamlMetadata parseAndAddDebugSteps(final String xml, final String sourceLabel, final IdentityProvider
            identityProvider) {
        try {
            final SamlMetadata parsedMetadata = parse(xml);
            testLoginValidationService.addStepByKeyMapping(identityProvider.hashCode(),
                                                           TestLoginValidationStepType.SAML_METADATA_LOAD,
                                                           TestLoginValidationStepStatus.SUCCESS,
                                                           () -> Map.of("source", sourceLabel,
                                                                        "issuer", parsedMetadata.getEntityId(),
                                                                        "metadata", xml));
            return parsedMetadata;
        } catch (final SamlException ex) {
            // A SamlException records a FAILURE step with its message and is rethrown unchanged;
            // other runtime exceptions escape without any step.
            testLoginValidationService.addStepByKeyMapping(identityProvider.hashCode(),
                                                           TestLoginValidationStepType.SAML_METADATA_LOAD,
                                                           TestLoginValidationStepStatus.FAILURE,
                                                           () -> Map.of("source", sourceLabel,
                                                                        "error", ex.getMessage(),
                                                                        "metadata", xml));
            throw ex;
        }
    }

    private CompletableFuture<SamlMetadata> getAndCacheSamlMetadata(final IdentityProvider identityProvider,
                                                                    final URI uri,
                                                                    final String cacheKey) {
        log.debug("Fetching IDP Metadata for [IDP: {}]", identityProvider.getIdpId());
        return getXml(identityProvider.getTenantId(), uri, identityProvider.getCertificateChains())
                .thenApplyAsync(metadataXml -> {
                    // Parsing happens before caching, so XML that fails to parse is never stored
                    // in the cache.
                    final SamlMetadata metadata = parseAndAddDebugSteps(metadataXml, "remote", identityProvider);
                    // Example: 600 seconds left gives min(600, 28800) = 600. No declared cache
                    // time gives the default of 300. A declared 86400 is capped to 28800.
                    final long cacheDurationInSeconds =
                            Math.min(
                                    metadata.getCacheTimeLeft(Clock.systemUTC()).orElse(defaultCacheTtl), maxCacheTtl);

                    // A zero or negative result, such as 0 seconds left, skips caching, but the
                    // parsed metadata is still returned.
                    if (cacheDurationInSeconds > 0) {
                        // The save runs without being awaited: its outcome is only logged, and the
                        // metadata is returned without waiting for it.
                        cache.save(identityProvider.getTenantId(),
                                         cacheKey,
                                         cacheDurationInSeconds,
                                         new CachedIdpMetadata(metadataXml)
                                                 ).whenComplete((result, exception) -> {
                                     if (exception == null) {
                                         log.debug("Caching retreived metadata - [Duration:{}s][IdP:{}][URI:{}]",
                                                   cacheDurationInSeconds,
                                                   identityProvider.getIdpId(),
                                                   uri);
                                     } else {
                                         log.warn("Failed to cache idp metadata - [Duration:{}s][IdP:{}][URI:{}]",
                                                  cacheDurationInSeconds,
                                                  identityProvider.getIdpId(),
                                                  uri,
                                                  exception);
                                     }
                                 });
                    } else {
                        log.warn("Metadata caching skipped [MinTTL: {}, MaxTTL: {}, ResolvedCacheDuration: {}]",
                                defaultCacheTtl,
                                maxCacheTtl,
                                cacheDurationInSeconds);
                    }
                    return metadata;
                }, executor);
    }

    /**
     * Package-private so code in this package can call the parser directly.
     */
    SamlMetadata parse(final String xml) {
        return SamlMetadata.fromXmlString(xml);
    }

    private CompletableFuture<String> getXml(
            final String tenantId, URI uri, String[] certificateChains) {
        final HttpClient client = getHttpClient(certificateChains);
        return client.target(uri)
                     .request()
                     .withHeader(TENANT_ID_HEADER, tenantId)
                     .withExceptionsDisabled()
                     .get(Response.class)
                     .exceptionally(exception -> {
                         // Runs before the status check, so only transport failures are wrapped
                         // here; the non-200 exception thrown below is not wrapped by this
                         // handler.
                         throw new IdPMetadataRetrievalException(
                                 "Failed to retreive metadata for [TenantId: " + tenantId + ", URL: " + uri + "]",
                                 exception);
                     })
                     .thenApply(response -> {
                         // Any status other than 200 fails the fetch, including redirects, because
                         // the client config does not follow them.
                         if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                             throw new IdPMetadataRetrievalException(
                                     "Failed to retreive metadata for [Tenant: " + tenantId +
                                             ", URL: " + uri + ", Status: " +
                                             response.getStatus() + " , Message: " +
                                             response.getStatusMessage() + "]");
                         }
                         return response.deserialize(String.class);
                     });
    }

    /**
     * When certificate chains are present, a new client with those PEM certificates is built on
     * every call; otherwise the shared default client is reused.
     */
    private HttpClient getHttpClient(String[] certificateChains) {
        return ArrayUtils.isNotEmpty(certificateChains) ?
                clientProvider.provide(getClientConfig().withPemCerts(certificateChains)) : defaultClient;
    }

    private ClientConfig getClientConfig() {
        return ClientConfig.newConfig()
                           .withIdleTimeoutSeconds(httpTimeout)
                           .withCircuitBreakerKeyFunction(request -> {
                               final String tenantId = request.getHeaders().getFirst(TENANT_ID_HEADER);
                               // Removes the helper header from the request once the tenant has
                               // been read from it.
                               request.getHeaders().remove(TENANT_ID_HEADER);
                               return StringUtils.upperCase(tenantId) + "##" + request.getUri();
                           })
                           .withHttpFailureDecider(response -> response.getStatus() != HttpURLConnection.HTTP_OK)
                           .withFollowRedirects(false)
                           .withContextForwardingEnabled(false);
    }

    private static String asKey(final URI uri) {
        return DigestUtils.sha256Hex(CACHE_KEY_PREFIX + uri);
    }
}
