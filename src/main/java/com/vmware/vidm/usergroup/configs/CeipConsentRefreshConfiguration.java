package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.CeipConsentRefreshJob;
import com.vmware.vidm.usergroup.util.SchedulerFactoryUtils;

import java.io.IOException;

import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.spi.JobFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Configuration for CEIP consent refresh scheduling.
 * 
 * This configuration sets up a Quartz scheduler that periodically monitors
 * the ConfigMap for CEIP consent changes.
 * 
 * The job runs at a configurable interval (default: 60 minutes) to check if
 * the ConfigMap has been updated with new CEIP consent values.
 *
 * Loaded only when, besides ceip.refresh.enabled, usergroup.scheduling.enabled or
 * usergroup.asynctasks.enabled is true, as CommonQuartzConfiguration is.
 */
@Configuration
@ConditionalOnProperty(name = "ceip.refresh.enabled", havingValue = "true")
@ConditionalOnExpression("${usergroup.scheduling.enabled:false} or ${usergroup.asynctasks.enabled:false}")
public class CeipConsentRefreshConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(CeipConsentRefreshConfiguration.class);

    /**
     * Default interval between refresh checks: 60 minutes
     */
    @Value("${ceip.refresh.interval.minutes:60}")
    private long taskRepeatIntervalInMinutes;

    /**
     * Quartz identifies the job by name and group. The trigger below uses the same group,
     * "ceip-consent-refresh".
     */
    @Bean(name = "ceipConsentRefreshJobDetail")
    public JobDetailFactoryBean ceipConsentRefreshJobDetail() {
        LOGGER.info("CeipConsentRefreshJobDetail bean created.");

        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(CeipConsentRefreshJob.class);
        jobDetailFactory.setName("ceip-consent-refresh-job");
        jobDetailFactory.setGroup("ceip-consent-refresh");
        jobDetailFactory.setDescription("CEIP Consent Refresh Job - monitors ConfigMap for changes");
        // Kept in the job store even when no trigger refers to it.
        jobDetailFactory.setDurability(true);
        // Runs again on recovery if the scheduler stops mid-execution.
        jobDetailFactory.setRequestsRecovery(true);

        return jobDetailFactory;
    }

    @Bean(name = "ceipConsentRefreshTrigger")
    public SimpleTriggerFactoryBean ceipConsentRefreshTrigger(
            @Qualifier("ceipConsentRefreshJobDetail") JobDetail jobDetail) {
        LOGGER.info("CeipConsentRefreshTrigger repeating every {} minutes", taskRepeatIntervalInMinutes);
        // This is long arithmetic, so large minute values do not overflow int. The default of 60
        // minutes gives 60 * 60,000 = 3,600,000 ms.
        long taskRepeatIntervalInMillis = taskRepeatIntervalInMinutes * 60 * 1000;
        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                "ceip-consent-refresh-trigger",
                "ceip-consent-refresh",
                jobDetail,
                taskRepeatIntervalInMillis,
                -1);
    }

    /**
     * Not lazy, so it is built at context startup. It needs directorySyncDbConnectionManager and a
     * JobFactory. Those beans come from CommonQuartzConfiguration, which is active on the same
     * usergroup.scheduling.enabled or usergroup.asynctasks.enabled flag as this configuration.
     */
    @Bean(name = "CeipConsentRefreshSchedulerFactoryBean")
    @DependsOn("directorySyncDbConnectionManager")
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier("ceipConsentRefreshTrigger") Trigger trigger,
            @Qualifier("ceipConsentRefreshJobDetail") JobDetail jobDetail,
            JobFactory jobFactory) throws IOException {
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                "CeipConsentRefreshSchedulerFactoryBean",
                "ceip_consent_refresh_quartz.properties",
                trigger,
                jobDetail,
                jobFactory);
    }
}
