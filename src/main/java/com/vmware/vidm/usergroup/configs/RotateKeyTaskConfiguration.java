/*
 * Wires a rotate-key Quartz job, and only when usergroup.asynctasks.enabled is "true". The job has
 * the fixed name rotate-key-tasks in group rotate-keys, plus a trigger that repeats every
 * configured number of minutes. The job detail feeds the trigger, and both, with a context
 * JobFactory, feed a lazily created scheduler. Building the trigger and the scheduler is delegated
 * to SchedulerFactoryUtils, which is given rotate-key_quartz.properties. The scheduler waits for
 * directorySyncDbConnectionManager to initialise first.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.RotateKeyTasks;
import com.vmware.vidm.usergroup.util.SchedulerFactoryUtils;

import java.io.IOException;

import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;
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
 * Configurations for RotateKeyTasks Scheduling
 */
@Configuration
@ConditionalOnProperty(name = "usergroup.asynctasks.enabled", havingValue = "true")
public class RotateKeyTaskConfiguration {
    private static final Logger log = LoggerFactory.getLogger(RotateKeyTaskConfiguration.class);
    /**
     * The explicit name and group give the job a fixed key. The trigger name is derived from it as
     * "rotate-key-tasks-trigger".
     */
    private static final String jobName = "rotate-key-tasks";
    private static final String groupName = "rotate-keys";

    /**
     * Default repeat interval of rotate tenant key.
     */
    @Value("${usergroup.rotate.key.task.repeat.interval.minutes:60}")
    private long taskRepeatIntervalInMinutes;

    @Bean(name = "rotateKeyTasksJobDetail")
    public JobDetailFactoryBean rotateKeyTasksJobDetail() {
        log.info("RotateKeyTasksJobDetail bean created.");

        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(RotateKeyTasks.class);
        jobDetailFactory.setName(jobName);
        jobDetailFactory.setGroup(groupName);
        jobDetailFactory.setDescription("Rotate Key Tasks Job");
        // Durable and recoverable, as with the directory sync job.
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);

        return jobDetailFactory;
    }

    @Bean(name = "rotateKeyTasksTrigger")
    public SimpleTriggerFactoryBean rotateKeyTasksTrigger(
            @Qualifier("rotateKeyTasksJobDetail") JobDetail jobDetail) {

        log.info("RotateKeyTasksTrigger repeating every {} minutes", taskRepeatIntervalInMinutes);
        // Converts minutes to milliseconds in long arithmetic, because the field is a long. The
        // default of 60 gives 60 * 60 * 1000 = 3,600,000 ms.
        long repeatInterval = taskRepeatIntervalInMinutes * 60 * 1000;

        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                jobName + "-trigger",
                groupName,
                jobDetail,
                repeatInterval,
                SimpleTriggerImpl.REPEAT_INDEFINITELY);
    }

    /**
     * The bean is lazy and created after directorySyncDbConnectionManager. Its bean name string is
     * also passed to the helper, together with the rotate-key properties file.
     */
    @Lazy
    @Bean(name = "RotateKeySchedulerFactoryBean")
    @DependsOn("directorySyncDbConnectionManager")
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier("rotateKeyTasksTrigger") Trigger trigger,
            @Qualifier("rotateKeyTasksJobDetail") JobDetail jobDetail,
            JobFactory jobFactory) throws IOException {
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean("RotateKeySchedulerFactoryBean", "rotate-key_quartz.properties", trigger, jobDetail, jobFactory);
    }
}
