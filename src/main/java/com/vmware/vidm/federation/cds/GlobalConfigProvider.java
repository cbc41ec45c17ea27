/*
 * Serves global configuration items to the federation service, read through a local loading cache
 * keyed by service and item name. On a cache miss, the constructor-built loader fetches the item
 * through ConfigOperations and stores its raw string value. After construction, a change-listener
 * consumer refreshes cached entries when a matching global-item notification arrives. Public
 * getters read the cache and turn the raw string into a typed result, falling back to an empty
 * Optional, an empty string or an empty map instead of failing.
 */
package com.vmware.vidm.federation.cds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.GlobalConfigItemMedia;
import com.vmware.vidm.federation.GlobalConstants;
import com.vmware.vidm.federation.cds.media.Ws1SupportConfigurationMedia;

import io.vertx.core.json.jackson.JacksonCodec;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("fedGlobalConfigProvider")
public class GlobalConfigProvider extends AbstractConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(GlobalConfigProvider.class);

    /**
     * Item names that the getters below pass to getCacheKey, each paired with a service name.
     */
    public static final String AUTH_TYPE_SERVICE_OVERRIDE = "authTypeServiceOverride";
    public static final long DEFAULT_AUTH_TOKEN_MAX_BYTES = 4000;
    public static final String GLOBAL_RESILIENCY_CONFIG_ARTIFACT_NAME = "globalResiliencyConfiguration";
    public static final String WS1_SUPPORT_CONFIG_ARTIFACT_NAME = "ws1SupportConfiguration";
    public static final String CLUSTER_ID = "clusterId";
    private static final String EMPTY_STRING = "";

    /**
     * Used only by the cache loader, which captures this field in its lambda.
     */
    private ConfigOperations configOperations;

    /**
     * Values are raw strings, with an empty string standing for a missing item; keys come from
     * getCacheKey.
     */
    private LoadingCacheService<String> globalConfigItemCache;

    /**
     * Passes the listener and executor to the superclass, which exposes them as changeListener and
     * this.executor for the cache and the notification consumer.
     */
    @Autowired
    public GlobalConfigProvider(@Value("${federation.global.config.cache.ttl.seconds:3600}") int globalConfigCacheTtlSeconds,
                                @Value("${federation.global.config.cache.max.size:1000}") int globalConfigCacheMaxSize,
                                ConfigOperations configOperations,
                                FederationCdsConfigurationChangeListener changeListener,
                                @Qualifier("businessOperationsExecutorFederation")
                                ContextPassingExecutor executor) {
        super(changeListener, executor);
        this.configOperations = configOperations;
        initializeCache(globalConfigCacheTtlSeconds, globalConfigCacheMaxSize);
    }

    @VisibleForTesting
    protected void initializeCache(int globalConfigCacheTtlSeconds, int globalConfigCacheMaxSize) {
        // A non-positive TTL or size fails bean creation; the defaults are 3600 seconds and 1000
        // entries.
        if (globalConfigCacheTtlSeconds <= 0 || globalConfigCacheMaxSize <= 0) {
            throw new IllegalArgumentException("Global feature cache ttl and max size must be > 0");
        }

        // A missing item becomes the empty string, so it is cached like any other value; other
        // failures fail the load.
        Function<String, CompletableFuture<String>> loadingFunc = cacheKey -> {
            // The key was built by getCacheKey, so element 0 is the service name and element 1 is
            // the item name.
            String[] cacheKeyComponents = cacheKey.split(CACHE_KEY_SEPARATOR);
            String serviceName = cacheKeyComponents[0];
            String configItemName = cacheKeyComponents[1];
            // The exceptionally stage sits before ofNullable, so whatever handleConfigException
            // returns, null included, goes through the same empty-string fallback.
            return configOperations.getGlobalConfigItem(serviceName, configItemName)
                    .thenApply(GlobalConfigItemMedia::getValue)
                    .exceptionally(ex -> this.handleConfigException(serviceName, configItemName, ex))
                    .thenApply(Optional::ofNullable)
                    .thenApply(valueOpt -> {
                        log.info("Loaded global config: service={} item={} value={}",
                                serviceName, configItemName, valueOpt);
                        // Every getter treats blank values as absent.
                        return valueOpt.orElse(EMPTY_STRING);
                    });
        };

        log.info("Creating global config item cache with ttl seconds: {}, max size: {}",
                globalConfigCacheTtlSeconds, globalConfigCacheMaxSize);
        // Built in the constructor, so the cache exists before registerNotificationConsumer runs.
        this.globalConfigItemCache = new LoadingCacheService<>(loadingFunc, Duration.ofSeconds(globalConfigCacheTtlSeconds),
                globalConfigCacheMaxSize, DO_NOT_REFRESH_ON_EXPIRY, RETRY_ONCE, Duration.ofSeconds(1), this.executor);
    }

    /**
     * Runs after constructor injection, so both changeListener and the cache are set before the
     * consumer is added.
     */
    @PostConstruct
    public void registerNotificationConsumer() {
        changeListener.registerConsumer(event -> {
            // Only global item events concern this cache; feature flag events use a different
            // media type.
            if ("application/vnd.vmware.vidm.cds.global.item+json".equals(event.getMediaType())) {
                String serviceName = event.getService();
                String configName = event.getName();
                String cacheKey = getCacheKey(serviceName, configName);
                // Only entries that getValue reports are refreshed; other notifications are logged
                // and dropped.
                if (globalConfigItemCache.getValue(cacheKey).isPresent()) {
                    log.info("Refreshing global config item {} for service {} from cache", event.getName(),
                            event.getService());
                    // Reloads the entry through the loader built in initializeCache.
                    globalConfigItemCache.refresh(cacheKey);
                } else {
                    log.info("Ignoring notification since item {} is not in cache", cacheKey);
                }
            }
        });
    }

    /**
     * Synchronous, unlike the other getters: it reads through getValue instead of the future
     * returned by get.
     */
    public Optional<ResiliencyConfiguration> getGlobalResiliencyConfiguration() {
        String cacheKey = getCacheKey(VIDM_SERVICE, GLOBAL_RESILIENCY_CONFIG_ARTIFACT_NAME);
        // Empty when the item is missing, blank, or does not decode into ResiliencyConfiguration.
        return
                globalConfigItemCache.getValue(cacheKey)
                .filter(StringUtils::isNotBlank)
                .map((value) -> safeDeserialize(value, ResiliencyConfiguration.class))
                .flatMap(Function.identity());
    }

    public CompletableFuture<Optional<Ws1SupportConfigurationMedia>> getWs1SupportConfiguration() {
        // Flattens the nested Optional: empty for a missing, blank or undecodable item.
        return safeGetServiceConfig(
                VIDM_SERVICE, WS1_SUPPORT_CONFIG_ARTIFACT_NAME,
                value -> safeDeserialize(value, Ws1SupportConfigurationMedia.class))
                .thenApply(result -> result.flatMap(Function.identity()));
    }

    /**
     * Function.identity keeps the raw cached string as the cluster id.
     */
    public CompletableFuture<String> getClusterId() {
        // A missing item or a failed lookup yields the empty string.
        return safeGetServiceConfig(VIDM_SERVICE, CLUSTER_ID, Function.identity())
                .thenApply(result -> result.orElse(""));
    }

    /**
     * Looks up GlobalConstants.SERVICE_NAME instead of VIDM_SERVICE, so this item lives under a
     * different service key.
     */
    public CompletableFuture<Map<String, Set<String>>> getAuthTypeServiceOverride() {
        // A missing, blank or undecodable value yields an empty map.
        return safeGetServiceConfig(GlobalConstants.SERVICE_NAME, AUTH_TYPE_SERVICE_OVERRIDE,
                value -> JacksonCodec.decodeValue(value, new TypeReference<Map<String, Set<String>>>() {
                }))
                .thenApply(result -> result.orElseGet(Collections::emptyMap));
    }

    /**
     * Never fails: a failed load, a blank value or a deserializer exception all yield an empty
     * Optional. Deserialization runs on the executor.
     */
    private <T> CompletableFuture<Optional<T>> safeGetServiceConfig(
            String serviceName, String configName,
            Function<String, T> deserializer) {
        // get returns a future of an Optional; a failed load skips to the final exceptionally.
        return globalConfigItemCache.get(getCacheKey(serviceName, configName))
                .thenApply(configValueOpt -> configValueOpt.filter(StringUtils::isNotBlank))
                .thenCompose(configValueOpt -> {
                    // A deserializer exception is logged here with the item name and value and
                    // replaced by an empty Optional. The outer exceptionally handles a failed
                    // cache load without logging.
                    return CompletableFuture.supplyAsync(() -> configValueOpt.map(deserializer), this.executor)
                            .exceptionally(exception -> {
                                log.info("Failed to deserialize configuration : {} - {}", configName, configValueOpt, exception);
                                return Optional.empty();
                            });
                })
                .exceptionally(exception -> Optional.empty());
    }

    /**
     * Must match the format that the loader splits.
     */
    private String getCacheKey(String serviceName, String flagName) {
        // For example, service "svc" and item "clusterId" give "svc", the separator, then
        // "clusterId", which the loader splits back into those two names.
        return serviceName + CACHE_KEY_SEPARATOR + flagName;
    }


    /**
     * Replacing the cache also changes what the notification consumer uses, because its lambda
     * reads this field each time it runs.
     */
    @VisibleForTesting
    void setGlobalConfigItemCache(LoadingCacheService<String> globalConfigItemCache) {
        this.globalConfigItemCache = globalConfigItemCache;
    }

}
