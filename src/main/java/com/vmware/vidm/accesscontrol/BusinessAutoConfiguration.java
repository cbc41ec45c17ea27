/*
 * Spring configuration that turns properties into the access-control service's shared beans: four
 * executors, HTTP client settings, config encrypters, audit and Vert.x metrics options, and an AWS
 * messaging provider. Every executor is built the same way. A raw pool sends its uncaught
 * exceptions to uncaughtException, Micrometer wraps it so its activity is recorded under a fixed
 * name, and ContextPassingExecutor wraps that for injection by bean name. The two fork-join pools
 * size themselves from processor count times the concurrency factor, while the two thread pools
 * take their maximum sizes from properties. The nested SupportConfiguration is imported here but
 * adds its latency-injecting HTTP client provider only under the simian profile.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.horizon.common.utils.config.ConfigEncrypterImpl;
import com.vmware.horizon.common.utils.config.ConfigEncrypterKeyMgmt;
import com.vmware.vidm.accesscontrol.encryption.NoOpConfigEncrypter;
import com.vmware.vidm.accesscontrol.gateway.config.UserGroupGatewayConfig;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.gateway.mesh.bootstrap.EnableGatewayMesh;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.vertx.SimianHttpClientProvider;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.aws.AwsMessagingConfig;
import com.vmware.vidm.common.messaging.aws.AwsMessagingProvider;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.federation.config.StaticAuditConfiguration;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;
import io.vertx.core.Vertx;
import io.vertx.core.metrics.MetricsOptions;
import io.vertx.micrometer.MicrometerMetricsOptions;
import io.vertx.micrometer.VertxPrometheusOptions;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

/**
 * AccessControl business autoconfiguration class.
 * 
 */
@Configuration
@Import(value= {BusinessAutoConfiguration.SupportConfiguration.class})
@EnableGatewayMesh(thisService=BusinessAutoConfiguration.ACS_SERVICE_NAME, 
        basePackages={"com.vmware.horizon.tenant", "com.vmware.vidm", "com.vmware.workspace"})
public class BusinessAutoConfiguration {
    public static final String IS_SERVICE_READY_BEAN_NAME = "isServiceReady";

    public static final String BUSINESS_OPERATIONS_EXECUTOR = "businessOperationsExecutor";

    public static final String CACHE_OPERATIONS_EXECUTOR = "cacheOperationsExecutor";

    public static final String SERVICE_TOKEN_OPERATIONS_EXECUTOR = "serviceTokenOperationsExecutor";

    public static final String SERVICE_TOKEN_GATEWAY_HTTP_CLIENT_CONFIG = "ServiceTokenGatewayHttpClientConfig";

    public static final String ACS_SERVICE_NAME = "accesscontrol";

    public static final String TOKEN_MESSAGING_PROVIDER_AWS = "tokenAWSMessagingProvider";

    public static final String TOKEN_MESSAGING_PROVIDER_REST = "tokenRESTMessagingProvider";

    private static final int MESSAGING_INIT_TIME = 5;

    private static final Logger logger = LoggerFactory.getLogger(BusinessAutoConfiguration.class);

    // Multiplier on processor count for both fork-join pools; with the 1.0 default an 8-core host
    // gets parallelism 8, and a factor of 1.5 gives round(12.0) = 12.
    @Value("${accesscontrol.business.concurrency.factor:1.0}")
    private float concurrencyFactor;

    // Maximum size of the cache thread pool, whose core size is the processor count;
    // ThreadPoolExecutor rejects a maximum below its core, so this must be at least the number of
    // processors.
    @Value("${accesscontrol.cache.executor.max.size:200}")
    private int cacheExecutorSize;

    @Value("${accesscontrol.usergroup.service.baseUrl:}")
    private String userGroupServiceBaseUrl;

    @Value("${accesscontrol.usergroup.service.max.connections:10}")
    private int userGroupGatewayMaxConnections;

    @Value("${accesscontrol.usergroup.service.request.timeout.seconds:20}")
    private int userGroupGatewayRequestTimeout;

    @Value("${accesscontrol.config.encrypt.service:}")
    private String configEncryptService;

    public static final String ACS_CACHE_OPS = "acs-cache-ops";

    @Value("${accesscontrol.persistence.executor.max.size:200}")
    private int executorsMaxSize;

    // The SpEL default makes this null when the property is absent, so the simian HTTP client then
    // gets no host header override.
    @Value("${host.header.hostname.override:#{null}}")
    private String hostHeaderHostNameOverride;

    public static final String ACS_JOB_RDS_DB_OPS = "acs-job-rds-db-ops";

    @Value("${crypto.configstore.path:}")
    private String cryptoConfigStorePath;

    // Both dispatcher intervals feed the audit configuration bean below; the defaults are 100 ms
    // and 300000 ms, which is five minutes.
    @Value("${accesscontrol.messaging.service.analytics.dispatcher.interval.millis:100}")
    private long analyticsDispatcherIntervalMillis;

    @Value("${accesscontrol.messaging.service.analytics.dispatcher.max.interval.millis:300000}")
    private long analyticsDispatcherMaxIntervalMillis;

    /**
     * Single executor for business operation that are relatively short-lived and CPU bound.
     * 
     * @param meterRegistry
     *            - Registry of metrics
     * @return the configured executor
     */
    @Bean(name = BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor(final MeterRegistry meterRegistry) {
        // Math.round of processors times factor, e.g. 4 cores × 0.1 = 0.4 rounds to 0, which
        // ForkJoinPool rejects with IllegalArgumentException, so the product must stay at 0.5 or
        // above.
        int parallelism = Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor);
        // The final true selects async (FIFO) mode, which suits submitted tasks that are never
        // joined; exceptions that escape a worker reach uncaughtException.
        ForkJoinPool rawExecutor = new ForkJoinPool(parallelism, ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                this::uncaughtException, true);
        // The returned wrapper records task counts and timings under the name business-ops, and it
        // is the wrapper, not the raw pool, that is handed to ContextPassingExecutor.
        ExecutorService executorService = ExecutorServiceMetrics.monitor(meterRegistry, rawExecutor, "business-ops");
        return new ContextPassingExecutor(executorService);
    }

    @Bean(name = CACHE_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getCacheOperationsExecutor(final MeterRegistry meterRegistry) {
        // Core threads equal the processor count and threads above the core end after 30 idle
        // seconds; because the LinkedBlockingQueue is unbounded, extra tasks wait in the queue
        // rather than start threads beyond the core.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
                cacheExecutorSize, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new BasicThreadFactory.Builder()
                        .namingPattern(ACS_CACHE_OPS)
                        .uncaughtExceptionHandler(this::uncaughtException)
                        .build()
        );
        ExecutorService executorService = ExecutorServiceMetrics.monitor(meterRegistry, threadPoolExecutor, ACS_CACHE_OPS);
        return new ContextPassingExecutor(executorService);
    }

    /**
     * Fork-join pool for service token operations.
     * 
     * @param meterRegistry
     *            - Registry of metrics
     * @return the configured executor
     */
    @Bean(name = SERVICE_TOKEN_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getServiceTokenOperationsExecutor(final MeterRegistry meterRegistry) {
        // Sized exactly like the business pool, with the same rounding rule, but built as a
        // separate pool so token work and business work never share workers; its metrics go under
        // service-token-ops.
        ForkJoinPool rawExecutor = new ForkJoinPool(
                Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor),
                ForkJoinPool.defaultForkJoinWorkerThreadFactory, this::uncaughtException, true);
        ExecutorService executorService = ExecutorServiceMetrics.monitor(meterRegistry, rawExecutor, "service-token-ops");
        return new ContextPassingExecutor(executorService);
    }

    @Bean
    public UserGroupGatewayConfig userGroupGatewayConfig() {
        // The user-group gateway client always uses SSL, holds at most the max-connections
        // property (default 10), and takes its idle timeout from the request-timeout property
        // (default 20 seconds); an unset base URL is passed on as the empty string.
        return new UserGroupGatewayConfig(userGroupServiceBaseUrl)
                .withClientConfig(ClientConfig.newConfig()
                        .setSsl(true)
                        .withMaxPoolSize(userGroupGatewayMaxConnections)
                        .withIdleTimeoutSeconds(userGroupGatewayRequestTimeout));
    }

    // Primary so this one wins when several MetricsOptions beans exist; it enables Vert.x
    // Micrometer metrics with Prometheus output and JVM metrics.
    @Bean
    @Primary
    public MetricsOptions metricsOptions() {
        return new MicrometerMetricsOptions()
                .setPrometheusOptions(new VertxPrometheusOptions().setEnabled(true))
                .setJvmMetricsEnabled(true).setEnabled(true);
    }

    // Registered under the acsConfigEncrypter qualifier; the value local selects the shared
    // ConfigEncrypterImpl instance, and any other value, including the empty default, falls
    // through to a no-op encrypter with a warning.
    @Bean
    @Qualifier("acsConfigEncrypter")
    public ConfigEncrypter getConfigEncrypter() {
        ConfigEncrypter encrypter;
        switch (configEncryptService) {
            case "local":
                encrypter = ConfigEncrypterImpl.getInstance();
                break;
            default:
                logger.warn("Using NoOpConfigEncryptor - config values will not be encrypted!");
                encrypter = new NoOpConfigEncrypter();
                break;
        }
        return encrypter;
    }

    // Same switch as the qualified bean above, but local builds a fresh ConfigEncrypterImpl whose
    // key management reads the crypto config store path, which is empty unless that property is
    // set.
    @Bean
    public ConfigEncrypter configEncrypter() {
        ConfigEncrypter encrypter;
        switch (configEncryptService) {
        case "local":
            ConfigEncrypterKeyMgmt keyMgmt = new ConfigEncrypterKeyMgmt(cryptoConfigStorePath);
            encrypter = new ConfigEncrypterImpl(keyMgmt);
            break;
        default:
            logger.warn("Using NoOpConfigEncryptor - config values will not be encrypted!");
            encrypter = new NoOpConfigEncrypter();
            break;
        }
        return encrypter;
    }

    // Default client settings, exposed under their own bean name so service-token gateway code can
    // inject them by qualifier.
    @Bean(name = SERVICE_TOKEN_GATEWAY_HTTP_CLIENT_CONFIG)
    public ClientConfig getServiceTokenGatewayClientConfig() {
        return ClientConfig.newConfig();
    }

    // Shared handler for the threads of every pool here; passing e as the last argument with no
    // placeholder makes SLF4J log its full stack trace.
    void uncaughtException(Thread t, Throwable e) {
        logger.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }

    // Primary audit settings: the anonymous subclass replaces both dispatcher intervals with the
    // property values and fixes the publisher adapter timeout at 10 seconds, while auditing stays
    // on unless audit.publisher.disabled is true.
    @Bean
    @Primary
    public StaticAuditConfiguration auditConfiguration(
            @Value("${audit.publisher.disabled:false}") Boolean isAuditDisabled) {
        return new StaticAuditConfiguration(isAuditDisabled) {

            @Override
            public long getDefaultPublisherDispatcherIntervalInMillis() {
                return analyticsDispatcherIntervalMillis;
            }

            @Override
            public long getPublisherDispatcherMaxIntervalInMillis() {
                return analyticsDispatcherMaxIntervalMillis;
            }

            @Override
            public int getPublisherAdapterTimeoutInSeconds() {
                return 10;
            }
        };
    }

    // Created when accesscontrol.messaging.add.rest.enabled is false or unset; init() is
    // asynchronous, and the get call blocks startup for up to MESSAGING_INIT_TIME, 5 seconds, so a
    // slow or failed init throws and the bean cannot be created.
    @Bean
    @Qualifier(TOKEN_MESSAGING_PROVIDER_AWS)
    @ConditionalOnProperty(name = "accesscontrol.messaging.add.rest.enabled", havingValue = "false",
            matchIfMissing = true)
    public MessagingProvider acsMessagingProvider() throws InterruptedException, ExecutionException, TimeoutException {
        return new AwsMessagingProvider(AwsMessagingConfig.createDefaultConfiguration()
                .withServiceName(ACS_SERVICE_NAME)).init().get(MESSAGING_INIT_TIME, TimeUnit.SECONDS);
    }

    // Its beans apply only when the simian profile is active; the provider wraps the Vert.x HTTP
    // client with latency settings from the config provider qualified as
    // latencyConfigProviderImpl.
    @Profile("simian")
    public class SupportConfiguration {

        @Bean
        public SimianHttpClientProvider simianHttpClientProvider(@Qualifier("latencyConfigProviderImpl") LatencyMonkeyConfigProvider configProvider,
                Vertx vertx) {
            return new SimianHttpClientProvider(configProvider,
                    new VertxHttpClientProvider(vertx)
                            .withHostHeaderOverrideForLocalhost(hostHeaderHostNameOverride));
        }
    }

    @Bean
    public ContextPassingExecutor jobOperationsExecutor(final Optional<MeterRegistry> meterRegistry) {

        // Core size is the smaller of processor count and the max property so it never exceeds the
        // maximum that ThreadPoolExecutor requires, e.g. 16 cores with a max of 8 gives core 8,
        // while 4 cores with the default 200 gives core 4.
        int corePoolSize = Runtime.getRuntime().availableProcessors() < executorsMaxSize
                ? Runtime.getRuntime().availableProcessors() : executorsMaxSize;

        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, executorsMaxSize, 30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new BasicThreadFactory.Builder()
                        .namingPattern(ACS_JOB_RDS_DB_OPS)
                        .uncaughtExceptionHandler(this::uncaughtException)
                        .build()
        );

        // The meter registry is optional here; without one the pool is wrapped unmonitored, so the
        // job executor still exists when metrics are absent.
        if (meterRegistry.isPresent()) {
            ExecutorService executorService = ExecutorServiceMetrics.monitor(meterRegistry.get(), threadPoolExecutor,
                    ACS_JOB_RDS_DB_OPS);
            return new ContextPassingExecutor(executorService);
        }

        return new ContextPassingExecutor(threadPoolExecutor);

    }
}
