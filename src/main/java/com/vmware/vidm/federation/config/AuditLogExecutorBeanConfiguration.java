/*
 * Defines the executor bean named auditLogExecutor: a ForkJoinPool sized by the shared parallelism
 * level, with threads named from the audit-log-pool- prefix. The pool is wrapped with Micrometer
 * executor metrics under the bean name and then in a ContextPassingExecutor. Callers select it
 * with a qualifier of that name.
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
public class AuditLogExecutorBeanConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogExecutorBeanConfiguration.class);
    public static final String AUDIT_LOG_EXECUTOR = "auditLogExecutor";
    private final ForkJoinWorkerThreadUtils forkJoinWorkerThreadUtils;

    @Autowired
    public AuditLogExecutorBeanConfiguration(ForkJoinWorkerThreadUtils forkJoinWorkerThreadUtils) {
        this.forkJoinWorkerThreadUtils = forkJoinWorkerThreadUtils;
    }

    @Bean(name = AUDIT_LOG_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor(MeterRegistry meterRegistry) {
        int parallelismLevel = forkJoinWorkerThreadUtils.getParallelismLevel();

        ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory =
                ForkJoinWorkerThreadUtils.createThreadFactoryWithPoolName("audit-log-pool-");
        // Logs any exception that escapes a pool thread, with an ALERT!! marker and the thread
        // name.
        Thread.UncaughtExceptionHandler handler = (t, e) -> logger.error("ALERT!! "
                + "Thread {} threw an uncaught exception", t.getName(), e);

        // The final true puts the pool in async mode, so forked tasks that are never joined run in
        // first-in first-out order. Tagging the metrics with the bean name keeps this pool apart
        // from the other executors.
        return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry, new ForkJoinPool(parallelismLevel, threadFactory, handler, true), AUDIT_LOG_EXECUTOR));
    }
}
