/*
 * Registers the Quartz job details for the async deletion and cleanup jobs, plus the trigger and
 * scheduler that run old-task cleanup on a fixed interval. It is active only when
 * usergroup.asynctasks.enabled is true. Bean names come from AsyncTaskProperties constants, so the
 * @Qualifier lookups resolve to them. The cleanup interval is read from the injected properties
 * when the trigger bean is built. The scheduler receives only the cleanup trigger and its job
 * detail.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.asynctasks.CleanupOldAsyncTasks;
import com.vmware.vidm.usergroup.scheduling.asynctasks.DeleteApiClientsAsyncJob;
import com.vmware.vidm.usergroup.scheduling.asynctasks.DeleteApiTokensAsyncJob;
import com.vmware.vidm.usergroup.scheduling.asynctasks.DeleteDirectoryAsyncJob;
import com.vmware.vidm.usergroup.scheduling.asynctasks.DeleteEmergencyClientsAsyncJob;
import com.vmware.vidm.usergroup.scheduling.asynctasks.DeleteTenantAsyncJob;
import com.vmware.vidm.usergroup.scheduling.asynctasks.DeleteTenantResourcesAsyncJob;
import com.vmware.vidm.usergroup.util.SchedulerFactoryUtils;

import java.io.IOException;

import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.spi.JobFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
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
 * Configuration for Quartz job scheduling for async tasks and their cleanup
 * Only active when async tasks are enabled in application properties
 */
@Configuration
@ConditionalOnProperty(
        name = "usergroup.asynctasks.enabled",
        havingValue = "true"
)
@EnableConfigurationProperties(AsyncTaskProperties.class)
public class AsyncTasksQuartzConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AsyncTasksQuartzConfiguration.class);
    private final AsyncTaskProperties asyncTaskProperties;

    // Constructor injection
    public AsyncTasksQuartzConfiguration(final AsyncTaskProperties asyncTaskProperties) {
        this.asyncTaskProperties = asyncTaskProperties;
    }

    /**
     * Each delete job detail follows one pattern: its own job class, name and group; durable, so
     * Quartz keeps it with no trigger attached; and recoverable, so a run cut off by a scheduler
     * stop is executed again.
     */
    @Bean(name = AsyncTaskProperties.DELETE_DIRECTORY_JOB_DETAIL)
    public JobDetailFactoryBean deleteDirectoryJobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DeleteDirectoryAsyncJob.class);
        // Quartz identifies a job by its name and group together, so each name and group pair in
        // this class must stay distinct within a scheduler.
        jobDetailFactory.setName("delete-directory");
        jobDetailFactory.setGroup("directory");
        jobDetailFactory.setDescription("Delete Directory Quartz Job");
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    @Bean(name = AsyncTaskProperties.DELETE_TENANT_JOB_DETAIL)
    public JobDetailFactoryBean deleteTenantJobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DeleteTenantAsyncJob.class);
        jobDetailFactory.setName("delete-tenant");
        jobDetailFactory.setGroup("tenant");
        jobDetailFactory.setDescription("Delete Tenant Quartz Job");
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    @Bean(name = AsyncTaskProperties.DELETE_TENANT_RESOURCES_JOB_DETAIL)
    public JobDetailFactoryBean deleteTenantResourcesJobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DeleteTenantResourcesAsyncJob.class);
        jobDetailFactory.setName("delete-tenant-resources");
        jobDetailFactory.setGroup("tenantresources");
        jobDetailFactory.setDescription("Delete Tenant Resources Quartz Job");
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    @Bean(name = AsyncTaskProperties.DELETE_API_CLIENTS_JOB_DETAIL)
    public JobDetailFactoryBean deleteApiClientsJobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DeleteApiClientsAsyncJob.class);
        jobDetailFactory.setName("delete-api-clients");
        jobDetailFactory.setGroup("apiclients");
        jobDetailFactory.setDescription("Delete API Clients Quartz Job");
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    @Bean(name = AsyncTaskProperties.DELETE_EMERGENCY_CLIENTS_JOB_DETAIL)
    public JobDetailFactoryBean deleteEmergencyClientsJobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DeleteEmergencyClientsAsyncJob.class);
        jobDetailFactory.setName("delete-emergency-clients");
        jobDetailFactory.setGroup("emergencyclients");
        jobDetailFactory.setDescription("Delete Emergency Clients Quartz Job");
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    /**
     * Like the other delete job details, it gets no trigger in this class; only a durable job can
     * be stored in Quartz that way.
     */
    @Bean(name = AsyncTaskProperties.DELETE_API_TOKENS_JOB_DETAIL)
    public JobDetailFactoryBean deleteApiTokensJobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(DeleteApiTokensAsyncJob.class);
        jobDetailFactory.setName("delete-api-tokens");
        jobDetailFactory.setGroup("apitokens");
        jobDetailFactory.setDescription("Delete API Tokens Quartz Job");
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }


    /**
     * The only job detail in this class that gets a trigger and is handed to the scheduler bean.
     */
    @Bean(name = AsyncTaskProperties.CLEANUP_OLD_ASYNCTASKS_JOB_DETAIL)
    public JobDetailFactoryBean cleanupOldAsyncTasksJobDetail() {
        JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(CleanupOldAsyncTasks.class);
        jobDetailFactory.setName("cleanup-old-async-tasks");
        jobDetailFactory.setGroup("cleanup");
        jobDetailFactory.setDescription("Cleanup Old Async Tasks Job");
        jobDetailFactory.setDurability(true);
        jobDetailFactory.setRequestsRecovery(true);
        return jobDetailFactory;
    }

    /**
     * Quartz intervals are in milliseconds: the default of 86,400 seconds gives 86,400,000 ms, and
     * the validated minimum of 3,600 seconds gives 3,600,000 ms. The last argument, -1, is the
     * value Quartz's SimpleTrigger uses to repeat indefinitely.
     */
    @Bean(name = AsyncTaskProperties.CLEANUP_OLD_ASYNC_TASKS_TRIGGER)
    public SimpleTriggerFactoryBean cleanupOldAsyncTasksTrigger(@Qualifier(AsyncTaskProperties.CLEANUP_OLD_ASYNCTASKS_JOB_DETAIL) final JobDetail jobDetail) {
        // Convert seconds to milliseconds for quartz
        long repeatInterval = asyncTaskProperties.getCleanupInterval() * 1000L;

        return SchedulerFactoryUtils.createSimpleTriggerFactoryBean(
                "cleanup-old-async-tasks-trigger",
                "cleanup",
                jobDetail,
                repeatInterval,
                -1
        );
    }

    @Lazy
    @Bean(name = AsyncTaskProperties.ASYNC_TASKS_SCHEDULER)
    @DependsOn("directorySyncDbConnectionManager")
    public SchedulerFactoryBean schedulerFactoryBean(
            @Qualifier(AsyncTaskProperties.CLEANUP_OLD_ASYNC_TASKS_TRIGGER) final Trigger trigger,
            @Qualifier(AsyncTaskProperties.CLEANUP_OLD_ASYNCTASKS_JOB_DETAIL) final JobDetail jobDetail,
            final JobFactory jobFactory) throws IOException {

        // Uses the same SchedulerFactoryUtils helper as the account migration scheduler, differing
        // only in the scheduler name, the properties file, the trigger and the job detail.
        return SchedulerFactoryUtils.createBasicSchedulerFactoryBean(
                AsyncTaskProperties.ASYNC_TASKS_SCHEDULER,
                "async-tasks_quartz.properties",
                trigger,
                jobDetail,
                jobFactory
        );
    }

}
