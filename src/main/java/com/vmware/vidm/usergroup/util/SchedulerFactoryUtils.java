package com.vmware.vidm.usergroup.util;

import java.io.IOException;
import java.util.Properties;

import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.spi.JobFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

public final class SchedulerFactoryUtils {

    private static final Logger log = LoggerFactory.getLogger(SchedulerFactoryUtils.class);

    private SchedulerFactoryUtils() {
    }

    /**
     * Common method to create basic scheduler factory bean
     *
     * @param schedulerName         scheduler name to be used in logging
     * @param propertiesFileName    properties file to load
     * @param trigger               pre-registered trigger
     * @param jobDetail             job/job detail to register
     * @param jobFactory            the job factory
     * @return Basic scheduler factory bean
     */
    public static SchedulerFactoryBean createBasicSchedulerFactoryBean(final String schedulerName, final String propertiesFileName
            , final Trigger trigger, final JobDetail jobDetail, final JobFactory jobFactory) throws IOException {
        // Basic Scheduler Properties
        SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();
        // Nothing starts here; these settings apply when Spring initializes the bean.
        schedulerFactory.setJobFactory(jobFactory);

        // Exactly one job and one trigger are registered.
        schedulerFactory.setJobDetails(jobDetail);
        schedulerFactory.setTriggers(trigger);

        // Load basic properties from quartz.properties
        Properties schedulerProperties = loadQuartzSchedulerProperties(propertiesFileName);
        schedulerFactory.setQuartzProperties(schedulerProperties);
        // The trigger must be null or a SimpleTrigger. Any other trigger type fails this cast with
        // ClassCastException, before the null-tolerant logging runs.
        SimpleTrigger simpleTrigger = (SimpleTrigger) trigger;
        // Log the setup trigger clearly
        log.info("Created {} Quartz Scheduler with one pre-registered trigger (JobKey: {}, Repeat Count: {}, Repeat Interval: {})",
                schedulerName
                , (simpleTrigger == null ? null : simpleTrigger.getJobKey())
                , (simpleTrigger == null ? null : simpleTrigger.getRepeatCount())
                , (simpleTrigger == null ? null : simpleTrigger.getRepeatInterval()));
        return schedulerFactory;
    }

    /**
     * Loads basic properties from quartz.properties and the properties file passed in propertiesFileName.
     * Property values in the later file override the values from quartz.properties
     *
     * @param propertiesFileName    properties file to load
     * @return Properties object
     * @throws IOException if a properties file cannot be loaded
     */
    public static Properties loadQuartzSchedulerProperties(final String propertiesFileName) throws IOException {
        // Both files must be on the classpath, or loading throws an IOException.
        Properties schedulerProperties = new Properties();
        // Set up basic properties from quartz.properties in the classpath
        schedulerProperties.putAll(PropertiesLoaderUtils.loadProperties(new ClassPathResource("quartz.properties")));
        // Loaded second, so its keys override those from quartz.properties. For example, if
        // quartz.properties sets org.quartz.threadPool.threadCount=10 and this file sets it to 2,
        // the result is 2.
        schedulerProperties.putAll(PropertiesLoaderUtils.loadProperties(new ClassPathResource(propertiesFileName)));
        return schedulerProperties;
    }

    /**
     * Common method to create simple trigger factory bean
     *
     * @param triggerName           trigger name
     * @param triggerGroup          trigger group
     * @param jobDetail             job/job detail to register
     * @param repeatInterval        repeat interval in millis
     * @param repeatCount           repeat count
     * @return Basic simple trigger factory bean
     */
    public static SimpleTriggerFactoryBean createSimpleTriggerFactoryBean(final String triggerName, final String triggerGroup, final JobDetail jobDetail, final long repeatInterval, final int repeatCount) {
        SimpleTriggerFactoryBean simpleTriggerFactoryBean = new SimpleTriggerFactoryBean();
        simpleTriggerFactoryBean.setName(triggerName);
        simpleTriggerFactoryBean.setGroup(triggerGroup);
        simpleTriggerFactoryBean.setJobDetail(jobDetail);
        // The interval is in milliseconds. In Quartz a repeat count of 0 fires once and -1 repeats
        // indefinitely. For example, an interval of 60000 with a count of 2 gives three firings a
        // minute apart.
        simpleTriggerFactoryBean.setRepeatInterval(repeatInterval);
        simpleTriggerFactoryBean.setRepeatCount(repeatCount);
        return simpleTriggerFactoryBean;
    }

}
