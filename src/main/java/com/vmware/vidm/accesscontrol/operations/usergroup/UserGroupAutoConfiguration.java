/*
 * Defines the executor bean used for user and group SCIM operations. It sizes a ForkJoinPool from
 * the processor count and a configurable concurrency factor. It wraps the pool with Micrometer
 * metrics under the name usergroup-scim-ops, then wraps that in a ContextPassingExecutor. Uncaught
 * task exceptions in pool threads are logged by the class's own handler.
 */
package com.vmware.vidm.accesscontrol.operations.usergroup;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UserGroupAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(UserGroupAutoConfiguration.class);

    public static final String USERGROUP_SCIM_OPERATIONS_EXECUTOR = "userGroupScimOperationsExecutor";

    /**
     * Defaults to 1.0 when the property is not set.
     */
    @Value("${accesscontrol.business.concurrency.factor:1.0}")
    private float concurrencyFactor;

    /**
     * Pool parallelism is round(processors × factor): 8 processors at 1.0 give 8 threads, and at
     * 0.5 give 4. The product must round to at least 1, since ForkJoinPool rejects a parallelism
     * of 0; for example, 1 processor at 0.4 rounds to 0. asyncMode true gives FIFO order for tasks
     * that are never joined.
     */
    @Bean(name = USERGROUP_SCIM_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getUserGroupScimOperationsExecutor(final MeterRegistry meterRegistry) {
        return new ContextPassingExecutor(
            ExecutorServiceMetrics.monitor(
                meterRegistry,
                new ForkJoinPool(Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor),
                    ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                    this::uncaughtException,
                    true),
                "usergroup-scim-ops")
        );
    }

    /**
     * Passed to the pool as a method reference; it logs the failing thread's name along with the
     * exception.
     */
    void uncaughtException(Thread t, Throwable e) {
        logger.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }

}
