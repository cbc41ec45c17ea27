/*
 * Chooses the federation cache provider from the federation.cacheprovider.type property and
 * supplies its settings and executor. The value redis creates a Redis configuration and a Redis
 * provider running on a dedicated metered ForkJoinPool. The value local, or no value at all,
 * creates an in-memory LRU provider instead. The executor bean is always defined, whichever
 * provider is chosen.
 */
package com.vmware.vidm.federation.config;

import com.vmware.vidm.cache.CacheProvider;
import com.vmware.vidm.cache.redis.RedisCacheProvider;
import com.vmware.vidm.cache.redis.RedisConfiguration;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.utils.cache.LruInMemoryCacheProvider;
import com.vmware.vidm.federation.utils.threads.ForkJoinWorkerThreadUtils;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.time.Duration;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CacheBeanConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(CacheBeanConfiguration.class);
    public static final String CACHE_OPERATIONS_EXECUTOR = "cacheOperationsExecutorFederation";

    private static final String CACHE_PROVIDER_TYPE = "federation.cacheprovider.type";
    private static final String CACHE_PROVIDER_TYPE_REDIS = "redis";
    private static final String CACHE_PROVIDER_TYPE_LOCAL = "local";

    /**
     * Capacity of the in-memory LRU provider; used only when the local provider is chosen.
     */
    @Value("${federation.lrucache.size:1000}")
    private int lruCacheSize;

    // redis parameters
    @Value("${federation.redis.host:localhost}")
    private String redisHost;

    /**
     * The Redis settings below default to localhost, port 6379, a 5 second timeout and no TLS, and
     * they are read only when the Redis beans are created.
     */
    @Value("${federation.redis.port:6379}")
    private int redisPort;

    /**
     * Whole seconds, turned into a Duration in redisConfiguration.
     */
    @Value("${federation.redis.timeout.seconds:5}")
    private long redisTimeOutSeconds;

    @Value("${federation.redis.tls.enabled:false}")
    private boolean redisUseTls;

    private final ForkJoinWorkerThreadUtils forkJoinWorkerThreadUtils;

    @Autowired
    public CacheBeanConfiguration(ForkJoinWorkerThreadUtils forkJoinWorkerThreadUtils) {
        this.forkJoinWorkerThreadUtils = forkJoinWorkerThreadUtils;
    }

    /**
     * Pool dedicated to cache work, with threads named from the federation-cache-pool- prefix. The
     * Redis provider receives it by qualifier.
     */
    @Bean(name = CACHE_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getCacheOperationsExecutor(MeterRegistry meterRegistry) {
        int parallelismLevel = forkJoinWorkerThreadUtils.getParallelismLevel();

        ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory =
                ForkJoinWorkerThreadUtils.createThreadFactoryWithPoolName("federation-cache-pool-");
        Thread.UncaughtExceptionHandler handler = (t, e) -> logger.error("ALERT!! "
                + "Thread {} threw an uncaught exception", t.getName(), e);

        // Async mode (the final true) and metrics tagged with the bean name, as for the other
        // executors.
        return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry, new ForkJoinPool(parallelismLevel, threadFactory, handler, true), CACHE_OPERATIONS_EXECUTOR));
    }

    /**
     * Created only when the property equals redis, so with the local provider no Redis settings
     * are turned into a bean.
     */
    @Bean
    @ConditionalOnProperty(name = CACHE_PROVIDER_TYPE, havingValue = CACHE_PROVIDER_TYPE_REDIS)
    public RedisConfiguration redisConfiguration() {
        return new RedisConfiguration(redisHost, redisPort, Duration.ofSeconds(redisTimeOutSeconds), redisUseTls);
    }

    /**
     * Carries the same condition as redisConfiguration, so the configuration it needs exists
     * whenever this method runs.
     */
    @Bean
    @ConditionalOnProperty(name = CACHE_PROVIDER_TYPE, havingValue = CACHE_PROVIDER_TYPE_REDIS)
    public CacheProvider getCacheProvider(RedisConfiguration redisConfiguration,
                                          @Qualifier(CACHE_OPERATIONS_EXECUTOR) ContextPassingExecutor executor) {
        return new RedisCacheProvider(redisConfiguration, executor);
    }

    /**
     * matchIfMissing makes this the provider when the property is unset. A value other than redis
     * or local creates neither CacheProvider bean.
     */
    @Bean
    @ConditionalOnProperty(name = CACHE_PROVIDER_TYPE, havingValue = CACHE_PROVIDER_TYPE_LOCAL, matchIfMissing = true)
    public CacheProvider getLruCacheProvider() {
        return new LruInMemoryCacheProvider<>(lruCacheSize);
    }
}
