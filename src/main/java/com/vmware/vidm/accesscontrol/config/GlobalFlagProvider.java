/*
 * Serves global feature flag booleans from a bounded, TTL-limited loading cache. Each flag is
 * fetched through the features operations client under the service name mapped for it. Only flags
 * in the inherited allowed feature map are cached; any other name returns the inherited default
 * without a remote call. CDSMessageProcessor calls refresh to reload one flag on a push
 * notification, and clearConfigMap invalidates all of them.
 */
package com.vmware.vidm.accesscontrol.config;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.config.FeaturesOperations;
import com.vmware.vidm.config.GlobalFeatureFlagMedia;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GlobalFlagProvider extends AbstractConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(GlobalFlagProvider.class);
    private FeaturesOperations featuresOperations;
    private LoadingCacheService<Boolean> globalFeatureCache;

    @Autowired
    public GlobalFlagProvider(FeaturesOperations featuresOperations,
                              @Value("${accesscontrol.global.config.cache.size:10}")
                              int globalConfigCacheSize,
                              @Value("${accesscontrol.global.config.cache.ttl.seconds:3600}")
                              int globalConfigCacheTtlSeconds,
                              @Qualifier("businessOperationsExecutor")
                              ContextPassingExecutor executor) {
        super(executor);
        this.featuresOperations = featuresOperations;
        this.initializeCache(globalConfigCacheTtlSeconds, globalConfigCacheSize);
    }

    private void initializeCache(int globalFeatureCacheTtlSeconds, int globalFeatureCacheMaxSize) {
        // Zero ttl or size passes this check; only negative values throw.
        if (globalFeatureCacheTtlSeconds >= 0 && globalFeatureCacheMaxSize >= 0) {
            Function<String, CompletableFuture<Boolean>> loadingFunc = (flagName) -> {
                String serviceName = allowedGlobalFeatureMap.get(flagName);
                // A failed fetch is turned into a value by handleConfigException. A null result
                // then becomes false, so a flag that cannot be resolved loads as disabled.
                return this.featuresOperations
                        .getGlobalFeatureFlag(serviceName, flagName)
                        .thenApply(GlobalFeatureFlagMedia::isEnabled)
                        .exceptionally(ex -> this.handleConfigException(serviceName, flagName, ex))
                        .thenApply(Optional::ofNullable)
                        .thenApply(flagOpt -> {
                            log.info("Loaded global feature: service={} flag={} value={}",
                                    serviceName, flagName, flagOpt);
                            return flagOpt.orElse(false);
                        });
            };
            log.info("Creating global feature cache with ttl seconds: {}, max size: {}",
                    globalFeatureCacheTtlSeconds,
                    globalFeatureCacheMaxSize);
            // The cache runs its loads on the executor handed to the base class.
            globalFeatureCache = new LoadingCacheService<>(loadingFunc,
                    Duration.ofSeconds(globalFeatureCacheTtlSeconds),
                    globalFeatureCacheMaxSize,
                    false,
                    1,
                    Duration.ofSeconds(1),
                    executor);
        } else {
            throw new IllegalArgumentException("Global feature cache ttl and max size must be > 0");
        }
    }

    public void refresh(String configName) {
        // Reloads one flag; invoked by CDSMessageProcessor for global flag change events.
        this.globalFeatureCache.refresh(configName);
    }

    @VisibleForTesting
    public void clearConfigMap() {
        this.globalFeatureCache.invalidateAllEntries();
    }

    public CompletableFuture<Boolean> getValue(String configName) {
        if (isConfigItemAllowed(configName)) {
            // An empty cache result falls back to the inherited default feature value.
            return this.globalFeatureCache.get(configName)
                    .thenApply(optional -> optional
                            .orElse(DEFAULT_FEATURE_VALUE)
                    );
        } else {
            // cache only whitelisted configs that are pushed from ConfigService.
            log.debug("Global Feature {} not in the list of allowed configs", configName);
            // Flags outside the allowed map never reach the cache or the remote service.
            return CompletableFuture.completedFuture(DEFAULT_FEATURE_VALUE);
        }
    }

    @Override
    protected boolean isConfigItemAllowed(String configItem) {
        // Protected, yet reachable from CDSMessageProcessor because both classes share a package.
        return allowedGlobalFeatureMap.containsKey(configItem);
    }

}
