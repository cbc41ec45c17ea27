/*
 * Serves per-tenant config item values from a TTL-limited loading cache keyed by tenant id and
 * item name joined with a colon. The loader splits that key back apart, looks up the owning
 * service in the inherited allowed map and asks the tenant-scoped config client for the item.
 * Reads come in an async form, fetchTenantConfig, and a synchronous form, fetchTenantConfigValue,
 * which getTenantConfigValue wraps. Names outside the allowed map return a default without
 * touching the cache. CDSMessageProcessor drives refresh for one tenant key and clearConfigMap for
 * metadata changes.
 */
package com.vmware.vidm.accesscontrol.config;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.TenantConfigItemMedia;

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
public class TenantConfigProvider extends AbstractConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(TenantConfigProvider.class);
    private ConfigOperations configOperations;
    /**
     * Sent as the allow-default argument of every tenant item lookup.
     */
    private static final boolean ALLOW_DEFAULT = true;
    /**
     * Joins tenant id and item name into one cache key; the loader splits on it again.
     */
    private static final String SEPARATOR = ":";
    private LoadingCacheService<String> tenantConfigItemCache;

    @Autowired
    public TenantConfigProvider(ConfigOperations configOperations,
                                @Value("${accesscontrol.tenant.config.cache.size:10000}")
                                int tenantConfigItemCacheMaxSize,
                                @Value("${accesscontrol.tenant.config.cache.ttl.seconds:600}")
                                int tenantConfigItemCacheTtlSeconds,
                                @Qualifier("businessOperationsExecutor")
                                ContextPassingExecutor executor) {
        super(executor);
        this.configOperations = configOperations;
        this.initializeCache(tenantConfigItemCacheTtlSeconds,
                tenantConfigItemCacheMaxSize
        );
    }

    private void initializeCache(int tenantConfigItemCacheTtlSeconds, int tenantConfigItemCacheMaxSize) {
        // Zero passes; only a negative ttl or size is rejected.
        if (tenantConfigItemCacheTtlSeconds >= 0 && tenantConfigItemCacheMaxSize >= 0) {
            Function<String, CompletableFuture<String>> loadingFunction = (cacheKey) -> {
                // For example, key t1:itemA splits into tenant t1 and item itemA; only the first
                // two pieces are read.
                String[] cacheKeyContents = cacheKey.split(SEPARATOR);
                String tenantId = cacheKeyContents[0];
                String configName = cacheKeyContents[1];
                String serviceName = allowedTenantConfigMap.get(configName);
                // The client is scoped to the tenant before the call. A failure becomes a value
                // through handleConfigException, and a null result becomes the empty string.
                return this.configOperations.forTenant(tenantId)
                        .getTenantConfigItem(serviceName, tenantId, configName, ALLOW_DEFAULT)
                        .thenApply(TenantConfigItemMedia::getValue)
                        .exceptionally(ex -> this.handleConfigException(serviceName, configName, ex))
                        .thenApply(Optional::ofNullable)
                        .thenApply(configValueOpt -> {
                            log.debug("Fetched tenant configuration: {} for tenant: {}", configName, tenantId);
                            return configValueOpt.orElse("");
                        });
            };
            log.info("Creating tenant config item cache with ttl seconds: {}, max size: {}",
                    tenantConfigItemCacheTtlSeconds,
                    tenantConfigItemCacheMaxSize);
            // Same argument layout as the global caches, except that the fifth value is 0 here.
            tenantConfigItemCache = new LoadingCacheService<>(loadingFunction,
                    Duration.ofSeconds(tenantConfigItemCacheTtlSeconds),
                    tenantConfigItemCacheMaxSize,
                    false,
                    0,
                    Duration.ofSeconds(1),
                    executor);
        } else {
            throw new IllegalArgumentException("Tenant config item cache ttl and max size must be > 0");
        }
    }

    @VisibleForTesting
    public void clearConfigMap() {
        // Invalidates entries for every tenant at once; used when a tenant item metadata change
        // arrives.
        this.tenantConfigItemCache.invalidateAllEntries();
    }

    public void refresh(Optional<String> tenantId, String configItem) {
        // Without a tenant id no key can be built, so the event is only logged and nothing is
        // refreshed.
        if (tenantId.isPresent()) {
            tenantConfigItemCache.refresh(buildTenantCacheKey(tenantId.get(), configItem));
        } else {
            log.warn("Received notification without tenantId for tenant config item {}", configItem);
        }
    }

    public CompletableFuture<String> fetchTenantConfig(final String tenantId, final String configName) {

        if (isConfigItemAllowed(configName)) {
            // Only an empty cache result falls back to the default. A loaded empty string is
            // returned unchanged, whereas GlobalConfigProvider replaces blanks.
            return this.tenantConfigItemCache.get(buildTenantCacheKey(tenantId, configName))
                    .thenApply(optional -> optional
                            .orElse(DEFAULT_CONFIG_VALUE)
                    );
        } else {
            // cache only whitelisted configs that are pushed from ConfigService.
            log.debug("Tenant Config {} not in the list of allowed configs", configName);
            return CompletableFuture.completedFuture(DEFAULT_CONFIG_VALUE);
        }

    }

    public CompletableFuture<String> getTenantConfigValue(final String tenantId,
                                                          final String configName,
                                                          String defaultValue) {
        // The value is resolved synchronously on the caller's thread, then wrapped in an already
        // completed future.
        return CompletableFuture.completedFuture(fetchTenantConfigValue(tenantId, configName, defaultValue));
    }

    public String fetchTenantConfigValue(final String tenantId, final String configName, String defaultValue) {

        if (isConfigItemAllowed(configName)) {
            // Reads through the cache's synchronous getValue. An empty Optional yields the
            // caller's default, while a cached empty string is returned as it is.
            return this.tenantConfigItemCache.getValue(buildTenantCacheKey(tenantId, configName))
                    .orElse(defaultValue);
        } else {
            // cache only whitelisted configs that are pushed from ConfigService.
            log.debug("Tenant Config {} not in the list of allowed configs", configName);
            return defaultValue;
        }

    }

    private String buildTenantCacheKey(final String tenantId, final String configName) {
        // Must match the format the loader splits: tenant t1 and item itemA give t1:itemA.
        return tenantId + SEPARATOR + configName;
    }

    /**
     * Checks whether the tenant config item is in the list of allowed configs.
     */
    @Override
    public boolean isConfigItemAllowed(String configItem) {
        // CDSMessageProcessor also consults this to decide whether a notification needs a refresh.
        return allowedTenantConfigMap.containsKey(configItem);
    }


}
