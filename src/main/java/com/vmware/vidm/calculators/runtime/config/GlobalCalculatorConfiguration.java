/*
 * Supplies the shared infrastructure that every calculator type uses: a clock, an instance
 * identity, two named executors and a database-backed distributed lock service, along with
 * scheduling and the JPA repository packages. Each bean is conditional on a missing bean, so an
 * application can supply its own. The lock service runs its database work on the database executor
 * defined here.
 */
package com.vmware.vidm.calculators.runtime.config;

import com.vmware.vidm.calculators.CalculatorInstance;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.locking.rds.RdsDistributedLockService;
import com.vmware.vidm.common.locking.rds.RdsDistributedLockStateRepository;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Clock;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

@Slf4j
@EnableScheduling
@EnableJpaRepositories({ "com.vmware.vidm.calculators.runtime.rds.repositories",
        "com.vmware.vidm.common.locking.rds" })
public class GlobalCalculatorConfiguration {

    public static final String CALC_LIB_DATABASE_EXECUTOR = "calculator-lib-database-executor";
    public static final String CALC_LIB_BUSINESS_EXECUTOR = "calculator-lib-business-executor";
    // Each pattern goes through String.format with the type value in place of %s.
    public static final String LOCK_NAME_PATTERN = "calc-lib-lock-%s";
    public static final String START_TOPIC_PATTERN = "calc-lib-start-%s";
    public static final String ABORT_TOPIC_PATTERN = "calc-lib-abort-%s";
    public static final String DATA_CHANGE_NOTIFICATION_TOPIC_PATTERN = "calc-lib-data-changes-%s";
    public static final String CALC_LIB_IDENTITY_GENERATOR_ORM_FILENAME = "calc-lib-orm-identity-generator.xml";

    @Bean
    @ConditionalOnMissingBean
    public Clock calculatorClock() {
        return Clock.systemUTC();
    }

    @Bean
    @ConditionalOnMissingBean
    public CalculatorInstance calculatorInstance() throws UnknownHostException {
        return new CalculatorInstance(InetAddress.getLocalHost().getHostName());
    }

    @Bean(name = CALC_LIB_DATABASE_EXECUTOR)
    @ConditionalOnMissingBean(name = CALC_LIB_DATABASE_EXECUTOR)
    public ContextPassingExecutor datastoreExecutor(@Value("${calc-lib.datastore.thread.pool.size:20}") final int size) {
        // A fixed pool of daemon threads, 20 by default, named from the calc-ds-%d pattern; daemon
        // threads do not keep the JVM alive at shutdown, and the uncaught-exception handler logs
        // only the thread name.
        return new ContextPassingExecutor(Executors.newFixedThreadPool(size, new BasicThreadFactory.Builder()
                .daemon(true).namingPattern("calc-ds-%d").uncaughtExceptionHandler((t, e) -> {
                    log.error("ALERT!! Thread {} threw an uncaught exception", t.getName());// NOSONAR ignore stack trace
                }).build()));
    }

    @Bean(name = CALC_LIB_BUSINESS_EXECUTOR)
    @ConditionalOnMissingBean(name = CALC_LIB_BUSINESS_EXECUTOR)
    public ContextPassingExecutor businessExecutor(@Value("${calc-lib.business.thread.pool.parallelism:1}") final int parallelism) {
        // A ForkJoinPool with parallelism 1 by default and asyncMode false, naming each worker
        // calc-biz- plus its pool index, for example calc-biz-0; the null handler leaves uncaught
        // worker exceptions to the pool's default handling.
        return new ContextPassingExecutor(new ForkJoinPool(parallelism, pool -> {
            ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            t.setName("calc-biz-" + t.getPoolIndex());
            return t;
        }, null, false));
    }

    @Bean
    @ConditionalOnMissingBean
    public DistributedLockService getDistributedLockService(final RdsDistributedLockStateRepository distributedLockStateRepository,
                                                            @Qualifier(CALC_LIB_DATABASE_EXECUTOR) ContextPassingExecutor databaseExecutor) {
        // Lock state is stored through the RDS lock-state repository, with the database executor
        // passed in for that work.
        return new RdsDistributedLockService(distributedLockStateRepository, databaseExecutor);
    }
}
