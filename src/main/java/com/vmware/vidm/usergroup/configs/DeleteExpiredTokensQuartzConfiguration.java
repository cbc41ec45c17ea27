/*
 * Wires DeleteExpiredTokensAsyncTasks into Quartz when usergroup.asynctasks.enabled is "true". A
 * durable job detail feeds a simple trigger whose minute interval defaults to an hour.
 * SchedulerFactoryUtils then builds, from the trigger, the job detail and the shared JobFactory, a
 * lazily created scheduler with its own properties file. The scheduler depends on
 * directorySyncDbConnectionManager, so Quartz's data source is registered before it is built.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.DeleteExpiredTokensAsyncTasks;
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

/**
 * The property must equal "true". That also satisfies CommonQuartzConfiguration's condition, so
 * the beans it supplies exist for the scheduler below.
 */
@Configuration
@ConditionalOnProperty( name = "usergroup.asynctasks.enabled", havingValue = "true" )
public class DeleteExpiredTokensQuartzConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DeleteExpiredTokensQuartzConfiguration.class);

    /**
     * Minutes between runs, 60 when the property is unset.
     */
    @Value("${delete.expired.tokens.task.interval.minutes:60}")
    private long taskRepeatIntervalInMinutes;

    /**
     * The trigger and scheduler, which name this bean in qualifiers, receive the JobDetail it
     * produces.
     */
    @Bean( name = "deleteExpiredTokensTasksJobDetail" )
    public JobDetailFactoryBean deleteExpiredTokensQuartzJobDetail() {
        log.info("DeleteExpiredTokensTasksJobDetail bean created.");

        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass( DeleteExpiredTokensAsyncTasks.class );
        jobDetailFactory.setName( "delete-expired-tokens-tasks");
        jobDetailFactory.setGroup( "delete-expired-tokens");
        jobDetailFactory.setDescription( "Delete expired tokens Tasks Job" );
        jobDetailFactory.setDurability(true);
        // Durable and recoverable: the job stays stored without a trigger, and it is re-run if the
        // scheduler died during execution.
        jobDetailFactory.setRequestsRecovery(true);

        return jobDetailFactory;
    }

    @Bean( name = "deleteExpiredTokensTasksTrigger" )
    public SimpleTriggerFactoryBean deleteExpiredTokensTasksTrigger(
            @Qualifier( "deleteExpiredTokensTasksJobDetail" ) JobDetail jobDetail ) {

        log.info("DeleteExpiredTokensTasksTrigger repeating every {} minutes", this.taskRepeatIntervalInMinutes);
        // With the default of 60: 60 * 60 * 1000 = 3,600,000 ms, in long arithmetic.
        long taskRepeatIntervalInMillis = this.taskRepeatIntervalInMinutes * 60 * 1000;
        // The trigger shares the job's group. The -1 equals Quartz's
        // SimpleTrigger.REPEAT_INDEFINITELY.
        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                "delete-expired-tokens-tasks-trigger",
                "delete-expired-tokens",
                jobDetail,
                taskRepeatIntervalInMillis,
                -1);
    }

    /**
     * Lazy, so Spring builds this scheduler only on first request rather than at startup.
     * DependsOn orders it after the connection manager and, through it, liquibase.
     */
    @Lazy
    @Bean( name = "DeleteExpiredTokensSchedulerFactoryBean" )
    @DependsOn( "directorySyncDbConnectionManager" )
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier( "deleteExpiredTokensTasksTrigger" ) Trigger trigger,
            @Qualifier( "deleteExpiredTokensTasksJobDetail" ) JobDetail jobDetail,
            JobFactory jobFactory ) throws IOException {
        // Uses a scheduler name and a properties file specific to this job.
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                "DeleteExpiredTokensSchedulerFactoryBean",
                "delete-expired-tokens_quartz.properties",
                trigger,
                jobDetail,
                jobFactory);
    }
}
