/*
 * Supplies the shared reminder infrastructure: a single-worker executor for reminder business
 * operations and a ReminderService built on it. The whole configuration, including the component
 * scan of the reminders package, applies only when reminders.global.disable is false or unset, the
 * same condition RemindersBootstrapConfig checks.
 */
package com.vmware.vidm.common.reminders.config;

import static com.vmware.vidm.common.reminders.RemindersConstants.REMINDERS_BUSINESS_OPERATIONS_EXECUTOR;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.reminders.ReminderDataService;
import com.vmware.vidm.common.reminders.ReminderService;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"com.vmware.vidm.common.reminders"})
@ConditionalOnProperty(name = "reminders.global.disable", havingValue = "false", matchIfMissing = true)
public class RemindersAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(RemindersAutoConfiguration.class);

    @Bean(name = REMINDERS_BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor businessOperationsExecutor() {
        // The factory only renames the default worker threads, for example pool index 0 becomes
        // "reminders-business-pool-0".
        ForkJoinPool.ForkJoinWorkerThreadFactory factory = pool -> {
            ForkJoinWorkerThread workerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            workerThread.setName("reminders-business-pool-" + workerThread.getPoolIndex());
            return workerThread;
        };
        // Parallelism 1 gives one worker, so reminder operations run one at a time. The true flag
        // selects FIFO async mode for tasks that are submitted but never joined.
        return new ContextPassingExecutor(
                new ForkJoinPool(1, factory, this::uncaughtExceptionHandler, true)
        );
    }

    // The executor is injected by its qualifier so this service gets the reminders pool rather
    // than any other ContextPassingExecutor bean.
    @Bean
    public ReminderService reminderService(ReminderDataService reminderDataService,
                                           @Qualifier(REMINDERS_BUSINESS_OPERATIONS_EXECUTOR) final ContextPassingExecutor executor) {
        return new ReminderService(reminderDataService, executor);
    }

    // Only logs the failure; the pool calls it for exceptions that escape a worker thread.
    private void uncaughtExceptionHandler(Thread thread, Throwable e) {
        log.error("ALERT!! Thread {} threw an uncaught exception", thread.getName(), e);
    }
}
