/*
 * Runs DeleteExpiredTestLoginTokensAsyncTasks on a Quartz schedule when
 * usergroup.asynctasks.enabled is "true". The job detail bean is injected into the trigger bean,
 * which converts a configured minute interval, one day by default, into milliseconds.
 * SchedulerFactoryUtils joins the trigger, the job detail and the shared JobFactory into a
 * scheduler with a dedicated properties file. The scheduler is eager and depends on
 * directorySyncDbConnectionManager, so Quartz's data source is registered before the scheduler is
 * built at startup.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.DeleteExpiredTestLoginTokensAsyncTasks;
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
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Requires the property to be exactly "true". That value also enables CommonQuartzConfiguration,
 * the source of the connection manager and JobFactory these beans depend on.
 */
@Configuration
@ConditionalOnProperty( name = "usergroup.asynctasks.enabled", havingValue = "true" )
public class DeleteExpiredTestLoginTokensTaskConfiguration {

    private static final Logger log = LoggerFactory.getLogger( DeleteExpiredTestLoginTokensTaskConfiguration.class);

    /**
     * Minutes between runs, 1440 (one day) when the property is unset.
     */
    @Value("${delete.expired.test.login.tokens.task.interval.minutes:1440}")
    private long taskRepeatIntervalInMinutes;

    /**
     * Consumers that name this bean receive the JobDetail built by the factory, not the factory
     * itself.
     */
    @Bean( name = "deleteExpiredTestLoginTokensTasksJobDetail" )
    public JobDetailFactoryBean deleteExpiredTestLoginTokensQuartzJobDetail() {
        log.info("DeleteExpiredTestLoginTokensTasksJobDetail bean created.");

        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass( DeleteExpiredTestLoginTokensAsyncTasks.class );
        jobDetailFactory.setName( "delete-expired-test-login-tokens-tasks");
        jobDetailFactory.setGroup( "delete-expired-test-login-tokens");
        jobDetailFactory.setDescription( "Delete expired test login tokens Tasks Job" );
        jobDetailFactory.setDurability(true);
        // The job stays stored without a trigger because it is durable. Because recovery is
        // requested, it is re-run if the scheduler failed while it was executing.
        jobDetailFactory.setRequestsRecovery(true);

        return jobDetailFactory;
    }

    @Bean( name = "deleteExpiredTestLoginTokensTasksTrigger" )
    public SimpleTriggerFactoryBean deleteExpiredTestLoginTokensTasksTrigger(
            @Qualifier( "deleteExpiredTestLoginTokensTasksJobDetail" ) JobDetail jobDetail ) {

        log.info("DeleteExpiredTestLoginTokensTasksTrigger repeating every {} minutes", this.taskRepeatIntervalInMinutes);
        // With the default of 1440: 1440 * 60 * 1000 = 86,400,000 ms, computed in long.
        long taskRepeatIntervalInMillis = this.taskRepeatIntervalInMinutes * 60 * 1000;
        // The trigger is placed in the job's group. The trailing -1 is Quartz's
        // SimpleTrigger.REPEAT_INDEFINITELY value.
        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                "delete-expired-test-login-tokens-tasks-trigger",
                "delete-expired-test-login-tokens",
                jobDetail,
                taskRepeatIntervalInMillis,
                -1);
    }

    /**
     * Not marked lazy, so this scheduler is created while the context starts. DependsOn forces the
     * connection manager, and thereby liquibase, to initialize before it.
     */
    @Bean( name = "DeleteExpiredTestLoginTokensScheduler" )
    @DependsOn( "directorySyncDbConnectionManager" )
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier( "deleteExpiredTestLoginTokensTasksTrigger" ) Trigger trigger,
            @Qualifier( "deleteExpiredTestLoginTokensTasksJobDetail" ) JobDetail jobDetail,
            JobFactory jobFactory ) throws IOException {
        // Passes a scheduler name and properties file used only by this job.
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                "DeleteExpiredTestLoginTokensScheduler",
                "delete-expired-test-login-tokens_quartz.properties",
                trigger,
                jobDetail,
                jobFactory);
    }
}
