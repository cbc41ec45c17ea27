/*
 * Registers a Quartz job, trigger and scheduler for directory sync, and only when
 * usergroup.scheduling.enabled is "true". The job detail bean is injected into the trigger. Both
 * are injected, along with a JobFactory from the context, into the lazily created scheduler. The
 * scheduler merges two classpath property files and waits until the
 * directorySyncDbConnectionManager bean exists.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.DirectorySyncQuartzJob;

import java.io.IOException;
import java.util.Properties;

import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.JobFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Configuration file for tasks scheduling.
 */
@Configuration
@ConditionalOnProperty(name = "usergroup.scheduling.enabled", havingValue = "true", matchIfMissing = false)
public class QuartzConfiguration {
    /**
     * Fixed interval, frequency of job execution, in ms.
     */
    private static final int REPEAT_INTERVAL = 60000;

    /**
     * Base Quartz settings are loaded first, so any key that also appears in
     * DIRSYNC_QUARTZ_PROPERTIES is overwritten by that file.
     */
    private static final String QUARTZ_PROPERTIES = "quartz.properties";

    private static final String DIRSYNC_QUARTZ_PROPERTIES = "directory-sync_quartz.properties";

    @Bean(name = "directorySyncJobDetail")
    public JobDetailFactoryBean jobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DirectorySyncQuartzJob.class);
        jobDetailFactory.setDescription("Directory Sync Quartz Job");
        // Durability keeps the job stored even when no trigger references it. Requesting recovery
        // asks Quartz to re-run the job if the scheduler goes down mid-execution.
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    @Bean(name = "directorySyncTrigger")
    public SimpleTriggerFactoryBean trigger(@Qualifier("directorySyncJobDetail") JobDetail jobDetail) {
        SimpleTriggerFactoryBean triggerFactory = new SimpleTriggerFactoryBean();
        triggerFactory.setJobDetail(jobDetail);
        // 60000 ms gives one run per minute, and REPEAT_INDEFINITELY keeps it firing until it is
        // unscheduled.
        triggerFactory.setRepeatInterval(REPEAT_INTERVAL);
        triggerFactory.setRepeatCount(SimpleTriggerImpl.REPEAT_INDEFINITELY);

        return triggerFactory;
    }

    /**
     * The bean is built on first lookup or injection rather than eagerly, and DependsOn forces the
     * named connection-manager bean to initialise before it.
     */
    @Lazy
    @Bean(name = "directorySyncScheduler")
    @DependsOn("directorySyncDbConnectionManager")
    public SchedulerFactoryBean schedulerFactoryBean(@Qualifier("directorySyncTrigger") Trigger trigger,
                                                     @Qualifier("directorySyncJobDetail") JobDetail jobDetail,
                                                     JobFactory jobFactory) throws IOException {
        SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();
        schedulerFactory.setJobFactory(jobFactory);
        schedulerFactory.setJobDetails(jobDetail);
        schedulerFactory.setTriggers(trigger);

        Properties schedulerProperties = new Properties();
        // default quartz properties from QUARTZ_PROPERTIES
        schedulerProperties.putAll(PropertiesLoaderUtils.loadProperties(new ClassPathResource(QUARTZ_PROPERTIES)));
        // directory sync specific properties from DIRSYNC_QUARTZ_PROPERTIES
        schedulerProperties.putAll(PropertiesLoaderUtils.loadProperties(
                new ClassPathResource(DIRSYNC_QUARTZ_PROPERTIES)));
        schedulerFactory.setQuartzProperties(schedulerProperties);

        return schedulerFactory;
    }
}
