/*
 * Serves federation feature flags per tenant from a local loading cache, and writes flags and
 * their service-wide defaults through the features and metadata operations. A read goes from
 * isIPadDetectionEnabled to a cache lookup keyed by service, tenant and flag name. On a miss, the
 * cache's loading function asks the features backend and turns any absent or failed value into
 * false. The notification consumer registered after construction keeps the cache current: a change
 * to a cached tenant flag refreshes that entry, and a change to the federation flag metadata drops
 * every entry. Writes leave the cache untouched.
 */
package com.vmware.vidm.federation.cds;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.config.FeaturesOperations;
import com.vmware.vidm.config.MetadataOperations;
import com.vmware.vidm.config.TenantFeatureFlagMedia;
import com.vmware.vidm.config.TenantFlagMetadataMedia;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TenantFeatureProvider extends AbstractConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(TenantFeatureProvider.class);

    /**
     * Flag name shared by the per-tenant lookup in isIPadDetectionEnabled and by the
     * federation-wide default that the default-flag methods write and read.
     */
    public static final String IS_IPAD_DETECTION_ENABLED = "isIPadDetectionEnabled";

    private final FeaturesOperations featuresOperations;
    private final MetadataOperations metadataOperations;
    /**
     * Not final, because initializeCache assigns it after the super call and tests may replace it
     * through setTenantFeatureCache. Every read path and the notification consumer dereference it,
     * so it must be set before either runs.
     */
    private LoadingCacheService<Boolean> tenantFeatureCache;

    @Autowired
    public TenantFeatureProvider(@Value("${federation.tenant.config.cache.ttl.seconds:600}") int tenantFeatureCacheTtlSeconds,
                                 @Value("${federation.tenant.config.cache.max.size:10000}") int tenantFeatureCacheMaxSize,
                                 FeaturesOperations featuresOperations,
                                 MetadataOperations metadataOperations,
                                 FederationCdsConfigurationChangeListener changeListener,
                                 @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        super(changeListener, executor);
        this.featuresOperations = featuresOperations;
        this.metadataOperations = metadataOperations;
        this.initializeCache(tenantFeatureCacheTtlSeconds, tenantFeatureCacheMaxSize);
    }

    @VisibleForTesting
    private void initializeCache(int tenantFeatureCacheTtlSeconds, int tenantFeatureCacheMaxSize) {
        // Checking tenantFeatureCacheTtlSeconds and tenantFeatureCacheMaxSize properties for validity.
        if (tenantFeatureCacheTtlSeconds > 0 && tenantFeatureCacheMaxSize > 0) {
            // Loader for cache misses. The key must have the form service##tenant##flag as built
            // by getCacheKey; for example, federation##t1##isIPadDetectionEnabled splits into
            // federation, t1 and isIPadDetectionEnabled.
            Function<String, CompletableFuture<Boolean>> loadingFunction = cacheKey -> {
                // Retrieve service name, tenantId, feature flag name from given cacheKey
                String[] cacheKeyContents = cacheKey.split("##");
                String serviceName = cacheKeyContents[0];
                String tenantId = cacheKeyContents[1];
                String featureFlagName = cacheKeyContents[2];

                // handleConfigException turns a failure into a value before Optional.ofNullable
                // runs. A null from either the backend flag or the handler therefore ends up as
                // false below instead of failing the cache load.
                return featuresOperations.forTenant(tenantId)
                        .getTenantFeatureFlag(serviceName, tenantId, featureFlagName, WITH_DEFAULT_VALUE)
                        .thenApply(TenantFeatureFlagMedia::isEnabled)
                        .exceptionally(ex -> (Boolean) handleConfigException(serviceName, featureFlagName, ex))
                        .thenApply(Optional::ofNullable)
                        .thenApply(flagValueOpt -> {
                            log.debug("Fetched tenant feature value: {} for flag: {}", flagValueOpt, featureFlagName);
                            return flagValueOpt.orElse(false);
                        });
            };

            log.info("Creating tenant feature cache with ttl seconds: {}, max size: {}",
                tenantFeatureCacheTtlSeconds, tenantFeatureCacheMaxSize);

            // The cache runs on the same executor that is handed to the parent constructor.
            this.tenantFeatureCache = new LoadingCacheService<>(loadingFunction,
                    Duration.ofSeconds(tenantFeatureCacheTtlSeconds),
                    tenantFeatureCacheMaxSize,
                    false,
                    0,
                    Duration.ofSeconds(1),
                    executor
            );
        } else {
            throw new IllegalArgumentException("Tenant config item cache ttl and max size must be > 0");
        }
    }

    /**
     * Registers a single consumer on the shared change listener. Events with any other media type
     * pass both checks below and are ignored.
     */
    @PostConstruct
    public void registerNotificationConsumer() {
        changeListener.registerConsumer(event -> {
            // Watch only tenant flag media type
            if ("application/vnd.vmware.vidm.cds.tenant.flag+json".equals(event.getMediaType())) {
                if (event.getTenantId().isPresent()) {
                    // Reads always build keys with service federation, so an event for another
                    // service finds no entry here and is only logged.
                    String cacheKey = this.getCacheKey(event.getService(), event.getTenantId().get(), event.getName());

                    // Only entries already in the cache are refreshed, so a notification never
                    // loads a flag that no caller has read.
                    if (tenantFeatureCache.getValue(cacheKey).isPresent()) {
                        log.info("Refreshing tenant feature {} for service {} tenant {} from cache",
                                event.getName(),
                                event.getService(),
                                event.getTenantId());

                        tenantFeatureCache.refresh(cacheKey);
                    } else {
                        log.info("Ignoring notification since item {} is not in cache", cacheKey);
                    }
                } else {
                    log.warn("Received notification without tenantId for tenant feature {}", event.getName());
                }
            }

            // Watch flag metadata media type for federation service
            if ("application/vnd.vmware.vidm.cds.tenant.flag.metadata+json".equals(event.getMediaType()) &&
                    event.getService().equals("federation")) {
                // Drops every entry, not just the named flag, so the next read of any tenant flag
                // goes back through the loading function.
                log.info("Clearing all items for Federation service from cache since feature flag metadata has changed");
                //clear cache to remove any items from previous tenant feature flag metadata
                tenantFeatureCache.invalidateAllEntries();
            }
        });
    }

    /**
     * Publishes the federation-wide default for the iPad detection flag. Field values and failure
     * handling are in setDefaultFeatureFlag.
     */
    public CompletableFuture<Boolean> setDefaultIPadDetectionFlag(Boolean defaultValue) {
        return setDefaultFeatureFlag(IS_IPAD_DETECTION_ENABLED, "IPad detection feature flag", defaultValue);
    }

    public CompletableFuture<Boolean> isDefaultIPadDetectionEnabled() {
        return isDefaultFeatureFlagEnabled(IS_IPAD_DETECTION_ENABLED);
    }

    /**
     * Saves the flag for the federation service without touching the cache. The future completes
     * with the enabled value returned by the save.
     */
    public CompletableFuture<Boolean> setTenantFeatureFlag(String tenantId, String featureFlag, Boolean enabled) {
        log.info("Save tenant {} feature flag {} with value {}", tenantId, featureFlag, enabled);
        TenantFeatureFlagMedia tenantFeatureFlag = new TenantFeatureFlagMedia()
                .withService("federation")
                .withTenantId(tenantId)
                .withName(featureFlag);

        tenantFeatureFlag.setEnabled(enabled);

        return featuresOperations.saveTenantFeatureFlag("federation", tenantId, tenantFeatureFlag)
                                 .thenApply(TenantFeatureFlagMedia::isEnabled)
                                 .exceptionally(ex -> {
                                     handleConfigException(tenantFeatureFlag.getService(), tenantFeatureFlag.getName(), ex);
                                     throw new CompletionException(ex);
                                 });
    }

    public CompletableFuture<Boolean> isIPadDetectionEnabled(String tenantId) {
        return this.isTenantFeatureFlagEnabled(tenantId, IS_IPAD_DETECTION_ENABLED);
    }

    private CompletableFuture<Boolean> setDefaultFeatureFlag(String featureFlag,
                                                             String description,
                                                             Boolean defaultValue) {
        // The service is fixed to federation, the same service that the metadata branch of
        // registerNotificationConsumer checks before clearing the cache.
        TenantFlagMetadataMedia tenantFlagMetadata = new TenantFlagMetadataMedia()
                .withName(featureFlag)
                .withService("federation")
                .withDescription(description)
                .withOverridable(true)
                .withAuditable(true)
                .withNotifiable(true)
                .withDefaultValue(defaultValue);

        // Completes with the default value returned by the save. Failures are handled as in
        // setTenantFeatureFlag and rethrown.
        return metadataOperations.saveTenantFlagMetadata("federation", tenantFlagMetadata)
                .thenApply(TenantFlagMetadataMedia::getDefaultValue)
                .exceptionally(ex -> {
                    handleConfigException("federation", featureFlag, ex);
                    throw new CompletionException(ex);
                });
    }

    /**
     * A failure here is not rethrown: the future completes with whatever handleConfigException
     * returns.
     */
    private CompletableFuture<Boolean> isDefaultFeatureFlagEnabled(String featureFlag) {
        return metadataOperations.getTenantFlagMetadata("federation", featureFlag)
                .thenApply(TenantFlagMetadataMedia::getDefaultValue)
                .exceptionally(ex -> handleConfigException("federation", featureFlag, ex));
    }

    private CompletableFuture<Boolean> isTenantFeatureFlagEnabled(String tenantId, String featureFlag) {
        return safeGetFeatureFlag(tenantId, featureFlag)
                    // If the flag is not found, return false
                    .thenApply(ipadDetectionEnabled -> ipadDetectionEnabled.orElse(false));
    }

    /**
     * Returns the cache's future. On a miss, that future runs the loading function built in
     * initializeCache.
     */
    private CompletableFuture<Optional<Boolean>> safeGetFeatureFlag(String tenantId, String configName) {
        return this.tenantFeatureCache.get(this.getCacheKey("federation", tenantId, configName));
    }

    /**
     * Field order must match the split in the loading function: index 0 is the service, 1 the
     * tenant, 2 the flag.
     */
    private String getCacheKey(String serviceName, String tenantId, String configName) {
        return serviceName + "##" + tenantId + "##" + configName;
    }

    /**
     * Replaces the cache built in the constructor. The registered consumer reads this field on
     * each event, so it acts on the replacement too.
     */
    @VisibleForTesting
    void setTenantFeatureCache(LoadingCacheService<Boolean> tenantFeatureCache) {
        this.tenantFeatureCache = tenantFeatureCache;
    }
}
