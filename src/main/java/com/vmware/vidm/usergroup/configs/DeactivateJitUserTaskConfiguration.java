/*
 * Sets up periodic Quartz execution of DeactivateJitUserTasks when usergroup.asynctasks.enabled is
 * "true". A durable, recoverable job detail is wrapped by a simple trigger whose minute interval
 * comes from configuration. SchedulerFactoryUtils then combines the trigger, the job detail and
 * the shared JobFactory into a lazily created scheduler. That scheduler waits on
 * directorySyncDbConnectionManager, so Quartz's data source is registered before it is built.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.DeactivateJitUserTasks;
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
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * EnableConfigurationProperties registers AsyncTaskProperties as a bean bound from configuration
 * properties whenever this class is active.
 */
@Configuration
@ConditionalOnProperty(name = "usergroup.asynctasks.enabled", havingValue = "true")
@EnableConfigurationProperties(AsyncTaskProperties.class)
public class DeactivateJitUserTaskConfiguration {
    private static final Logger log = LoggerFactory.getLogger(DeactivateJitUserTaskConfiguration.class);

    /**
     * Minutes between runs, 60 when the property is unset.
     */
    @Value("${usergroup.deactivate.jit.user.task.repeat.interval.minutes:60}")
    private long taskRepeatIntervalInMinutes;

    /**
     * Spring injects the built JobDetail, not the factory, wherever the trigger and scheduler name
     * this bean in a qualifier.
     */
    @Bean(name = "deactivateJitUserTasksJobDetail")
    public JobDetailFactoryBean deactivateJitUserTasksJobDetail() {
        log.info("DeactivateJitUserTasksJobDetail bean created.");

        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DeactivateJitUserTasks.class);
        jobDetailFactory.setName("deactivate-jit-user-tasks");
        jobDetailFactory.setGroup("deactivate");
        jobDetailFactory.setDescription("Deactivate Jit User Tasks Job");
        // Durable, so Quartz keeps the stored job even without a trigger. It also requests
        // recovery, so the job is re-run if the scheduler fails during execution.
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);

        return jobDetailFactory;
    }

    @Bean(name = "deactivateJitUserTasksTrigger")
    public SimpleTriggerFactoryBean deactivateJitUserTasksTrigger(
            @Qualifier("deactivateJitUserTasksJobDetail") JobDetail jobDetail) {
        log.info("DeactivateJitUserTasksTrigger repeating every {} minutes", this.taskRepeatIntervalInMinutes);
        // Converts minutes to milliseconds in long arithmetic. The default of 60 gives 60 * 60 *
        // 1000 = 3,600,000.
        long taskRepeatIntervalInMillis = this.taskRepeatIntervalInMinutes * 60 * 1000;
        // The trigger shares the job's "deactivate" group. The last argument, -1, equals Quartz's
        // SimpleTrigger.REPEAT_INDEFINITELY.
        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                "deactivate-jit-user-tasks-trigger",
                "deactivate",
                jobDetail,
                taskRepeatIntervalInMillis,
                -1);
    }

    /**
     * Lazy, so Spring creates this scheduler only on first request rather than at startup.
     * DependsOn orders it after the connection manager, which itself waits for liquibase.
     */
    @Lazy
    @Bean(name = "DeactivateJitUserScheduler")
    @DependsOn( "directorySyncDbConnectionManager" )
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier("deactivateJitUserTasksTrigger") Trigger trigger,
            @Qualifier("deactivateJitUserTasksJobDetail") JobDetail jobDetail,
            JobFactory jobFactory) throws IOException {
        // The scheduler name and properties file are specific to this job.
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                "DeactivateJitUserScheduler",
                "deactivate-jit-user_quartz.properties",
                trigger,
                jobDetail,
                jobFactory
        );
    }
}
