package com.vmware.vidm.common.resiliency.throttle;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.resiliency.UseCaseDefinition;
import com.vmware.vidm.common.resiliency.config.ConcurrencyThrottleConfig;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.ResiliencyConfigProvider;
import com.vmware.vidm.common.resiliency.throttle.counter.InMemoryTokenCounter;
import com.vmware.vidm.common.resiliency.throttle.counter.RedisTokenCounter;
import com.vmware.vidm.common.resiliency.throttle.counter.TokenCounter;

import io.vertx.core.Vertx;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one TokenCounter per combination of global and tenant counter names, created on the first
 * acquire. Node-level use cases count in memory, and the others use Redis when a client is set. A
 * missing config, disabled throttling or a missing Redis client all let the request through.
 */
@ParametersAreNonnullByDefault
public class ConcurrencyThrottler {
    private static final Logger log = LoggerFactory.getLogger(ConcurrencyThrottler.class);

    @VisibleForTesting
    static final String EMPTY_SEGMENT = "-";
    /**
     * The format is namespace#useCase#tenant#partition, with "-" for an absent segment. For tenant
     * "t1" and no partition, the global name is "ns#login#-#-" and the tenant name is
     * "ns#login#t1#-".
     */
    private static final String COUNTER_NAME_FORMAT = "%s#%s#%s#%s";
    /**
     * Joins the global and tenant counter names. A null name is formatted as the text "null", e.g.
     * "ns#login#-#-_null" when only a global limit is configured.
     */
    private static final String KEY_NAME_FORMAT = "%s_%s";
    /**
     * Both the interval and the initial delay of the cleanup task scheduled for each Redis
     * counter.
     */
    private static final int CLEAN_UP_PERIOD_IN_MIN = 10;

    private final String namespace;
    private final ResiliencyConfigProvider resiliencyConfigProvider;
    /**
     * A single thread runs the periodic cleanup of every Redis counter created here.
     */
    private final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Stays null without a Redis configuration. Cluster-wide use cases are then allowed without
     * throttling.
     */
    private RedisTokenCounter.TokenCounterRedisClient redisClient;

    /**
     * Keyed by getKey(global, tenant). Entries are only ever added, so a key that is present keeps
     * mapping to the same counter.
     */
    @VisibleForTesting
    final ConcurrentMap<String, TokenCounter> useCaseCounterMap = new ConcurrentHashMap<>();

    /**
     * In-Memory concurrency throttler constructor. Only works for node level throttling.
     *
     * @param namespace               Namespace for the configuration
     * @param resiliencyConfigProvider Resiliency config provider
     */
    public ConcurrencyThrottler(final String namespace,
                                final ResiliencyConfigProvider resiliencyConfigProvider) {
        this(namespace, resiliencyConfigProvider, null, null);
    }

    /**
     * Concurrency throttler constructor with cluster wide Redis counters
     *
     * @param namespace               Namespace for the configuration
     * @param resiliencyConfigProvider Resiliency config provider
     * @param redisConfiguration      Redis configuration
     */
    public ConcurrencyThrottler(final String namespace,
                                final ResiliencyConfigProvider resiliencyConfigProvider,
                                final RedisConfiguration redisConfiguration) {
        this(namespace, resiliencyConfigProvider, redisConfiguration, null);
    }

    /**
     * Concurrency throttler constructor with cluster wide Redis counters
     *
     * @param namespace               Namespace for the configuration
     * @param resiliencyConfigProvider Resiliency config provider
     * @param redisConfiguration      Redis configuration
     * @param vertx                   vertx instance to create Redis client
     */
    public ConcurrencyThrottler(final String namespace,
            final ResiliencyConfigProvider resiliencyConfigProvider,
            @Nullable final RedisConfiguration redisConfiguration,
            @Nullable final Vertx vertx) {
        this.namespace = namespace;
        this.resiliencyConfigProvider = resiliencyConfigProvider;
        if (redisConfiguration != null) {
            // vertx may still be null here; createRedisClient picks the client constructor to
            // match.
            this.redisClient = createRedisClient(redisConfiguration, vertx);
        }
    }

    @VisibleForTesting
    ConcurrencyThrottler(final String namespace,
                         final ResiliencyConfigProvider resiliencyConfigProvider,
                         final RedisTokenCounter.TokenCounterRedisClient redisClient) {
        this.namespace = namespace;
        this.resiliencyConfigProvider = resiliencyConfigProvider;
        this.redisClient = redisClient;
    }

    /**
     * Attempts to acquire the concurrency token for a given use case, tenant and optional
     * partitionId.
     * Returns {@code true} or {@code false} depending on whether the requested concurrency
     * token is available for the given {@code UseCaseDefinition} or not.
     * <p>
     * Concurrency throttling is implemented global, per-tenant, or both depending on use case
     * configuration:
     * <list>
     * <li>Global: a single counter is defined for ALL tenants. Hence the throttling limit applies to
     * all request cumulatively (globally)</li>
     * <li>Per-tenant: a counter is defined for EACH tenant. Hence the throttling limit applies to
     * all request cumulatively (for an individual tenant)</li>
     * <li>Both: a global counter is defined for ALL tenants AND a counter is defined for EACH tenant.
     * Hence the throttling limit applies to all requests cumulatively (globally) AND for
     * each individual tenant separately.</li>
     * </list>
     *
     * @param useCaseDefinition the use case to throttle concurrency for
     * @param tenantId          the tenant for which to throttle concurrency
     * @param partitionId       partitionId
     * @param requestId         requestId
     * @return CompletableFuture to indicate request should continue or throttled
     */
    public CompletableFuture<Boolean> acquireTokenFor(final UseCaseDefinition useCaseDefinition,
                                                      final String tenantId,
                                                      final Optional<String> partitionId,
                                                      final String requestId) {
        ConcurrencyThrottleConfig globalThrottleConfig = null;
        ConcurrencyThrottleConfig tenantThrottleConfig = null;

        String globalCounterName = null;
        String tenantCounterName = null;

        // A global counter exists only when the scope is global, throttling is enabled globally
        // and a limit is configured for the use case. Its name drops the tenant but keeps the
        // partition, so each partition has its own global count.
        if (useCaseDefinition.getScope().isGlobal()) {
            ResiliencyConfiguration globalConfiguration = resiliencyConfigProvider.getGlobalConfiguration();
            if (!globalConfiguration.isConcurrencyThrottlingDisabled()) {
                globalThrottleConfig = globalConfiguration.getConcurrencyThrottleForUseCase(useCaseDefinition.getName());
                if (globalThrottleConfig != null) {
                    globalCounterName = composeCounterName(useCaseDefinition.getName(), true, tenantId, partitionId);
                }
            }
        }

        // The tenant counter follows the same rule, read from the tenant's own configuration.
        if (useCaseDefinition.getScope().isTenant()) {
            ResiliencyConfiguration tenantConfiguration = resiliencyConfigProvider.getConfiguration(tenantId);
            if (!tenantConfiguration.isConcurrencyThrottlingDisabled()) {
                tenantThrottleConfig = tenantConfiguration.getConcurrencyThrottleForUseCase(useCaseDefinition.getName());
                if (tenantThrottleConfig != null) {
                    tenantCounterName = composeCounterName(useCaseDefinition.getName(), false, tenantId, partitionId);
                }
            }
        }

        // Fails open: with neither limit in effect, no counter is created or touched.
        if (globalThrottleConfig == null && tenantThrottleConfig == null) {
            log.debug("Concurrency throttle config is missing or disabled for use case: {}. Skipping checks.",
                    useCaseDefinition.getName());
            return CompletableFuture.completedFuture(true);
        }

        return acquire(globalCounterName, globalThrottleConfig, tenantCounterName, tenantThrottleConfig,
                useCaseDefinition, tenantId, requestId);
    }

    /**

     * Attempts to acquire the concurrency token for a given use case, tenant and optional
     * partitionId.
     *
     * @param globalCounterName a counter already calculated to the right value
     * @param globalThrottleConfig global limit config
     * @param tenantCounterName a counter already calculated to the right value
     * @param tenantThrottleConfig tenant limit config
     * @param useCaseDefinition the use case to throttle concurrency for
     * @param tenantId          the tenant for which to throttle concurrency
     * @param requestId         requestId
     * @return true/false or exceptional completablefuture if timed out or other error occurred
     */
    @VisibleForTesting
    CompletableFuture<Boolean> acquire(@Nullable final String globalCounterName,
                                       @Nullable final ConcurrencyThrottleConfig globalThrottleConfig,
                                       @Nullable final String tenantCounterName,
                                       @Nullable final ConcurrencyThrottleConfig tenantThrottleConfig,
                                       final UseCaseDefinition useCaseDefinition,
                                       final String tenantId,
                                       final String requestId) {

        // One counter covers both scopes together. Which limits are configured changes the key, so
        // adding a tenant limit moves requests to a new counter.
        String key = getKey(globalCounterName, tenantCounterName);

        log.debug("Acquiring token for use case {} - {} for tenant {}. Counter name: {}",
                useCaseDefinition.getName(), requestId, tenantId, key);


        TokenCounter counter;
        if (useCaseCounterMap.containsKey(key)) {
            counter = useCaseCounterMap.get(key);
        } else {
            log.info("Counter {} does not exist. Scope: {}", key, useCaseDefinition.getScope());
            // Node-level use cases count in memory even when a Redis client exists.
            if (useCaseDefinition.isNodeLevel()) {
                counter = new InMemoryTokenCounter(globalCounterName, tenantCounterName);
            } else {
                // Nothing is cached on this path, so the check and the error log repeat on every
                // acquire.
                if (redisClient == null) {
                    log.error("Important!!: Should not use cluster wide counter " +
                            "without Redis support. Allow the access without throttling.");
                    return CompletableFuture.completedFuture(true);
                }
                RedisTokenCounter redisTokenCounter = new RedisTokenCounter(globalCounterName, tenantCounterName,
                        redisClient);
                counter = redisTokenCounter;
            }

            // Two threads may build a counter for the same key at once. putIfAbsent keeps the
            // first one and the other thread adopts it, so all callers share one count.
            TokenCounter existingCounter = useCaseCounterMap.putIfAbsent(key, counter);
            if (existingCounter != null) {
                counter = existingCounter;
            } else if (counter instanceof RedisTokenCounter) {
                // Runs every ten minutes, with the first run ten minutes after the counter is
                // stored.
                scheduledExecutorService.scheduleAtFixedRate(((RedisTokenCounter) counter)::cleanUp,
                        CLEAN_UP_PERIOD_IN_MIN, CLEAN_UP_PERIOD_IN_MIN,
                        TimeUnit.MINUTES);
            }
        }

        // Use the latest config
        log.debug("Global Counter (name: {}) has config: {}", globalCounterName, globalThrottleConfig);
        log.debug("Tenant Counter (name: {}) has config: {}", tenantCounterName, tenantThrottleConfig);
        // The limits are passed on every call, so config changes apply to an existing counter
        // without recreating it.
        return counter.acquire(requestId, globalThrottleConfig, tenantThrottleConfig);
    }

    /**
     * Releasing the concurrency token for the given use case, tenant and optional partition id.
     * The token is released from the counter covering the configured global and tenant scopes.
     *
     * @param useCaseDefinition the use case to throttle concurrency for
     * @param tenantId          the tenant for which to throttle concurrency
     * @param partitionId       partitionId
     * @param requestId         requestId
     */
    public CompletableFuture<Void> releaseTokenFor(final UseCaseDefinition useCaseDefinition,
                                                   final String tenantId,
                                                   final Optional<String> partitionId,
                                                   final String requestId) {

        // The names are recomputed from the current configuration using the same rules as acquire.
        // The counter used at acquire is found only if the same limits are still in effect.
        // Otherwise the release is a no-op or goes to a different counter.
        String globalCounterName = null;
        String tenantCounterName = null;

        if (useCaseDefinition.getScope().isGlobal()) {
            ResiliencyConfiguration globalConfiguration = resiliencyConfigProvider.getGlobalConfiguration();
            if (!globalConfiguration.isConcurrencyThrottlingDisabled() &&
                    globalConfiguration.getConcurrencyThrottleForUseCase(useCaseDefinition.getName()) != null) {
                globalCounterName = composeCounterName(useCaseDefinition.getName(), true, tenantId, partitionId);
            }
        }

        if (useCaseDefinition.getScope().isTenant()) {
            ResiliencyConfiguration tenantConfiguration = resiliencyConfigProvider.getConfiguration(tenantId);
            if (!tenantConfiguration.isConcurrencyThrottlingDisabled() &&
                    tenantConfiguration.getConcurrencyThrottleForUseCase(useCaseDefinition.getName()) != null) {
                tenantCounterName = composeCounterName(useCaseDefinition.getName(), false, tenantId, partitionId);
            }
        }

        TokenCounter counter = useCaseCounterMap.get(getKey(globalCounterName, tenantCounterName));

        // With no counter under this key, there is nothing to decrement.
        if (counter != null) {
            return counter.release(requestId);
        }

        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Compose counter name from the namespace, the use case, the tenant id unless the counter is global,
     * and the optional partitionId
     */
    @VisibleForTesting
    String composeCounterName(final String useCaseName,
                              final boolean isGlobal,
                              final String tenantId,
                              final Optional<String> partitionId) {
        // Global names ignore tenantId, so all tenants share the global counter.
        return String.format(COUNTER_NAME_FORMAT, namespace, useCaseName, isGlobal ? EMPTY_SEGMENT : tenantId, partitionId.orElse(EMPTY_SEGMENT));
    }

    @VisibleForTesting
    static String getKey(@Nullable String globalCounterName, @Nullable String tenantCounterName) {
        return String.format(KEY_NAME_FORMAT, globalCounterName, tenantCounterName);
    }

    private RedisTokenCounter.TokenCounterRedisClient createRedisClient(
            RedisConfiguration redisConfiguration,
            @Nullable Vertx vertx) {
        // Without a Vertx instance the client is built from the configuration alone.
        if (vertx == null) {
            return new RedisTokenCounter.TokenCounterRedisClient(redisConfiguration);
        } else {
            return new RedisTokenCounter.TokenCounterRedisClient(redisConfiguration,
                    vertx);
        }
    }
}
