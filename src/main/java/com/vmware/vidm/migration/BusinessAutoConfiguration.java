/*
 * Builds one Spring bean, a ForkJoinPool wrapped first by Micrometer's ExecutorServiceMetrics
 * under the bean name and then by ContextPassingExecutor. The pool size comes from the processor
 * count and a configurable factor, and is fixed once when the bean is created.
 */
package com.vmware.vidm.migration;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The executor of the migration service's business operations (MigrationService and the migration
 * resources ask for it by name).
 */
@Configuration(value = "businessAutoConfigurationMigration")
public class BusinessAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(BusinessAutoConfiguration.class);

    /**
     * Bean name of the {@link ContextPassingExecutor} used for business operations.
     */
    public static final String BUSINESS_OPERATIONS_EXECUTOR = "businessOperationsExecutorMigration";

    /**
     * Defaults to 1.0 when the property is absent. Values below 1 shrink the pool below the core
     * count, and values above 1 grow it past that count.
     */
    @Value("${migration.business.concurrency.factor:1.0}")
    private float concurrencyFactor;

    @Bean(name = BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor(final MeterRegistry meterRegistry) {
        // Multiplies cores by the factor, rounds, and clamps the result to at least 1. For
        // example, 8 cores at 1.5 give 12 threads. One core at 0.4 rounds to 0 and becomes 1,
        // since ForkJoinPool rejects a parallelism of 0.
        final int parallelism = Math.max(1, Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor));
        // asyncMode true runs queued tasks in FIFO order. Uncaught task exceptions are only logged
        // with an ALERT prefix.
        return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry, new ForkJoinPool(
                parallelism,
                ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                (thread, ex) -> logger.error("ALERT!! Thread {} threw an uncaught exception", thread.getName(), ex),
                true), BUSINESS_OPERATIONS_EXECUTOR));
    }
}
