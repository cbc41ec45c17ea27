/*
 * Defines the Quartz job, trigger and scheduler for an account migration that runs once, and is
 * active only when usergroup.asynctasks.enabled is true. The job detail bean feeds the trigger,
 * and both feed the lazily created scheduler, wired by bean name through @Qualifier. Those literal
 * names equal the ACCT_MIGRATION_TASKS constants in AsyncTaskProperties, so the two must change
 * together.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.AcctMigrationTask;
import com.vmware.vidm.usergroup.util.SchedulerFactoryUtils;

import java.io.IOException;

import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.spi.JobFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

@Configuration
@ConditionalOnProperty(
        name = "usergroup.asynctasks.enabled",
        havingValue = "true"
)
public class AcctMigrationTaskConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AcctMigrationTaskConfiguration.class);

    /**
     * Defaults to 10 when the property is absent. Because the field is a long, the conversion to
     * milliseconds below is done in long arithmetic and cannot overflow an int.
     */
    @Value("${usergroup.acct.migration.task.delay.interval.minutes:10}")
    private long taskDelayIntervalInMinutes;

    @Bean(name = "acctMigrationTaskJobDetail")
    public JobDetailFactoryBean acctMigrationTaskJobDetail() {
        log.info("AcctMigrationTaskJobDetail bean created.");
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(AcctMigrationTask.class);
        jobDetailFactory.setName("migrate-acct-tasks");
        jobDetailFactory.setGroup("migrate-acct");
        jobDetailFactory.setDescription("Migrate acct for users and groups Tasks Job");
        // A durable job stays stored in Quartz even with no trigger left. requestsRecovery makes
        // Quartz run it again if the scheduler stops while the job is executing.
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    @Bean(name = "acctMigrationTasksTrigger")
    public SimpleTriggerFactoryBean acctMigrationTasksTrigger(@Qualifier("acctMigrationTaskJobDetail") final JobDetail jobDetail) {
        // Convert minutes to milliseconds
        long delayIntervalInMilliseconds = taskDelayIntervalInMinutes * 60 * 1000;
        log.info("AcctMigrationTasksTrigger runs only once");

        SimpleTriggerFactoryBean triggerFactory = new SimpleTriggerFactoryBean();
        triggerFactory.setName("migrate-acct-tasks-trigger");
        triggerFactory.setGroup("migrate-acct");
        triggerFactory.setJobDetail(jobDetail);
        // A repeat count of 0 fires the trigger exactly once.
        triggerFactory.setRepeatCount(0);
        // The start delay is in milliseconds: with the default of 10 minutes, 10 * 60 * 1000 gives
        // 600,000 ms after the scheduler starts.
        triggerFactory.setStartDelay(delayIntervalInMilliseconds);
        return triggerFactory;
    }

    @Lazy
    @Bean(name = "AcctMigrationScheduler")
    @DependsOn("directorySyncDbConnectionManager")
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier("acctMigrationTasksTrigger") final Trigger trigger,
            @Qualifier("acctMigrationTaskJobDetail") final JobDetail jobDetail,
            final JobFactory jobFactory) throws IOException {

        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                "AcctMigrationScheduler",
                "acct-migration_quartz.properties",
                trigger,
                jobDetail,
                jobFactory
        );
    }
}
