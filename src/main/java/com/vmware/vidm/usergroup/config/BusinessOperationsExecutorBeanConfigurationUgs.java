/*
 * Builds the Spring beans for the user-group service's background work: a fork-join executor for
 * business operations, a single-thread executor for S3 tasks, an S3 client for migration reports
 * that exists only when an endpoint is configured, and three loading caches backed by
 * ConfigServiceLoadingFunction. Both executors created here are wrapped in ContextPassingExecutor
 * and send uncaught throwables to one shared logging handler. The three caches share one TTL, size
 * limit, refresh flag, retry setting and the injected config-change executor, so changing any of
 * these properties changes all three caches at once.
 */
package com.vmware.vidm.usergroup.config;

import static com.vmware.vidm.usergroup.config.ConfigChangeBeanConfiguration.CONFIG_CHANGE_EXECUTOR;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.cds.ConfigServiceLoadingFunction;
import com.vmware.vidm.usergroup.utils.threads.UGSForkJoinWorkerThreadUtils;

import java.time.Duration;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BusinessOperationsExecutorBeanConfigurationUgs {

    private static final Logger logger = LoggerFactory.getLogger(BusinessOperationsExecutorBeanConfigurationUgs.class);
    /**
     * Public so injection points can select the fork-join executor by this bean name; renaming the
     * value changes what they must ask for.
     */
    public static final String BUSINESS_OPERATIONS_EXECUTOR = "businessOperationsExecutorUgs";
    /**
     * Used as a qualifier, not a bean name; it happens to equal the S3 executor's method name, so
     * lookup by either string finds that bean.
     */
    public static final String S3_OPERATIONS_EXECUTOR = "s3OperationsExecutor";

    /**
     * Entries are not refreshed in place; values are loaded again only after they expire.
     */
    private static final boolean DO_NOT_REFRESH = false;
    /**
     * Passed to all three caches next to a one-second Duration, so a change here affects every
     * cache below.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * Default 3600 seconds, so a cached config value can be up to one hour old.
     */
    @Value("${usergroup.global.config.cache.ttl.seconds:3600}")
    private int configCacheTtlInSeconds;

    /**
     * Applied to each cache instance on its own, so the three caches together can hold up to three
     * times this many entries (default 1000 each).
     */
    @Value("${usergroup.global.config.cache.max.items:1000}")
    private int maxConfigItems;

    /**
     * Read only by getBusinessOperationsExecutor to size the fork-join pool.
     */
    private final UGSForkJoinWorkerThreadUtils ugsForkJoinWorkerThreadUtils;

    @Autowired
    public BusinessOperationsExecutorBeanConfigurationUgs(final UGSForkJoinWorkerThreadUtils ugsForkJoinWorkerThreadUtils) {
        this.ugsForkJoinWorkerThreadUtils = ugsForkJoinWorkerThreadUtils;
    }

    @Bean(name = BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor() {
        // Because the bean is a singleton, the pool size comes from whatever the utility reports
        // when the context starts and does not change afterwards.
        final int parallelism = ugsForkJoinWorkerThreadUtils.getParallelismLevel();

        final ForkJoinPool.ForkJoinWorkerThreadFactory factory = UGSForkJoinWorkerThreadUtils
                .createThreadFactoryWithPoolName("usergroup-business-pool-");

        // Async mode true gives FIFO order for submitted tasks that are never joined, which fits
        // event-style work.
        return new ContextPassingExecutor(new ForkJoinPool(parallelism, factory, this::uncaughtExceptionHandler, true));
    }

    /**
     * The S3 client of the migration reports (MigrationReportingPersistenceService), made only when an S3 endpoint is
     * set; credentials come from the SDK's default chain.
     */
    @Bean
    @ConditionalOnProperty("usergroup.migration.reports.s3.endpoint")
    public AmazonS3 migrationReportsS3Client(@Value("${usergroup.migration.reports.s3.endpoint}") String endpoint) {
        // Path-style access puts the bucket in the URL path rather than the host name. The default
        // region name only fills the client's required region, while the configured endpoint
        // decides which server is called.
        return AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, Regions.DEFAULT_REGION.getName())).build();
    }

    /**
     * Core and max are both 1, so the 60-second keep-alive, which applies only to threads above
     * core size, never removes the single worker while it is idle.
     */
    @Bean
    @Qualifier(S3_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor s3OperationsExecutor() {
        // One core and one max thread with an unbounded queue: S3 tasks run strictly one at a time
        // in submission order, and submissions never get rejected.
        return new ContextPassingExecutor(new ThreadPoolExecutor(1, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new BasicThreadFactory.Builder()
                        .namingPattern("usergroup-s3-ops")
                        .uncaughtExceptionHandler(this::uncaughtExceptionHandler)
                        .build()));
    }

    /**
     * The bean name is globalConfigLoadingCache even though the method is named
     * globalFeaturesLoadingCache. Lookup by name uses the bean name, so consumers must ask for
     * globalConfigLoadingCache to get these String configuration values.
     */
    @Bean(name = "globalConfigLoadingCache")
    public LoadingCacheService<String> globalFeaturesLoadingCache(final ConfigServiceLoadingFunction configServiceLoadingFunction,
                                                                  @Qualifier(CONFIG_CHANGE_EXECUTOR) ContextPassingExecutor executor) {

        // Cache loads go through the config-change pool, the same one that processes change
        // events.
        return new LoadingCacheService<>(
                configServiceLoadingFunction::getGlobalConfigurationFromCds,
                Duration.ofSeconds(configCacheTtlInSeconds),
                maxConfigItems,
                DO_NOT_REFRESH,
                MAX_RETRIES,
                Duration.ofSeconds(1),
                executor
        );
    }

    /**
     * The bean name globalFeaturesLoadingCache holds the Boolean values from
     * getGlobalFeatureFlagFromCds. The method name plays no part in lookup.
     */
    @Bean(name = "globalFeaturesLoadingCache")
    public LoadingCacheService<Boolean> globalConfigsLoadingCache(final ConfigServiceLoadingFunction configServiceLoadingFunction,
                                                                  @Qualifier(CONFIG_CHANGE_EXECUTOR) ContextPassingExecutor executor) {

        return new LoadingCacheService<>(
                configServiceLoadingFunction::getGlobalFeatureFlagFromCds,
                Duration.ofSeconds(configCacheTtlInSeconds),
                maxConfigItems,
                DO_NOT_REFRESH,
                MAX_RETRIES,
                Duration.ofSeconds(1),
                executor
        );
    }

    /**
     * Uses the same fields as the two global caches for TTL, size, retries and executor, so tenant
     * configuration cannot be tuned separately here.
     */
    @Bean(name = "tenantConfigLoadingCache")
    public LoadingCacheService<String> globalTenantLoadingCache(final ConfigServiceLoadingFunction configServiceLoadingFunction,
                                                                  @Qualifier(CONFIG_CHANGE_EXECUTOR) ContextPassingExecutor executor) {

        return new LoadingCacheService<>(
                configServiceLoadingFunction::getTenantConfigurationFromCds,
                Duration.ofSeconds(configCacheTtlInSeconds),
                maxConfigItems,
                DO_NOT_REFRESH,
                MAX_RETRIES,
                Duration.ofSeconds(1),
                executor
        );
    }

    /**
     * Only logs; the thread that threw is not restarted here.
     */
    private void uncaughtExceptionHandler(final Thread t, final Throwable e) {
        // Passing e after the last placeholder makes SLF4J log its full stack trace instead of
        // formatting it into the message text.
        logger.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }
}
