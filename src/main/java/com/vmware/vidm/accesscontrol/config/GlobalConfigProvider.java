/*
 * Serves global config item values from a bounded, TTL-limited loading cache. Its loader fetches
 * each item from the config operations client under the service name mapped for it. Only names
 * present in the inherited allowed map are cached; any other name returns the caller's default
 * without a remote call. Push notifications call refresh to reload one name.
 * isFlagEnabledForTenant builds on getValue to read an item holding a JSON array of tenant ids as
 * a per-tenant switch. The cache is created in the constructor, which every public method relies
 * on.
 */
package com.vmware.vidm.accesscontrol.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.GlobalConfigItemMedia;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Allowed global config items are loaded on demand and stored in a local cache.
 * Any changes from ConfigService to the listed attributes are received as PUSH notifications.
 * Ref: {@link CDSMessageProcessor} for more details.
 *
 */
@Component
public class GlobalConfigProvider extends AbstractConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(GlobalConfigProvider.class);
    /**
     * A list entry equal to this, compared ignoring case, turns the flag on for every tenant.
     */
    private static final String ENABLE_FOR_ALL_TENANTS = "*";
    /**
     * Default for tenant flag lookups: an empty JSON array, which reads as off for all tenants.
     */
    private static final String DISABLED_FOR_ALL_TENANTS = "[]";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Reusable type token so the JSON array parses as a List<String>.
     */
    private static final TypeReference<List<String>> listTypeReference = new TypeReference<List<String>>() {
    };

    private ConfigOperations configOperations;
    private LoadingCacheService<String> globalConfigItemCache;

    @Autowired
    public GlobalConfigProvider(ConfigOperations configOperations,
                                @Value("${accesscontrol.global.config.cache.size:10}")
                                int globalConfigCacheMaxSize,
                                @Value("${accesscontrol.global.config.cache.ttl.seconds:3600}")
                                int globalConfigCacheTtlSeconds,
                                @Value("${accesscontrol.global.config.get.timeout.seconds:3}")
                                int globalConfigGetTimeoutSeconds,
                                @Qualifier("businessOperationsExecutor")
                                        ContextPassingExecutor executor) {

        super(executor);
        this.configOperations = configOperations;
        this.initializeCache(globalConfigCacheTtlSeconds,
                globalConfigCacheMaxSize,
                globalConfigGetTimeoutSeconds
        );

    }

    private void initializeCache(int globalConfigCacheTtlSeconds,
                                 int globalConfigCacheMaxSize,
                                 int globalConfigGetTimeoutSeconds) {

        // Zero is accepted for both values; only a negative ttl or size is rejected.
        if (globalConfigCacheTtlSeconds >= 0 && globalConfigCacheMaxSize >= 0) {

            Function<String, CompletableFuture<String>> loadingFunc = (configItemName) -> {
                // The allowed map supplies the owning service name used in the remote call.
                String serviceName = allowedGlobalConfigMap.get(configItemName);
                // Load pipeline: the remote fetch must finish within the configured timeout and
                // its value is extracted. A failure or timeout is turned into a value by
                // handleConfigException. A null result becomes the empty string, which
                // getValueOrDefault later replaces with the caller's default.
                return this.configOperations
                        .getGlobalConfigItem(serviceName, configItemName)
                        .orTimeout(globalConfigGetTimeoutSeconds, TimeUnit.SECONDS)
                        .thenApply(GlobalConfigItemMedia::getValue)
                        .exceptionally(ex -> this.handleConfigException(serviceName, configItemName, ex))
                        .thenApply(Optional::ofNullable)
                        .thenApply(valueOpt -> {
                            log.info("Loaded global config: service={} item={} value={}",
                                    serviceName, configItemName, valueOpt);
                            return valueOpt.orElse("");
                        });
            };

            log.info("Creating global config item cache with ttl seconds: {}, max size: {}",
                    globalConfigCacheTtlSeconds,
                    globalConfigCacheMaxSize);

            // The remaining arguments are passed as given, and the same executor runs the loads.
            globalConfigItemCache = new LoadingCacheService<String>(loadingFunc,
                    Duration.ofSeconds(globalConfigCacheTtlSeconds),
                    globalConfigCacheMaxSize,
                    false,
                    1,
                    Duration.ofSeconds(1),
                    executor
            );

        } else {
            throw new IllegalArgumentException("Global feature cache ttl and max size must be > 0");
        }
    }

    /**
     * Reloads a single entry by name. CDSMessageProcessor calls it when a global item change
     * arrives.
     */
    public void refresh(String configName) {
        this.globalConfigItemCache.refresh(configName);
    }

    @VisibleForTesting
    protected void clearConfigMap() {
        // Drops every cached entry, so the next get for any name loads again.
        this.globalConfigItemCache.invalidateAllEntries();
    }

    public CompletableFuture<String> getValue(String configName) {
        // Falls back to the default value inherited from the base provider.
        return getValueOrDefault(configName, DEFAULT_CONFIG_VALUE);
    }

    public CompletableFuture<String> getValue(String configName, String defaultValue) {
        return getValueOrDefault(configName, defaultValue);
    }

    /**
     * Both an empty cache result and a blank value fall back to the default. For example, a cached
     * empty or whitespace-only string with default [] yields [], while a non-blank value is
     * returned unchanged.
     */
    private CompletableFuture<String> getValueOrDefault(String configName, String defaultValue) {
        if (isConfigItemAllowed(configName)) {
            return this.globalConfigItemCache.get(configName)
                    .thenApply(optional -> optional
                            .map(configValue -> {
                                if (StringUtils.isNotBlank(configValue)) {
                                    return configValue;
                                } else {
                                    return defaultValue;
                                }
                            })
                            .orElse(defaultValue)
                    );
        } else {
            // cache only whitelisted configs that are pushed from ConfigService.
            log.debug("Global Config {} not in the list of allowed configs", configName);
            // Names outside the allowed map get no cache entry and no remote call.
            return CompletableFuture.completedFuture(defaultValue);
        }
    }

    public CompletableFuture<Boolean> isFlagEnabledForTenant(String tenantId, String itemKey) {
        // Defaulting to [] makes an absent or blank item read as disabled for everyone.
        return getValue(itemKey, DISABLED_FOR_ALL_TENANTS)
                .thenApply(value -> {
                    if (StringUtils.isBlank(value)) {
                        return false;
                    }
                    try {
                        // Worked cases: ["*"] gives true for any tenant. ["t1","t2"] with tenantId
                        // T2 gives true, since matching ignores case. [] gives false.
                        List<String> flagEnabledCanarayTenantList = objectMapper.readValue(value, listTypeReference);
                        //[] means flag is off for all tenants
                        //["*"] means flag is on for all tenants
                        //[" tenant1234"," tenant5678" ] => flag is on for only these tenants
                        boolean isEnabled = flagEnabledCanarayTenantList.stream()
                                .anyMatch(allowedTenant -> ENABLE_FOR_ALL_TENANTS.equalsIgnoreCase(allowedTenant));
                        log.debug("Config {} enabled for all tenants {}", itemKey, isEnabled);
                        // The per-tenant scan runs only when no wildcard entry was found.
                        if (!isEnabled) {
                            isEnabled = flagEnabledCanarayTenantList.stream()
                                    .anyMatch(tenantId::equalsIgnoreCase);
                            log.debug("Config {} enabled For Tenant {} as {}", itemKey, tenantId, isEnabled);
                        }
                        return isEnabled;
                    } catch (IOException e) {
                        // Malformed JSON is logged with the raw value and treated as disabled
                        // rather than failing the future.
                        log.error("Invalid value encountered {}", value, e);
                        return false;
                    }
                });
    }

    @Override
    public boolean isConfigItemAllowed(String configItem) {
        // Membership in the inherited map decides both caching and whether CDSMessageProcessor
        // refreshes on a notification.
        return allowedGlobalConfigMap.containsKey(configItem);
    }
}
