/*
 * Declares two Spring beans, each a fixed-size thread pool for token database work, with sizes
 * read from properties. Each pool is wrapped for Micrometer metrics under its bean name and then
 * wrapped in a ContextPassingExecutor. Threads created by either pool send uncaught exceptions to
 * uncaughtException. @EnableScheduling switches on Spring's handling of scheduled methods.
 */
package com.vmware.vidm.token.datastore.config;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * RDS based database configuration
 */
@Configuration
@EnableScheduling
public class RdsDatastoreConfiguration extends AbstractDatastoreConfiguration {

    /**
     * Falls back to 150 threads when token.persistence.thread.pool.size is not set.
     */
    @Value("${token.persistence.thread.pool.size:150}")
    private int executorThreadPoolSize;

    /**
     * Falls back to 50 threads when token.persistence.add.token.thread.pool.size is not set.
     */
    @Value("${token.persistence.add.token.thread.pool.size:50}")
    private int addTokenExecutorThreadPoolSize;

    /**
     * Core and maximum size are equal and the LinkedBlockingQueue is unbounded. Once all threads
     * are busy, new tasks wait in the queue instead of adding threads or being rejected. The
     * 0-second keep-alive does not matter here, because no thread above the core size is ever
     * created.
     */
    @Bean
    public ContextPassingExecutor dbOperationsExecutorToken(final MeterRegistry meterRegistry) {

        return new ContextPassingExecutor(
                ExecutorServiceMetrics.monitor(
                        meterRegistry,
                        new ThreadPoolExecutor(
                                executorThreadPoolSize,
                                executorThreadPoolSize,
                                0L,
                                TimeUnit.SECONDS,
                                new LinkedBlockingQueue<>(),
                                new BasicThreadFactory.Builder()
                                        .namingPattern("token-rds-db-ops")
                                        .uncaughtExceptionHandler(this::uncaughtException)
                                        .build()),
                        "dbOperationsExecutorToken",
                        new Tag[]{}
                )
        );
    }

    /**
     * Has the same fixed-size, unbounded-queue structure as dbOperationsExecutorToken. It uses its
     * own size property, thread name pattern and metric name, so its queue and metrics are kept
     * apart from the general pool.
     */
    @Bean
    public ContextPassingExecutor dbAddTokenOperationsExecutor(final MeterRegistry meterRegistry) {
        /*
         * Separate executor & threadpool for add/save token operations.
         */
        return new ContextPassingExecutor(
                ExecutorServiceMetrics.monitor(
                        meterRegistry,
                        new ThreadPoolExecutor(
                                addTokenExecutorThreadPoolSize,
                                addTokenExecutorThreadPoolSize,
                                0L,
                                TimeUnit.SECONDS,
                                new LinkedBlockingQueue<>(),
                                new BasicThreadFactory.Builder()
                                        .namingPattern("token-rds-db-add-token-ops")
                                        .uncaughtExceptionHandler(this::uncaughtException)
                                        .build()),
                        "dbAddTokenOperationsExecutor",
                        new Tag[]{}
                )
        );
    }
}
