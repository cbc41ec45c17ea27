/*
 * Registers a Quartz job that runs BrokerDirectorySwitchProvisioningTask, a simple trigger that
 * fires it on an interval set in hours, and a lazy scheduler that holds both. These beans exist
 * only when usergroup.asynctasks.enabled is "true". The job detail bean feeds the trigger bean.
 * Both then go, with the shared JobFactory, to SchedulerFactoryUtils, which builds the scheduler
 * from its own properties file. The scheduler waits on directorySyncDbConnectionManager so that
 * the Quartz data source is registered before it is built.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.BrokerDirectorySwitchProvisioningTask;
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
 * The property must be exactly "true". That value also satisfies the broader condition on
 * CommonQuartzConfiguration, so the connection manager and JobFactory these beans need are
 * present.
 */
@Configuration
@ConditionalOnProperty(name = "usergroup.asynctasks.enabled", havingValue = "true")
public class BrokerDirectorySwitchProvisioningTaskConfiguration {
    private static final Logger log = LoggerFactory.getLogger(BrokerDirectorySwitchProvisioningTaskConfiguration.class);

    /**
     * Hours between runs, 24 when the property is unset. It is read only when the trigger bean is
     * built.
     */
    @Value("${usergroup.switchProvisioning.retention.cleanup.repeat.interval.hours:24}")
    private long taskRepeatIntervalInHours;

    /**
     * Spring injects the JobDetail this factory bean produces, not the factory itself, wherever
     * the qualifier below names this bean.
     */
    @Bean(name = "switchProvisioningRetentionCleanupJobDetail")
    public JobDetailFactoryBean switchProvisioningRetentionCleanupJobDetail() {
        log.info("SwitchProvisioningRetentionCleanupJobDetail bean created.");

        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(BrokerDirectorySwitchProvisioningTask.class);
        jobDetailFactory.setName("switch-provisioning-retention-cleanup-tasks");
        // The trigger below uses the same group. The job's key is this group plus the name above.
        jobDetailFactory.setGroup("remove-users-groups");
        jobDetailFactory.setDescription("The Tasks Job deletes users and groups that remain un migrated after the retention period has expired");
        // Durable: Quartz keeps the stored job even while no trigger points at it.
        jobDetailFactory.setDurability(true);
        // Asks Quartz to run the job again on recovery if the scheduler went down while the job
        // was executing.
        jobDetailFactory.setRequestsRecovery(true);

        return jobDetailFactory;
    }

    @Bean(name = "switchProvisioningRetentionCleanupTasksTrigger")
    public SimpleTriggerFactoryBean switchProvisioningRetentionCleanupTasksTrigger(
            @Qualifier("switchProvisioningRetentionCleanupJobDetail") JobDetail jobDetail) {
        log.info("SwitchProvisioningRetentionCleanupTasksTrigger repeating every {} hours", this.taskRepeatIntervalInHours);
        // Converts hours to milliseconds in long arithmetic. The default of 24 gives 24 * 60 * 60
        // * 1000 = 86,400,000.
        long taskRepeatIntervalInMillis = this.taskRepeatIntervalInHours * 60 * 60 * 1000;
        // The final -1 is the value of Quartz's SimpleTrigger.REPEAT_INDEFINITELY constant.
        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                "switch-provisioning-retention-cleanup-tasks-trigger",
                "remove-users-groups",
                jobDetail,
                taskRepeatIntervalInMillis,
                -1);
    }

    /**
     * Lazy, so Spring builds this scheduler only when something first asks for it, not at context
     * startup. DependsOn makes the connection manager, and through it liquibase, initialize first.
     */
    @Lazy
    @Bean(name = "SwitchProvisioningRetentionCleanupScheduler")
    @DependsOn( "directorySyncDbConnectionManager" )
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier("switchProvisioningRetentionCleanupTasksTrigger") Trigger trigger,
            @Qualifier("switchProvisioningRetentionCleanupJobDetail") JobDetail jobDetail,
            JobFactory jobFactory) throws IOException {
        // Gives this scheduler a name and a properties file that differ from those used by the
        // other configuration classes.
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                "SwitchProvisioningRetentionCleanupScheduler",
                "switch-provisioning-retention-cleanup_quartz.properties",
                trigger,
                jobDetail,
                jobFactory);
    }
}
