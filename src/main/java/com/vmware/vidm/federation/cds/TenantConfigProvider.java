/*
 * Serves per-tenant configuration values to federation code from a local loading cache keyed by
 * service, tenant and item name, and turns the raw strings into lists, maps, booleans and typed
 * objects. On a cache miss the loader asks ConfigOperations for the item with its default value,
 * routes failures through handleConfigException, and stores an empty string when no value comes
 * back. The future-returning cache getters then treat blank as absent and fall back to a fixed
 * default instead of completing exceptionally. Once the bean is built, a consumer registered on
 * the change listener refreshes a cached item when its notification arrives and clears the whole
 * cache when metadata changes. The login disclaimer default is read and written through
 * MetadataOperations directly, without the cache.
 */
package com.vmware.vidm.federation.cds;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.auth.common.user.VidmTenantConfigItemSupplier;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.fingerprint.config.TokenFingerprintConfig;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.MetadataOperations;
import com.vmware.vidm.config.TenantConfigItemMedia;
import com.vmware.vidm.config.TenantItemMetadataMedia;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("fedTenantConfigProvider")
public class TenantConfigProvider extends AbstractConfigProvider {

    /**
     * Item names looked up under the "vidm" service, except LOGIN_DISCLAIMER_CONTENT, which is
     * read under "federation".
     */
    public static final String ORG_CONTENT_SECURITY_POLICY_ORG_ARTIFACT = "orgContentSecurityPolicyParams";
    public static final String LOGIN_DISCLAIMER_CONTENT = "loginDisclaimerContent";
    public static final String ORG_FALLBACK_WHEN_USER_NOT_FOUND = "orgFallbackWhenUserNotFoundInIdentifierBasedLoginFlow";
    public static final String ORG_ENABLE_IAM_MODE = "orgEnableIAMAdminUIMode";
    public static final String USE_EMAIL_ID_FROM_WS1_APP_FOR_USER_IDENTIFICATION = "orgIdentifyUserByWS1AutoDiscoveryEmailId";
    public static final String ISSUE_PERSISTENCE_COOKIE = "orgIssuePersistenceCookie";
    public static final String ENCRYPTION_CERT_ENABLED = "orgEncryptionCertEnabled";
    public static final String ORG_ACCEPTED_TERMS_CONDITIONS = "orgAcceptedTermsConditions";
    public static final String ORG_ALWAYS_CACHE_USER_PASSWORD = "orgAlwaysCacheUserPassword";
    public static final String ORG_ENABLE_TOKEN_FINGERPRINT = "orgEnableTokenFingerprint";
    public static final String ORG_SYSTEM_LOGIN_ENABLED = "orgEnableSystemLoginEndpoint";
    public static final String ORG_TOKEN_FINGERPRINT_CONFIG = "tokenFingerprintConfig";
    public static final String ORG_ENABLE_SAML_PASS_THROUGH_CLAIMS_IN_SAML_IDP = "orgEnableSamlPassThroughClaimsInSamlIdp";
    public static final String ORG_ENABLE_USERGROUP_SERVICE_INTEGRATION = "orgEnableUserGroupServiceIntegration";

    @VisibleForTesting
    static final String ALLOWED_REDIRECTS = "orgAllowedRedirects";
    static final String FORCE_AUTHN_CONTEXT_MAPPING = "orgForceAuthnContextMapping";
    static final String ORG_RESILIENCY_CONFIG_ARTIFACT_NAME = "orgResiliencyConfiguration";
    /**
     * Holds a rollout status string that is compared exactly against the two constants below.
     */
    static final String ORG_ENTERPRISE_SERVICE_ROLLOUT_STATUS_CONFIG = "orgEnterpriseServiceRolloutStatus";

    /**
     * Only an exact, case-sensitive match counts; any other stored value makes both
     * enterprise-service checks false.
     */
    static final String ENT_SERVICES_TEST_IN_PROGRESS = "ENT_SERVICES_TEST_IN_PROGRESS";
    static final String ENT_SERVICES_LIVE = "ENT_SERVICES_LIVE";

    private static final Logger log = LoggerFactory.getLogger(TenantConfigProvider.class);

    private final ConfigOperations configOperations;
    private final MetadataOperations metadataOperations;

    /**
     * Handed out through getVidmTenantConfigItemSupplier so that other code gets the same
     * cache-backed lookup that swallows failures.
     */
    private VidmTenantConfigItemSupplier vidmTenantConfigItemSupplier;
    /**
     * Not final: it is assigned in initializeCache during construction and can be replaced by
     * setConfigProviderCache, and every reader fetches the field at call time.
     */
    private LoadingCacheService<String> tenantConfigItemCache;

    @Autowired
    public TenantConfigProvider(
            @Value("${federation.tenant.config.cache.ttl.seconds:600}") final int tenantConfigItemCacheTtlSeconds,
            @Value("${federation.tenant.config.cache.max.size:10000}") final int tenantConfigItemCacheMaxSize,
            final ConfigOperations configOperations,
            final MetadataOperations metadataOperations,
            final FederationCdsConfigurationChangeListener changeListener,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {

        super(changeListener, executor);

        this.configOperations = configOperations;
        this.metadataOperations = metadataOperations;
        // The method reference is bound to this instance, so it always uses whatever cache the
        // field holds when it is called, including one swapped in by a test.
        this.vidmTenantConfigItemSupplier = this::safeLoadFromCache;

        initializeCache(tenantConfigItemCacheTtlSeconds, tenantConfigItemCacheMaxSize);
    }

    @VisibleForTesting
    private void initializeCache(final int tenantConfigItemCacheTtlSeconds, final int tenantConfigItemCacheMaxSize) {
        // A zero or negative TTL or size throws here, which fails bean creation. The property
        // defaults are 600 seconds and 10000 entries.
        if (tenantConfigItemCacheTtlSeconds <= 0 || tenantConfigItemCacheMaxSize <= 0) {
            throw new IllegalArgumentException("Tenant config item cache ttl and max size must be > 0");
        }

        // Cache keys have the form service##tenantId##configName
        final Function<String, CompletableFuture<String>> loadingFunction = cacheKey -> {
            // Each part must not itself contain "##", or the split would shift the service, tenant
            // and name into the wrong slots; a key with fewer than three parts throws on indexing.
            final String[] cacheKeyContents = cacheKey.split("##");
            final String serviceName = cacheKeyContents[0];
            final String tenantId = cacheKeyContents[1];
            final String configName = cacheKeyContents[2];

            // If handleConfigException returns null, or the item has no value, ofNullable makes
            // the Optional empty and the entry is stored as "", which safeLoadFromCache later
            // reports as absent.
            return configOperations.forTenant(tenantId).getTenantConfigItem(serviceName, tenantId, configName,
                            WITH_DEFAULT_VALUE)
                    .thenApply(TenantConfigItemMedia::getValue)
                    .exceptionally(ex -> handleConfigException(serviceName, configName, ex))
                    .thenApply(Optional::ofNullable)
                    .thenApply(configValueOpt -> {
                        log.debug("Fetched tenant configuration: {} for configName: {}", configValueOpt, configName);

                        return configValueOpt.orElse(StringUtils.EMPTY);
                    });
        };

        log.info("Creating tenant config item cache with ttl seconds: {}, max size: {}",
                tenantConfigItemCacheTtlSeconds, tenantConfigItemCacheMaxSize);

        this.tenantConfigItemCache = new LoadingCacheService<>(loadingFunction,
                Duration.ofSeconds(tenantConfigItemCacheTtlSeconds), tenantConfigItemCacheMaxSize, false, 0,
                Duration.ofSeconds(1), executor);
    }

    @PostConstruct
    public void registerNotificationConsumer() {
        // changeListener comes from the superclass constructor. Registering in a PostConstruct
        // method means the consumer is added only after the cache exists.
        changeListener.registerConsumer(event -> {
            // The two media-type checks are independent, so an event matching neither is ignored.
            if ("application/vnd.vmware.vidm.cds.tenant.item+json".equals(event.getMediaType())) {
                if (event.getTenantId().isPresent()) {
                    final String cacheKey = getCacheKey(event.getService(), event.getTenantId().get(), event.getName());

                    // Only refreshes keys already cached, so a notification for an item nobody has
                    // requested does not trigger a load.
                    if (tenantConfigItemCache.getValue(cacheKey).isPresent()) {
                        log.info("Refreshing tenant config item {} for service {} tenant {} from cache",
                                event.getName(), event.getService(), event.getTenantId());

                        tenantConfigItemCache.refresh(cacheKey);
                    } else {
                        log.info("Ignoring notification since item {} is not in cache", cacheKey);
                    }
                } else {
                    log.warn("Received notification without tenantId for tenant config item {}", event.getName());
                }
            }

            // Entries are loaded WITH_DEFAULT_VALUE, so a metadata change can alter any cached
            // value for any tenant, and the cache is therefore cleared wholesale rather than per
            // key.
            if ("application/vnd.vmware.vidm.cds.tenant.item.metadata+json".equals(event.getMediaType())) {
                log.info("Clearing all items in tenant config item cache since metadata has changed");

                tenantConfigItemCache.invalidateAllEntries();
            }
        });
    }

    //
    // Accessors
    //
    public VidmTenantConfigItemSupplier getVidmTenantConfigItemSupplier() {
        return vidmTenantConfigItemSupplier;
    }

    //
    // Tenant config item values
    //
    public CompletableFuture<Optional<List<String>>> getAllowedRedirects(final String tenantId) {
        // Splits a comma-separated value, trims each part and drops blank parts. For example, "
        // a.com, ,b.com" gives [a.com, b.com], while ", ," gives an empty list, which is filtered
        // to an empty Optional.
        return safeLoadFromCache(tenantId, ALLOWED_REDIRECTS)
                .thenApply(configValueOpt -> configValueOpt
                        .map(configValue -> Stream.of(configValue.split(",")).map(StringUtils::trim)
                                .filter(StringUtils::isNotBlank).collect(Collectors.toList()))
                        .filter(CollectionUtils::isNotEmpty))
                .exceptionally(ex -> {
                    log.warn("Unable to parse config value for {}. Ignoring", ALLOWED_REDIRECTS, ex);

                    return Optional.empty();
                });
    }

    public CompletableFuture<Map<String, List<String>>> getForceAuthContextMapping(final String tenantId) {
        // Falls back to an empty map when the item is absent, blank, or safeDeserialize yields
        // nothing for it.
        return safeLoadFromCache(tenantId, FORCE_AUTHN_CONTEXT_MAPPING, Map.class)
                .thenApply(opt -> opt.orElse(Collections.emptyMap()));
    }

    public Optional<ResiliencyConfiguration> getTenantResiliencyConfiguration(final String tenantId) {
        // Unlike the other getters, this one reads synchronously through getValue and returns an
        // Optional directly rather than a future. A blank cached value is treated as absent before
        // deserialization is tried.
        return tenantConfigItemCache.getValue(getCacheKey("vidm", tenantId, ORG_RESILIENCY_CONFIG_ARTIFACT_NAME))
                .filter(StringUtils::isNotBlank)
                .map(value -> safeDeserialize(value, ResiliencyConfiguration.class))
                .flatMap(Function.identity());
    }

    public CompletableFuture<String> getTenantContentSecurityPolicy(final String tenantId) {
        return safeLoadFromCache(tenantId, ORG_CONTENT_SECURITY_POLICY_ORG_ARTIFACT)
                .thenApply(contentSecurityDomainsOpt -> contentSecurityDomainsOpt.orElse(StringUtils.EMPTY));
    }

    public CompletableFuture<Boolean> isEnterpriseServiceInTestMode(String tenantId) {
        // True only for ENT_SERVICES_TEST_IN_PROGRESS. An absent, blank or any other value gives
        // false.
        return safeLoadFromCache(tenantId, ORG_ENTERPRISE_SERVICE_ROLLOUT_STATUS_CONFIG)
                .thenApply(configValueOpt -> configValueOpt
                        .filter(configValue -> ENT_SERVICES_TEST_IN_PROGRESS.equals(configValue))
                        .isPresent());
    }

    public CompletableFuture<Boolean> isEnterpriseServiceUsedForAuthentication(String tenantId) {
        // True for either ENT_SERVICES_LIVE or ENT_SERVICES_TEST_IN_PROGRESS, so test mode implies
        // the service is used for authentication.
        return safeLoadFromCache(tenantId, ORG_ENTERPRISE_SERVICE_ROLLOUT_STATUS_CONFIG)
                .thenApply(configValueOpt -> configValueOpt
                        .filter(configValue -> ENT_SERVICES_LIVE.equals(configValue)
                                || ENT_SERVICES_TEST_IN_PROGRESS.equals(configValue))
                        .isPresent());
    }

    public CompletableFuture<String> getLoginDisclaimerContent(final String tenantId) {
        // Uses the "federation" service in the key, so it reads a different cache entry than a
        // "vidm" lookup of the same name would.
        return safeLoadFromCache("federation", tenantId, LOGIN_DISCLAIMER_CONTENT)
                .thenApply(loginDisclaimerContentOpt -> loginDisclaimerContentOpt.orElse(StringUtils.EMPTY));
    }

    /**
     * Gets the default value of the metadata for {@code federation/loginDisclaimerContent}.
     *
     * @return default disclaimer value
     */
    public CompletableFuture<String> getDefaultLoginDisclaimerContent() {
        // Bypasses the cache and asks MetadataOperations on every call. On failure the future
        // completes with whatever handleConfigException returns.
        return metadataOperations.getTenantItemMetadata("federation", LOGIN_DISCLAIMER_CONTENT)
                .thenApply(TenantItemMetadataMedia::getDefaultValue)
                .exceptionally(
                        ex -> handleConfigException("federation", LOGIN_DISCLAIMER_CONTENT, ex));
    }

    /**
     * Saves the metadata for {@code federation/loginDisclaimerContent} with the given default value.
     *
     * @param disclaimerContent
     *              disclaimer value to set default value to
     * @return the saved default value
     */
    public CompletableFuture<String> setDefaultLoginDisclaimerContent(final String disclaimerContent) {
        // Also bypasses the cache. A tenant item metadata notification for this save, if one
        // arrives, clears the whole cache through the registered consumer.
        return metadataOperations.saveTenantItemMetadata(
                "federation",
                new TenantItemMetadataMedia()
                        .withName(LOGIN_DISCLAIMER_CONTENT)
                        .withService("federation")
                        .withDescription("Login disclaimer content (html)")
                        .withOverridable(true)
                        .withSensitive(false)
                        .withAuditable(true)
                        .withNotifiable(true)
                        .withDefaultValue(disclaimerContent))
                .thenApply(TenantItemMetadataMedia::getDefaultValue)
                .exceptionally(ex -> {
                    // The fallback value from handleConfigException is discarded here and the
                    // error is rethrown wrapped, so callers see a failed save, unlike the lookup
                    // methods.
                    handleConfigException("federation", LOGIN_DISCLAIMER_CONTENT, ex);

                    throw new CompletionException(ex);
                });
    }

    //
    // Feature Flags
    //
    public CompletableFuture<Boolean> isNonStrictStrategyEnabled(final String tenantId) {
        // Each flag below is read under the "vidm" service and parsed with Boolean.valueOf, so
        // only "true" in any letter case gives true. For example, "yes" gives false, and an absent
        // or blank value falls back to false.
        return safeGetFeatureFlag(tenantId, ORG_FALLBACK_WHEN_USER_NOT_FOUND).thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isOrgIamModeEnabled(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ORG_ENABLE_IAM_MODE).thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isIdentifyUserByEmailEnabled(final String tenantId) {
        return safeGetFeatureFlag(tenantId, USE_EMAIL_ID_FROM_WS1_APP_FOR_USER_IDENTIFICATION)
                .thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isUsingPersistenceCookie(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ISSUE_PERSISTENCE_COOKIE).thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isEncryptionCertEnabled(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ENCRYPTION_CERT_ENABLED).thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isSystemLoginEnabled(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ORG_SYSTEM_LOGIN_ENABLED).thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isSamlPassThroughClaimsEnabledForIdpInTenant(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ORG_ENABLE_SAML_PASS_THROUGH_CLAIMS_IN_SAML_IDP)
                .thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isTermsAndConditionsAccepted(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ORG_ACCEPTED_TERMS_CONDITIONS)
                .thenApply(isTermsAndConditionAcceptedOpt -> isTermsAndConditionAcceptedOpt.orElse(false));
    }

    public CompletableFuture<Boolean> isPasswordCachingEnabled(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ORG_ALWAYS_CACHE_USER_PASSWORD).thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<Boolean> isTokenFingerprintEnabled(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ORG_ENABLE_TOKEN_FINGERPRINT).thenApply(opt -> opt.orElse(false));
    }

    public CompletableFuture<TokenFingerprintConfig> getTokenFingerprintConfig(final String tenantId) {
        // When the item is absent, blank or cannot be deserialized, a newly constructed
        // TokenFingerprintConfig is returned rather than null.
        return safeLoadFromCache(tenantId, ORG_TOKEN_FINGERPRINT_CONFIG, TokenFingerprintConfig.class)
                .thenApply(configOpt -> configOpt.orElse(new TokenFingerprintConfig()));
    }

    public CompletableFuture<Boolean> isUserGroupIntegrationEnabled(final String tenantId) {
        return safeGetFeatureFlag(tenantId, ORG_ENABLE_USERGROUP_SERVICE_INTEGRATION)
                .thenApply(opt -> opt.orElse(false));
    }

    //
    // Helper methods
    //
    private CompletableFuture<Optional<String>> safeLoadFromCache(final String tenantId, final String configName) {
        // Defaults the service part of the key to "vidm".
        return safeLoadFromCache("vidm", tenantId, configName);
    }

    private CompletableFuture<Optional<String>> safeLoadFromCache(final String serviceName, final String tenantId,
            final String configName) {
        // Blank values, including the "" the loader stores for a missing item, become an empty
        // Optional. Any failure of the cache future is also turned into an empty Optional, so
        // callers never see an exception from this lookup.
        return tenantConfigItemCache.get(getCacheKey(serviceName, tenantId, configName))
                .thenApply(configValueOpt -> configValueOpt.filter(StringUtils::isNotBlank))
                .exceptionally(ex -> Optional.empty());
    }

    private <T> CompletableFuture<Optional<T>> safeLoadFromCache(final String tenantId, final String configName,
            final Class<T> configValueClass) {
        // Deserializes only a non-blank value. When safeDeserialize yields nothing, the result is
        // empty, and it is flattened to avoid Optional<Optional<T>>.
        return safeLoadFromCache(tenantId, configName)
                .thenApply(
                        configValueOpt -> configValueOpt.map(value -> safeDeserialize(value, configValueClass))
                                .flatMap(Function.identity()));
    }

    private CompletableFuture<Optional<Boolean>> safeGetFeatureFlag(final String tenantId, final String configName) {
        return safeLoadFromCache("vidm", tenantId, configName)
                .thenApply(configValue -> configValue.map(Boolean::valueOf));
    }

    private String getCacheKey(final String serviceName, final String tenantId, final String configName) {
        // Produces the "##"-joined key that the loader splits apart again. For example, ("vidm",
        // "t1", "orgEnableIAMAdminUIMode") gives "vidm##t1##orgEnableIAMAdminUIMode".
        return serviceName + "##" + tenantId + "##" + configName;
    }

    /**
     * ONLY FOR unit tests.
     */
    @VisibleForTesting
    void setConfigProviderCache(final LoadingCacheService<String> tenantConfigItemCache) {
        // Replaces the cache built in the constructor. The supplier, the getters and the
        // notification consumer all read this field when they run, so they use the replacement
        // from then on.
        this.tenantConfigItemCache = tenantConfigItemCache;
    }
}
