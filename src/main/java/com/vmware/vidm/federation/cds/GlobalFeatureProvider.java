/*
 * Serves global feature flags stored in CDS through a local loading cache keyed by service and
 * flag name joined with the ## separator. A cache miss loads the flag through FeaturesOperations;
 * a flag that does not exist is cached as an empty Optional, while other load failures fail the
 * load. Writes save through FeaturesOperations and then refresh the entry, and a consumer
 * registered with the shared change listener refreshes entries already cached when a global-flag
 * change arrives. Readers turn a missing flag into false.
 */
package com.vmware.vidm.federation.cds;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.config.FeaturesOperations;
import com.vmware.vidm.config.GlobalFeatureFlagMedia;
import com.vmware.vidm.federation.GlobalConstants;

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
public class GlobalFeatureProvider extends AbstractConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(GlobalFeatureProvider.class);

    public static final String AUDIT_DISABLED_PROPERTY = "audit.disabled";

    public static final String REST_TOKEN_PUBLISHING_ENABLED = "restTokenPublishingEnabled";

    private FeaturesOperations featuresOperations;

    /**
     * Each value is an Optional<Boolean>, and empty means CDS reported the flag as not found.
     */
    private LoadingCacheService<Optional<Boolean>> globalFeatureCache;

    @Autowired
    public GlobalFeatureProvider(@Value("${federation.global.config.cache.ttl.seconds:3600}") int globalFeatureCacheTtlSeconds,
                                 @Value("${federation.global.config.cache.max.size:1000}") int globalFeatureCacheMaxSize,
                                 FeaturesOperations featuresOperations,
                                 FederationCdsConfigurationChangeListener changeListener,
                                 @Qualifier("businessOperationsExecutorFederation")
                                 ContextPassingExecutor executor) {
        super(changeListener, executor);
        this.featuresOperations = featuresOperations;
        // The cache is built in the constructor, so it exists before the PostConstruct consumer or
        // any reader uses it; invalid settings stop bean creation.
        initializeCache(globalFeatureCacheTtlSeconds, globalFeatureCacheMaxSize);
    }

    @VisibleForTesting
    protected void initializeCache(int globalFeatureCacheTtlSeconds, int globalFeatureCacheMaxSize) {

        // The properties default to 3600 seconds and 1000 entries; zero or negative values are
        // rejected.
        if (globalFeatureCacheTtlSeconds <= 0 || globalFeatureCacheMaxSize <= 0) {
            throw new IllegalArgumentException("Global feature cache ttl and max size must be > 0");
        }

        Function<String, CompletableFuture<Optional<Boolean>>> loadingFunc = cacheKey -> {
            // Splits the key into service and flag: federation##audit.disabled gives federation
            // and audit.disabled, and any components after the second are ignored.
            String[] cacheKeyComponents = cacheKey.split(CACHE_KEY_SEPARATOR);
            String serviceName = cacheKeyComponents[0];
            String flagName = cacheKeyComponents[1];
            // handleConfigException turns a not-found failure into null, which ofNullable maps to
            // an empty Optional so the absence is cached; any other failure is rethrown and the
            // load fails.
            return featuresOperations.getGlobalFeatureFlag(serviceName, flagName)
                    .thenApply(GlobalFeatureFlagMedia::isEnabled)
                    .exceptionally(ex -> this.handleConfigException(serviceName, flagName, ex))
                    .thenApply(Optional::ofNullable)
                    .thenApply(flagOpt -> {
                        log.info("Loaded global feature: service={} flag={} value={}",
                                serviceName, flagName, flagOpt);
                        return flagOpt;
                    });
        };

        log.info("Creating global feature cache with ttl seconds: {}, max size: {}",
                globalFeatureCacheTtlSeconds, globalFeatureCacheMaxSize);
        // Passes the base class's no-refresh-on-expiry and retry-once constants and a one-second
        // duration, together with the shared executor.
        this.globalFeatureCache = new LoadingCacheService<>(loadingFunc, Duration.ofSeconds(globalFeatureCacheTtlSeconds),
                globalFeatureCacheMaxSize, DO_NOT_REFRESH_ON_EXPIRY, RETRY_ONCE, Duration.ofSeconds(1), this.executor);
    }

    @PostConstruct
    public void registerNotificationConsumer() {
        changeListener.registerConsumer(event -> {
            if ("application/vnd.vmware.vidm.cds.global.flag+json".equals(event.getMediaType())) {
                String servcieName = event.getService();
                String flagName = event.getName();
                String cacheKey = getCacheKey(servcieName, flagName);
                // Refreshes only when getValue reports an entry for the key, so notifications for
                // other flags cause no CDS call here.
                if (globalFeatureCache.getValue(cacheKey).isPresent()) {
                    log.info("Refreshing global feature {} for service {} from cache",
                            event.getName(), event.getService());
                    globalFeatureCache.refresh(cacheKey);
                } else {
                    log.info("Ignoring notification since item {} is not in cache", cacheKey);
                }
            }
        });
    }

    public Boolean isAuditDisabled() {
        String cacheKey = getCacheKey(GlobalConstants.SERVICE_NAME, AUDIT_DISABLED_PROPERTY);
        // Reads synchronously: no entry, or an entry holding an empty Optional, both give false.
        return globalFeatureCache.getValue(cacheKey)
                .flatMap(Function.identity())
                .orElse(false);
    }

    public CompletableFuture<Boolean> setAuditDisabled(boolean auditDisabled) {
        GlobalFeatureFlagMedia globalFeatureFlagListMedia = new GlobalFeatureFlagMedia()
                .withName(AUDIT_DISABLED_PROPERTY)
                .withService(GlobalConstants.SERVICE_NAME);
        globalFeatureFlagListMedia.setEnabled(auditDisabled);
        return setGlobalFeature(globalFeatureFlagListMedia);
    }

    public CompletableFuture<Boolean> getRestTokenPublishingEnabled() {
        String cacheKey = getCacheKey(GlobalConstants.SERVICE_NAME, REST_TOKEN_PUBLISHING_ENABLED);
        // Unlike isAuditDisabled, this goes through the asynchronous get; a flag that CDS does not
        // have logs a warning and resolves to false.
        return globalFeatureCache.get(cacheKey)
                .thenApply(flagOptOpt -> flagOptOpt
                        .flatMap(Function.identity())
                        .orElseGet(() -> {
                            log.warn("Global flag RestTokenPublishingEnabled is not found, default to false");
                            return false;
                        }));
    }

    public CompletableFuture<Boolean> setRestTokenPublishingEnabled(final Boolean restTokenPublishingEnabled) {
        GlobalFeatureFlagMedia globalFeatureFlagMedia = new GlobalFeatureFlagMedia()
                .withName(REST_TOKEN_PUBLISHING_ENABLED)
                .withService(GlobalConstants.SERVICE_NAME);
        globalFeatureFlagMedia.setEnabled(restTokenPublishingEnabled);
        return setGlobalFeature(globalFeatureFlagMedia);
    }

    private CompletableFuture<Boolean> setGlobalFeature(GlobalFeatureFlagMedia featureFlagMedia) {
        String serviceName = featureFlagMedia.getService();
        String flagName = featureFlagMedia.getName();
        // Resolves to the enabled value in the media CDS returns after the save, not the requested
        // value.
        return featuresOperations.saveGlobalFeatureFlag(serviceName, featureFlagMedia)
                .thenApply(savedFlagMedia -> {
                    // Refresh the cached flag right away instead of waiting for the change notification
                    globalFeatureCache.refresh(getCacheKey(serviceName, flagName));
                    return savedFlagMedia.isEnabled();
                })
                .exceptionally(ex -> {
                    // Used here only for logging. A not-found failure returns null and the next
                    // line still fails the future, while other failures throw from inside
                    // handleConfigException, so every failed save completes exceptionally.
                    this.handleConfigException(serviceName, flagName, ex);
                    throw new CompletionException(ex);
                });
    }

    private String getCacheKey(String serviceName, String flagName) {
        // For example, federation and restTokenPublishingEnabled give
        // federation##restTokenPublishingEnabled.
        return serviceName + CACHE_KEY_SEPARATOR + flagName;
    }


    /**
     * Replaces the cache built in the constructor, letting tests supply their own.
     */
    @VisibleForTesting
    void setGlobalFeatureCache(LoadingCacheService<Optional<Boolean>> globalFeatureCache) {
        this.globalFeatureCache = globalFeatureCache;
    }

}
