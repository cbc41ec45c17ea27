/*
 * Reads global configuration values through a string cache keyed service##name and decodes them
 * from JSON into the requested type. getConfigurationValue reads synchronously. The
 * getConfiguration overloads return futures and map both cache failures and decode failures to an
 * empty Optional. Change events for global items evict the matching key, built in the same format
 * the reads use.
 */
package com.vmware.vidm.usergroup.cds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.config.CdsChangeEvent;
import com.vmware.vidm.usergroup.cds.constants.GlobalConfig;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Uses internal cache for reading global configurations, backed up by ConfigServiceLoadingFunction
 */
@Component
public class GlobalConfigProviderUgs extends AbstractConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(GlobalConfigProviderUgs.class);

    /**
     * Values are kept as raw strings and decoded on each read, so each caller chooses its own
     * target type.
     */
    private final LoadingCacheService<String> configCache;

    /**
     * Runs the getConfiguration handlers, which decode the value.
     */
    private final ContextPassingExecutor executor;
    public static final String AUDIT_CRUD= "usergroup.audit.crud";

    @Autowired
    public GlobalConfigProviderUgs(@Qualifier("globalConfigLoadingCache") final LoadingCacheService<String> configCache,
                                   @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.configCache = configCache;
        this.executor = executor;
    }

    /**
     * Returns a configuration value of type clazz from the global config cache. The cache is loaded lazily from CDS.
     */
    public <T> Optional<T> getConfigurationValue(final GlobalConfig config, final Class<T> clazz) {
        // For a config with service "usergroup" and name "x", the key is "usergroup##x".
        String cacheKey = buildCacheKey(config);
        return configCache.getValue(cacheKey)
            .filter(StringUtils::isNotBlank)
            .flatMap(value -> deserialize(cacheKey, value, clazz));
    }

    // Variant taking a Class<T>; failures of the cache lookup yield an empty Optional.
    public <T> CompletableFuture<Optional<T>> getConfiguration(final GlobalConfig config, Class<T> clazz) {
        String cacheKey = buildCacheKey(config);

        return configCache.get(cacheKey)
            .handleAsync((value, throwable) -> {
                if (throwable != null) {
                    return Optional.empty();
                }

                // Unlike getConfigurationValue, blank values are not filtered here; deserialize
                // drops them itself.
                return value.flatMap(s -> deserialize(cacheKey, s, clazz));
            }, executor);
    }

    // The following variant takes TypeReference<T> that supports deserialization of generic type parameter T of the declared 'Optional<T>' type.
    public <T> CompletableFuture<Optional<T>> getConfiguration(final GlobalConfig config, TypeReference<T> clazz) {
        String cacheKey = buildCacheKey(config);

        return configCache.get(cacheKey)
            .handleAsync((value, throwable) -> {
                if (throwable != null) {
                    return Optional.empty();
                }

                return value.flatMap(s -> deserialize(cacheKey, s, clazz));
            }, executor);
    }

    @Override
    public void accept(CdsChangeEvent cdsChangeEvent) {
        String mediaType = cdsChangeEvent.getMediaType();
        // Only global item events are handled; other media types, such as flags, are ignored here.
        if ("application/vnd.vmware.vidm.cds.global.item+json".equals(mediaType)) {
            String service = cdsChangeEvent.getService();
            String config = cdsChangeEvent.getName();
            log.info("Clearing out cache key for service: [{}], name: [{}]", service, config);
            // Evicts the entry under the same service##name key that getConfigurationValue and
            // getConfiguration read.
            configCache.invalidate(buildCacheKey(service, config));
        }
    }

    private String buildCacheKey(final GlobalConfig config) {
        return config.getService() + CACHE_KEY_SEPARATOR + config.getName();
    }

    private String buildCacheKey(final String serviceName, final String configName) {
        return serviceName + CACHE_KEY_SEPARATOR + configName;
    }
}
