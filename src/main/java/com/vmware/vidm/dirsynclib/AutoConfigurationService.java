/*
 * Spring auto-configuration that lazily component-scans the library's sync, datastore,
 * authentication and gateway packages and registers three executors under the public name
 * constants. The business and admin executors are ContextPassingExecutor wrappers around
 * async-mode ForkJoinPools. Both pools share the uncaught-exception handler built below. The sync
 * executor is an unbounded cached thread pool whose threads carry sequential names. Other beans
 * select a pool by name: GroupFetchService, for example, injects the admin executor through
 * EDS_ADMIN_OPERATIONS_EXECUTOR.
 */
package com.vmware.vidm.dirsynclib;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureOrder()
@AutoConfiguration
@ComponentScan(value = {"com.vmware.vidm.dirsynclib.sync", "com.vmware.vidm.dirsynclib.datastore",
        "com.vmware.vidm.dirsynclib.authentication", "com.vmware.vidm.dirsynclib.gateway" },
        lazyInit = true)
public class AutoConfigurationService {
    public static final String BUSINESS_OPERATIONS_EXECUTOR = "edsBusinessOperationsExecutor";
    public static final String EDS_ADMIN_OPERATIONS_EXECUTOR = "edsAdminOperationsExecutor";
    public static final String EDS_SYNC_EXECUTOR = "edsSyncExecutor";
    private static final Logger logger = LoggerFactory.getLogger(AutoConfigurationService.class);


    // Multiplier applied to the processor count to size the business pool; it defaults to 1.0, one
    // worker per processor.
    @Value("${dirsynclib.business.concurrency.factor:1.0}")
    private float concurrencyFactor;
    @Value("${dirsynclib.admin.synchronous.executor.size:50}")
    private int executorSizeForAdminSynchronousCalls;

    @Bean(name = BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor() {
        // With 8 processors and a factor of 1.5, this gives Math.round(12.0f) = 12. A factor small
        // enough to round to 0 makes the ForkJoinPool constructor throw IllegalArgumentException.
        int parallelism = Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor);
        // The final true selects async mode, so forked tasks that are never joined are taken in
        // FIFO order.
        return new ContextPassingExecutor(new ForkJoinPool(
                parallelism,
                ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                getUncaughtExceptionHandler(),
                true));
    }

    @Bean(name = EDS_ADMIN_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getAdminSynchronousOperationsExecutor() {
        // Parallelism comes straight from the property (default 50) and does not depend on the
        // processor count.
        return new ContextPassingExecutor(new ForkJoinPool(
                executorSizeForAdminSynchronousCalls,
                ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                getUncaughtExceptionHandler(),
                true));
    }

    @VisibleForTesting
    Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        // The exception is the trailing argument with no matching placeholder, so SLF4J logs its
        // stack trace.
        return (thread, exception) -> logger.error("ALERT!! Thread {} threw an uncaught exception",
                thread.getName(), exception);
    }

    @Bean(name = EDS_SYNC_EXECUTOR)
    public Executor getSyncExecutor() {
        // The cached pool creates threads on demand and reuses idle ones, with no upper bound on
        // the thread count.
        return Executors.newCachedThreadPool(new ThreadFactory() {

                // The factory's threads share one counter; incrementAndGet makes the first name
                // "dirsynclib-Sync-Task-1".
                final AtomicInteger threadCount = new AtomicInteger(0);
                final String prefix = "dirsynclib-Sync-Task";

                String getThreadName() {
                    return prefix + "-" + threadCount.incrementAndGet();
                }

                @Override
                public Thread newThread(@NonNull Runnable task) {
                    return new Thread(task, getThreadName());
                }
        });
    }
}
