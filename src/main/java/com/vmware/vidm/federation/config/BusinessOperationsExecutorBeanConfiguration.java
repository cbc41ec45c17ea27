/*
 * Defines the executor bean named businessOperationsExecutorFederation, which
 * TenantFeatureProvider receives by qualifier for its config provider and tenant feature cache.
 * The bean is a ForkJoinPool sized by the shared parallelism level, with threads named from the
 * federation-business-pool- prefix, metered by Micrometer under the bean name and wrapped in a
 * ContextPassingExecutor.
 */
package com.vmware.vidm.federation.config;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.utils.threads.ForkJoinWorkerThreadUtils;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BusinessOperationsExecutorBeanConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(BusinessOperationsExecutorBeanConfiguration.class);
    public static final String BUSINESS_OPERATIONS_EXECUTOR = "businessOperationsExecutorFederation";
    private final ForkJoinWorkerThreadUtils forkJoinWorkerThreadUtils;

    @Autowired
    public BusinessOperationsExecutorBeanConfiguration(ForkJoinWorkerThreadUtils forkJoinWorkerThreadUtils) {
        this.forkJoinWorkerThreadUtils = forkJoinWorkerThreadUtils;
    }

    @Bean(name = BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor(MeterRegistry meterRegistry) {
        int parallelismLevel = forkJoinWorkerThreadUtils.getParallelismLevel();

        ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory =
                ForkJoinWorkerThreadUtils.createThreadFactoryWithPoolName("federation-business-pool-");
        // Logs any exception that escapes a pool thread, with an ALERT!! marker and the thread
        // name.
        Thread.UncaughtExceptionHandler handler = (t, e) -> logger.error("ALERT!! "
                + "Thread {} threw an uncaught exception", t.getName(), e);

        // The final true selects async mode, so forked tasks that are never joined run in first-in
        // first-out order. The metrics are tagged with the bean name.
        return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry, new ForkJoinPool(parallelismLevel, threadFactory, handler, true), BUSINESS_OPERATIONS_EXECUTOR));
    }
}
