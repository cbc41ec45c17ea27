/*
 * Spring configuration that builds the shared executor for business operations and, under the
 * "simian" profile, swaps in fault-injecting replacements for the latency configuration provider
 * and the HTTP client provider. The executor is a metered ForkJoinPool whose size comes from the
 * processor count scaled by a configured factor, and other configurations look it up by its bean
 * name. The nested configuration is always imported but only takes effect when its profile is
 * active, and then it builds its own Vert.x instance for outgoing HTTP rather than using the
 * injected one.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.vertx.SimianHttpClientProvider;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.token.resiliency.LatencyMonkeyConfigProviderImpl;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.metrics.MetricsOptions;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Configuration(value = "businessAutoConfigurationToken")
@Import({ BusinessAutoConfiguration.SimianSupportConfiguration.class })
public class BusinessAutoConfiguration {

    private static final Logger logger = LoggerFactory
            .getLogger(BusinessAutoConfiguration.class);

    /**
     * Bean name of the {@link ContextPassingExecutor} used for business operations.
     */
    public static final String BUSINESS_OPERATIONS_EXECUTOR = "businessOperationsExecutorToken";

    // Multiplier on the processor count that sets the pool size; the default of 1.0 gives one
    // worker per processor.
    @Value("${token.business.concurrency.factor:1.0}")
    private float concurrencyFactor;

    @Bean(name = BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor(final MeterRegistry meterRegistry) {

        // The product is rounded to the nearest int, so 8 processors with factor 0.5 gives 4 and
        // with 1.5 gives 12; a result of 0 (say 1 processor with factor 0.4) makes the
        // ForkJoinPool constructor throw IllegalArgumentException.
        final int parallelism = Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor);
        // The pool runs in async (FIFO) mode, logs uncaught task exceptions through the handler
        // rather than letting them go unreported, and is wrapped by Micrometer so its metrics are
        // tagged with the bean name.
        return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry, new ForkJoinPool(
                parallelism,
                ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                (thread, ex) -> logger.error("ALERT!! Thread {} threw an uncaught exception", thread.getName(), ex),
                true), BUSINESS_OPERATIONS_EXECUTOR));
    }

    // Imported by the outer class, but its beans are registered only when the "simian" profile is
    // active.
    @Profile("simian")
    public static class SimianSupportConfiguration {

        @Bean
        @Primary
        public LatencyMonkeyConfigProvider latencyMonkeyConfigProvider() {
            // Marked primary so it wins over any other LatencyMonkeyConfigProvider bean when the
            // profile is on.
            return new LatencyMonkeyConfigProviderImpl();
        }

        /**
         * Pool size used for the Vert.x event loop and internal blocking pools.
         */
        @Value("${vertx.worker.pool.size:20}")
        private int vertxWorkerPoolSize;

        /**
         * Optional bean; stays null when no MetricsOptions is defined, and is then passed to the
         * Vert.x options as is.
         */
        @Autowired(required = false)
        MetricsOptions metricsOptions;

        /**
         * The SpEL default makes this null when the property is absent.
         */
        @Value("${host.header.hostname.override:#{null}}")
        public String hostHeaderHostNameOverride;

        /**
         * Registers {@link SimianHttpClientProvider} as the primary HTTP client provider.
         *
         * @param monkey to get fault injection configuration.
         * @param vertx not used; a dedicated Vert.x instance is created instead
         * @return {@link SimianHttpClientProvider}
         */

        @Bean(name = "simianHttpClientProviderToken")
        @Primary
        public SimianHttpClientProvider simianHttpClientProvider(final LatencyMonkeyConfigProvider monkey, final Vertx
                vertx) {
            // The Vert.x client is wrapped so the monkey config can inject faults; as a singleton
            // bean this runs once per context, creating one dedicated Vert.x instance.
            return new SimianHttpClientProvider(monkey,
                    new VertxHttpClientProvider(provideVertx()).withHostHeaderOverrideForLocalhost(hostHeaderHostNameOverride));
        }

        private Vertx provideVertx() {
            // The same size is used for both the event loop pool and the internal blocking pool,
            // 20 each by default.
            final VertxOptions vertxOptions = new VertxOptions()
                    .setEventLoopPoolSize(vertxWorkerPoolSize)
                    .setMetricsOptions(metricsOptions)
                    .setInternalBlockingPoolSize(vertxWorkerPoolSize);
            return Vertx.vertx(vertxOptions);
        }
    }

}
