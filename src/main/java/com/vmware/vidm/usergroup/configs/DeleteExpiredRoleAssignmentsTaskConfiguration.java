/*
 * Schedules DeleteExpiredRoleAssignmentsAsyncTasks through Quartz when
 * usergroup.asynctasks.enabled is "true". A durable job detail is passed by qualifier to a simple
 * trigger built from a minute interval, which defaults to one day. Both go, with the shared
 * JobFactory, to SchedulerFactoryUtils for a scheduler with its own name and properties file. That
 * scheduler is not lazy, so it is built at context startup, after directorySyncDbConnectionManager
 * has registered Quartz's data source.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.DeleteExpiredRoleAssignmentsAsyncTasks;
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
 * Active only when the property equals "true". That value also activates
 * CommonQuartzConfiguration, which supplies the connection manager and JobFactory used below.
 */
@Configuration
@ConditionalOnProperty( name = "usergroup.asynctasks.enabled", havingValue = "true" )
public class DeleteExpiredRoleAssignmentsTaskConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DeleteExpiredRoleAssignmentsTaskConfiguration.class);

    /**
     * Minutes between runs. The default of 1440 is one day.
     */
    @Value("${delete.expired.role.assignments.task.interval.minutes:1440}")
    private long taskRepeatIntervalInMinutes;

    /**
     * The bean name, not the method name, is what the qualifiers below refer to. Spring hands them
     * the JobDetail this factory produces.
     */
    @Bean( name = "deleteExpiredRoleAssignmentsTasksJobDetail" )
    public JobDetailFactoryBean deleteExpiredRoleAssignmentsQuartzJobDetail() {
        log.info("DeleteExpiredRoleAssignmentsTasksJobDetail bean created.");

        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass( DeleteExpiredRoleAssignmentsAsyncTasks.class );
        jobDetailFactory.setName( "delete-expired-role-assignments-tasks");
        jobDetailFactory.setGroup( "delete-expired-role-assignments");
        jobDetailFactory.setDescription( "Delete expired role assignments Tasks Job" );
        jobDetailFactory.setDurability(true);
        // Recovery is requested, so Quartz re-runs the job if the scheduler went down
        // mid-execution. Durability keeps the job stored even without a trigger.
        jobDetailFactory.setRequestsRecovery(true);

        return jobDetailFactory;
    }

    @Bean( name = "deleteExpiredRoleAssignmentsTasksTrigger" )
    public SimpleTriggerFactoryBean deleteExpiredRoleAssignmentsTasksTrigger(
            @Qualifier( "deleteExpiredRoleAssignmentsTasksJobDetail" ) JobDetail jobDetail ) {

        log.info("DeleteExpiredRoleAssignmentsTasksTrigger repeating every {} minutes", this.taskRepeatIntervalInMinutes);
        // Long arithmetic. The default of 1440 gives 1440 * 60 * 1000 = 86,400,000 ms.
        long taskRepeatIntervalInMillis = this.taskRepeatIntervalInMinutes * 60 * 1000;
        // The trigger and the job use the same group string. The final -1 equals Quartz's
        // SimpleTrigger.REPEAT_INDEFINITELY.
        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                "delete-expired-role-assignments-tasks-trigger",
                "delete-expired-role-assignments",
                jobDetail,
                taskRepeatIntervalInMillis,
                -1);
    }

    /**
     * Not lazy, so Spring builds this scheduler during startup. DependsOn ensures the connection
     * manager, and transitively liquibase, is initialized first.
     */
    @Bean( name = "DeleteExpiredRoleAssignmentsScheduler" )
    @DependsOn( "directorySyncDbConnectionManager" )
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier( "deleteExpiredRoleAssignmentsTasksTrigger" ) Trigger trigger,
            @Qualifier( "deleteExpiredRoleAssignmentsTasksJobDetail" ) JobDetail jobDetail,
            JobFactory jobFactory ) throws IOException {
        // Uses a scheduler name and properties file of its own, separate from the other
        // configuration classes.
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                "DeleteExpiredRoleAssignmentsScheduler",
                "delete-expired-role-assignments_quartz.properties",
                trigger,
                jobDetail,
                jobFactory);
    }
}
