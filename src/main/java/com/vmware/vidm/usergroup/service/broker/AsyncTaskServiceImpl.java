/*
 * Keeps background tasks (directory, tenant and tenant-resource deletions) as database records
 * through AsyncTaskDataService and runs them with a Quartz scheduler. At startup precreateJobs
 * stores one job per job kind in the scheduler. Each create method builds a NOT_STARTED record,
 * saves it, and only after the save completes adds a one-shot trigger that fires the matching job
 * at once, carrying the task id, tenant id and object id. The update methods reload a record by
 * task id, change its status, message or intermediate state, stamp a UTC modified time and save
 * it. A failure raises the failure count and either adds another trigger after a back-off delay or
 * marks the task finally failed.
 */
package com.vmware.vidm.usergroup.service.broker;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.usergroup.configs.AsyncTaskProperties;
import com.vmware.vidm.usergroup.datastore.AsyncTaskDataService;
import com.vmware.vidm.usergroup.datastore.entity.AsyncTaskDb;
import com.vmware.vidm.usergroup.exceptions.AsyncTaskFailedToScheduleException;
import com.vmware.vidm.usergroup.exceptions.AsyncTaskNotFoundException;
import com.vmware.vidm.usergroup.model.TenantResources;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskConstants;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.quartz.DateBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AsyncTaskServiceImpl implements AsyncTaskService {

    /**
     * Upper bound on stored status messages; truncate shortens anything longer before it is saved.
     */
    private static final int MAX_MESSAGE_SIZE = 250;

    /**
     * Retry delay of a given failure count in minutes. We have exponential back-off for the first 4 attempts.
     * In subsequent attempts, we have a fixed delay of 16 minutes between retries.
     */
    protected final static int[] retryDelay = { 0, 2, 4, 8, 16, 16, 16, 16, 16, 16, 16 };

    /**
     * Group shared by every trigger built in scheduleJobAfterDelay; each trigger gets a random
     * UUID name inside it, so names never clash across tasks or retries.
     */
    public static final String ASYNC_TASK_TRIGGER_GROUP = "AsyncTaskTriggerGroup";

    private static final Logger log = LoggerFactory.getLogger(AsyncTaskServiceImpl.class);

    private final AsyncTaskDataService asyncTaskDataService;

    private final AsyncTaskProperties asyncTaskProperties;

    /**
     * Optional bean: when no "asyncTasksScheduler" exists this stays null and precreateJobs
     * registers nothing.
     */
    @VisibleForTesting
    public Scheduler scheduler;

    /**
     * Each JobDetail below is optional and stays null if its bean is absent; precreateJobs
     * registers the non-null ones, and scheduleJobAfterDelay picks one by task type as the job a
     * new trigger fires.
     */
    @VisibleForTesting
    public JobDetail deleteTenantJobDetail;
    @VisibleForTesting
    public JobDetail deleteDirectoryJobDetail;
    @VisibleForTesting
    public JobDetail deleteTenantResourcesJobDetail;
    @VisibleForTesting
    public JobDetail deleteApiClientsJobDetail;
    @VisibleForTesting
    public JobDetail deleteEmergencyClientsJobDetail;
    @VisibleForTesting
    public JobDetail deleteApiTokensJobDetail;
    @VisibleForTesting
    public JobDetail acctMigrationJobDetail;

    /**
     * Plain field assignment only; scheduler work waits for precreateJobs so that construction
     * never touches the scheduler's data store.
     */
    @Autowired
    public AsyncTaskServiceImpl(AsyncTaskDataService asyncTaskDataService,
                                AsyncTaskProperties asyncTaskProperties,
                                @Autowired(required = false) @Qualifier("asyncTasksScheduler") Scheduler scheduler,
                                @Autowired(required = false) @Qualifier("deleteTenantJobDetail")
                                         JobDetail deleteTenantJobDetail,
                                @Autowired(required = false) @Qualifier("deleteDirectoryJobDetail")
                                         JobDetail deleteDirectoryJobDetail,
                                @Autowired(required = false) @Qualifier("deleteTenantResourcesJobDetail")
                                         JobDetail deleteTenantResourcesJobDetail,
                                @Autowired(required = false) @Qualifier("deleteApiClientsJobDetail")
                                         JobDetail deleteApiClientsJobDetail,
                                @Autowired(required = false) @Qualifier("deleteEmergencyClientsJobDetail")
                                         JobDetail deleteEmergencyClientsJobDetail,
                                @Autowired(required = false) @Qualifier("deleteApiTokensJobDetail")
                                         JobDetail deleteApiTokensJobDetail,
                                @Autowired(required = false) @Qualifier("acctMigrationTaskJobDetail")
                                         JobDetail acctMigrationJobDetail) {
        this.asyncTaskDataService = asyncTaskDataService;
        this.asyncTaskProperties = asyncTaskProperties;
        this.scheduler = scheduler;
        this.deleteTenantJobDetail = deleteTenantJobDetail;
        this.deleteDirectoryJobDetail = deleteDirectoryJobDetail;
        this.deleteTenantResourcesJobDetail = deleteTenantResourcesJobDetail;
        this.deleteApiClientsJobDetail = deleteApiClientsJobDetail;
        this.deleteEmergencyClientsJobDetail = deleteEmergencyClientsJobDetail;
        this.deleteApiTokensJobDetail = deleteApiTokensJobDetail;
        this.acctMigrationJobDetail = acctMigrationJobDetail;
    }

    /**
     * Initially call to create the jobs in scheduler if the jobs do not exist in the scheduler backing data store.
     */
    @PostConstruct
    public void precreateJobs() {
        try {
            // With no scheduler bean, nothing is registered and no exception is raised.
            if (this.scheduler != null) {
                // checkExists keeps a job already in the scheduler's store from being written
                // again on every startup; addJob's true flag lets it replace a job with the same
                // key.
                if (this.deleteDirectoryJobDetail != null &&
                        !this.scheduler.checkExists(this.deleteDirectoryJobDetail.getKey())) {
                    this.scheduler.addJob(this.deleteDirectoryJobDetail, true);
                    log.info("Created persistent delete directory job in scheduler");
                }

                if (this.deleteTenantJobDetail != null &&
                        !this.scheduler.checkExists(this.deleteTenantJobDetail.getKey())) {
                    this.scheduler.addJob(this.deleteTenantJobDetail, true);
                    log.info("Created persistent delete tenant job in scheduler");
                }

                if (this.deleteTenantResourcesJobDetail != null &&
                        !this.scheduler.checkExists(this.deleteTenantResourcesJobDetail.getKey())) {
                    this.scheduler.addJob(this.deleteTenantResourcesJobDetail, true);
                    log.info("Created persistent delete tenant resources job in scheduler");
                }

                if (this.deleteApiClientsJobDetail != null &&
                        !this.scheduler.checkExists(this.deleteApiClientsJobDetail.getKey())) {
                    this.scheduler.addJob(this.deleteApiClientsJobDetail, true);
                    log.info("Created persistent delete API clients job in scheduler");
                }

                if (this.deleteEmergencyClientsJobDetail != null &&
                        !this.scheduler.checkExists(this.deleteEmergencyClientsJobDetail.getKey())) {
                    this.scheduler.addJob(this.deleteEmergencyClientsJobDetail, true);
                    log.info("Created persistent delete emergency clients job in scheduler");
                }

                if (this.deleteApiTokensJobDetail != null &&
                        !this.scheduler.checkExists(this.deleteApiTokensJobDetail.getKey())) {
                    this.scheduler.addJob(this.deleteApiTokensJobDetail, true);
                    log.info("Created persistent delete API Tokens job in scheduler");
                }

                if (this.acctMigrationJobDetail != null &&
                        !this.scheduler.checkExists(this.acctMigrationJobDetail.getKey())) {
                    this.scheduler.addJob(this.acctMigrationJobDetail, true);
                    log.info("Created persistent acct migration job in scheduler");
                }
            }
        }
        catch (SchedulerException e) {
            log.error("Failed to precreate delete directory job or delete tenant job or delete tenant resources " +
                    "family of jobs in scheduler due to exception", e);
        }
    }

    @Override
    public CompletableFuture<Optional<AsyncTask>> findDeleteDirectoryTask(final String tenantId,
                                                                          final String directoryId) {

        // Finds the directory deletion task by tenant and directory id, the same id that
        // createDeleteDirectoryTask stores as the object id.
        return asyncTaskDataService.findByTypeAndTenantIdAndObjectId(AsyncTaskType.DELETE_DIRECTORY,
                tenantId, directoryId);
    }

    @Override
    @Transactional
    public CompletableFuture<AsyncTask> createDeleteDirectoryTask(final String tenantId, final String directoryId) {

        /*
         * The task is persisted first and only scheduled once the save has completed.
         */
        final AsyncTask asyncTask =
                createNewAsyncTask(AsyncTaskType.DELETE_DIRECTORY, tenantId, directoryId, null, null);

        log.info("About to persist and schedule this task {} to delete directory {} of tenant {}",
                asyncTask.getTaskId(), directoryId, tenantId);
        // If scheduling throws inside thenApply, the returned future completes exceptionally, but
        // the record saved just before is not removed here.
        return asyncTaskDataService.save(asyncTask).
                thenApply(savedTask -> {

                    /*
                     * Schedule the persisted task to run right away.
                     */
                    scheduleJobAfterDelay(savedTask.getTaskId(), savedTask.getType(), savedTask.getTenantId(),
                            savedTask.getObjectId(), 0);
                    return savedTask;
                });
    }

    @Override
    public CompletableFuture<Optional<AsyncTask>> findDeleteTenantTask(final String tenantId) {
        // Tenant deletion tasks are created with no object id, so the lookup matches on a null
        // object id.
        return asyncTaskDataService.findByTypeAndTenantIdAndObjectId(AsyncTaskType.DELETE_TENANT, tenantId, null);
    }

    @Override
    @Transactional
    public CompletableFuture<AsyncTask> createDeleteTenantTask(final String tenantId) {

        /*
         * The task is persisted first and only scheduled once the save has completed.
         */
        final AsyncTask asyncTask = createNewAsyncTask(AsyncTaskType.DELETE_TENANT, tenantId, null, null, null);

        log.info("About to persist and schedule this task {} to delete tenant {}", asyncTask.getTaskId(), tenantId);
        return asyncTaskDataService.save(asyncTask).
                thenApply(savedTask -> {

                    /*
                     * Schedule the persisted task to run right away.
                     */
                    scheduleJobAfterDelay(savedTask.getTaskId(), savedTask.getType(), savedTask.getTenantId(),
                            savedTask.getObjectId(), 0);
                    return savedTask;
                });
    }

    @Override
    @Transactional
    public CompletableFuture<AsyncTask> createDeleteTenantResourcesTask(final String tenantId,
                                                                        final AsyncTaskType dtrTaskType,
                                                                        final TenantResources tenantResources,
                                                                        final String userId) {
        /*
         * The task is persisted first and only scheduled once the save has completed.
         */
        final Map<String, Object> objectDetails = tenantResources.toMap();
        // createNewAsyncTask overwrites the object id with the task id for the tenant-resource
        // task types, so the resources to delete are carried only in objectDetails.
        final AsyncTask asyncTask = createNewAsyncTask(dtrTaskType, tenantId, null, objectDetails, userId);

        log.info("About to persist and schedule this task {} of type {} created by userId {} to delete tenant " +
                "resources with details {} at tenant {}", asyncTask.getTaskId(), dtrTaskType, userId, objectDetails,
                tenantId);

        // Scheduling uses the saved task's type, so dtrTaskType must be one of the types
        // scheduleJobAfterDelay maps to a job; any other type makes the returned future fail with
        // IllegalArgumentException after the record is saved.
        return asyncTaskDataService.save(asyncTask).
                thenApply(savedTask -> {

                    /*
                     * Schedule the persisted task to run right away.
                     */
                    scheduleJobAfterDelay(savedTask.getTaskId(), savedTask.getType(), savedTask.getTenantId(),
                            savedTask.getObjectId(), 0);
                    return savedTask;
                });
    }

    @Override
    public CompletableFuture<Optional<AsyncTask>> findTask(UUID taskId) {
        return asyncTaskDataService.findTask(taskId);
    }

    @Override
    public CompletableFuture<AsyncTask> updateStatusToRunning(UUID taskId) {
        return asyncTaskDataService.findTask(taskId).thenCompose(asyncTaskOptional -> {
            if (asyncTaskOptional.isPresent()) {
                // The cast relies on the data service returning AsyncTaskDb instances; any other
                // AsyncTask implementation fails with ClassCastException.
                final AsyncTaskDb asyncTaskDb = (AsyncTaskDb) asyncTaskOptional.get();
                asyncTaskDb.setStatus(AsyncTaskStatus.RUNNING);
                asyncTaskDb.setLastModifiedDate(LocalDateTime.now(Clock.systemUTC()));

                log.info("Updating status of taskId {} to {}", asyncTaskDb.getTaskId(), asyncTaskDb.getStatus());
                // Completes with the saved record, the value the interface promises callers.
                return asyncTaskDataService.save(asyncTaskDb);
            }
            // A missing task surfaces as a failed future carrying AsyncTaskNotFoundException, not
            // as a thrown exception.
            return CompletableFuture.failedFuture(AsyncTaskNotFoundException.withTaskId(taskId.toString()));
        });
    }

    @Override
    public CompletableFuture<Void> updateStatusToSuccess(UUID taskId, final String message) {
        return asyncTaskDataService.findTask(taskId).thenCompose(asyncTaskOptional -> {
            if (asyncTaskOptional.isPresent()) {
                final AsyncTaskDb asyncTaskDb = (AsyncTaskDb) asyncTaskOptional.get();
                asyncTaskDb.setStatus(AsyncTaskStatus.COMPLETED_SUCCESS);
                asyncTaskDb.setLastModifiedDate(LocalDateTime.now(Clock.systemUTC()));
                asyncTaskDb.setMessage(truncate(message));

                log.info("Updating status of taskId {} to {} and message to {}",
                        asyncTaskDb.getTaskId(), asyncTaskDb.getStatus(), asyncTaskDb.getMessage());
                // Maps the saved record to null so the future's type becomes Void.
                return asyncTaskDataService.save(asyncTaskDb).thenApply(savedTask -> null);
            }
            return CompletableFuture.failedFuture(AsyncTaskNotFoundException.withTaskId(taskId.toString()));
        });
    }

    @Override
    public CompletableFuture<Void> updateStatusToFailedAndMaybeReschedule(UUID taskId, final String message) {

        return asyncTaskDataService.findTask(taskId).thenCompose(asyncTaskOptional -> {
            if (asyncTaskOptional.isPresent()) {
                final AsyncTaskDb asyncTaskDb = (AsyncTaskDb) asyncTaskOptional.get();
                // The count is raised before the comparison, so it includes the current failure.
                // Example with maxRetries 3: failures 1, 2 and 3 give FAILED and retry after 2, 4
                // and 8 minutes; the 4th gives COMPLETED_FAILURE and no retry.
                asyncTaskDb.setFailureCount(asyncTaskDb.getFailureCount() + 1);
                asyncTaskDb.setStatus((asyncTaskDb.getFailureCount() > this.asyncTaskProperties.getMaxRetries()) ?
                        AsyncTaskStatus.COMPLETED_FAILURE : AsyncTaskStatus.FAILED);
                asyncTaskDb.setLastModifiedDate(LocalDateTime.now(Clock.systemUTC()));
                asyncTaskDb.setMessage(truncate(message));

                log.info("Updating status of taskId {} to {}, failureCount to {}, and message to {}",
                        asyncTaskDb.getTaskId(), asyncTaskDb.getStatus(), asyncTaskDb.getFailureCount(),
                        asyncTaskDb.getMessage());
                // Rescheduling happens only after the save completes, so the next run reads the
                // updated count and status.
                return asyncTaskDataService.save(asyncTaskDb).thenAccept(savedTask -> {
                    if (AsyncTaskStatus.FAILED.equals(asyncTaskDb.getStatus())) {
                        /*
                         * Reschedule the persisted task based on the backoff delay in the list.
                         */
                        scheduleJobAfterDelay(asyncTaskDb.getTaskId(), asyncTaskDb.getType(),
                                asyncTaskDb.getTenantId(), asyncTaskDb.getObjectId(),
                                retryDelay[asyncTaskDb.getFailureCount()]);

                    }
                    else if (AsyncTaskStatus.COMPLETED_FAILURE.equals(asyncTaskDb.getStatus())) {
                        // COMPLETED_FAILURE is final: no trigger is added, and the future still
                        // completes normally.
                        log.error("Task {} has reach the maximum failure count and will NOT be retried", asyncTaskDb);
                    }
                });
            }
            return CompletableFuture.failedFuture(AsyncTaskNotFoundException.withTaskId(taskId.toString()));
        });
    }

    @Override
    public CompletableFuture<Void> updateIntermediateState(UUID taskId, final Map<String, Object> updatedState) {
        return asyncTaskDataService.findTask(taskId).thenCompose(asyncTaskOptional -> {
            if (asyncTaskOptional.isPresent()) {
                final AsyncTaskDb asyncTaskDb = (AsyncTaskDb) asyncTaskOptional.get();
                // Replaces the whole intermediate state with updatedState; entries are not merged
                // with the stored map.
                asyncTaskDb.setIntermediateState(updatedState);
                asyncTaskDb.setLastModifiedDate(LocalDateTime.now(Clock.systemUTC()));

                log.info("Updating intermediateState of taskId {} to {}",
                        asyncTaskDb.getTaskId(), asyncTaskDb.getIntermediateState());
                // The saved record is discarded so the future's type becomes Void.
                return asyncTaskDataService.save(asyncTaskDb).thenAccept(savedTask -> {});
            }
            return CompletableFuture.failedFuture(AsyncTaskNotFoundException.withTaskId(taskId.toString()));
        });
    }

    /**
     * @param before the datetime
     * @return number of tasks deleted
     */
    @Override
    public CompletableFuture<Integer> deleteTasksLastModifiedBefore(LocalDateTime before) {
        // Passes the cutoff straight to the data service, which does the deletion and counts the
        // deleted records.
        return asyncTaskDataService.deleteByLastModifiedBefore(before);
    }

    @Override
    public CompletableFuture<Integer> deleteDeleteTenantTaskByTenantId(final String tenantId) {
        // Delegates directly, with no scheduler work, so any Quartz triggers already added for the
        // task are left untouched.
        return this.asyncTaskDataService.deleteDeleteTenantTaskByTenantId(tenantId);
    }

    @Override
    public CompletableFuture<Page<AsyncTask>> findTasksByTypesAndStatusesAndUserId(
            final String tenantId,
            final List<AsyncTaskType> taskTypes,
            final List<AsyncTaskStatus> taskStatuses,
            final String userId,
            final Optional<PageInfo> pageInfo) {
        // Pure delegation; filtering and paging, including an empty pageInfo, are handled by the
        // data service.
        return this.asyncTaskDataService.findTasksByTypesAndStatusesAndUserId(tenantId, taskTypes, taskStatuses,
                userId, pageInfo);
    }

    /**
     * Adds a one-shot trigger for the job matching taskType, firing delayInMinutes from now; 0
     * means as soon as the scheduler can run it.
     */
    private void scheduleJobAfterDelay(final UUID taskId, final AsyncTaskType taskType, final String tenantId,
                                       final String objectId, final int delayInMinutes) {
        JobDetail jobDetail = null;
        switch (taskType) {
            case DELETE_TENANT:
                jobDetail = this.deleteTenantJobDetail;
                break;
            case DELETE_DIRECTORY:
                jobDetail = this.deleteDirectoryJobDetail;
                break;
            case DELETE_TENANT_RESOURCES:
                jobDetail = this.deleteTenantResourcesJobDetail;
                break;
            case DELETE_API_CLIENTS:
                jobDetail = this.deleteApiClientsJobDetail;
                break;
            case DELETE_EMERGENCY_CLIENTS:
                jobDetail = this.deleteEmergencyClientsJobDetail;
                break;
            case DELETE_API_TOKENS:
                jobDetail = this.deleteApiTokensJobDetail;
                break;
            // Types without a case here, including the acct migration job's type, cannot be
            // scheduled through this method.
            default:
                /* Only the above task types can be scheduled here */
                log.error("Unexpected task type {}", taskType);
                throw new IllegalArgumentException();
        }

        // The JobDetails are shared by all tasks of a type, so per-task values go in the trigger's
        // own data map rather than the job's.
        final JobDataMap triggerDataMap = new JobDataMap();
        triggerDataMap.put("taskId", taskId.toString());
        triggerDataMap.put("tenantId", tenantId);
        // An empty or null object id is left out of the map, as with tenant deletion tasks.
        if (!StringUtils.isEmpty(objectId)) {
            triggerDataMap.put("objectId", objectId);
        }

        Trigger scheduleTrigger = TriggerBuilder.newTrigger()
                .withIdentity(UUID.randomUUID().toString(), ASYNC_TASK_TRIGGER_GROUP)
                .startAt(DateBuilder.futureDate(delayInMinutes, DateBuilder.IntervalUnit.MINUTE))
                .forJob(jobDetail)
                .usingJobData(triggerDataMap)
                .build();
        try {
            this.scheduler.scheduleJob(scheduleTrigger);
        }
        catch (SchedulerException se) {
            log.warn("Failed to schedule job with taskId {} due to exception {}", taskId, se);
            // The scheduler exception is rethrown wrapped with the task id, so callers' futures
            // fail instead of reporting a task that will never run.
            throw AsyncTaskFailedToScheduleException.withTaskIdAndCause(taskId.toString(), se);
        }
    }

    /**
     * Builds an unsaved NOT_STARTED record with a fresh random task id, zero failures and equal
     * UTC created and modified times.
     */
    private AsyncTask createNewAsyncTask(final AsyncTaskType type,
                                         final String tenantId,
                                         final String objectId,
                                         final Map<String, Object> objectDetails,
                                         final String userId) {

        AsyncTaskDb asyncTaskDb = new AsyncTaskDb();
        final UUID taskId = UUID.randomUUID();

        asyncTaskDb.setType(type);
        asyncTaskDb.setTenantId(tenantId);
        // Only a non-empty object id is stored, so an empty string is kept as no object id.
        if (!Strings.isEmpty(objectId)) {
            asyncTaskDb.setObjectId(objectId);
        }
        // Runs after the check above, so for these types the task id replaces any object id passed
        // in.
        if (AsyncTaskConstants.DTR_TASK_TYPES.contains(type)) {
            asyncTaskDb.setObjectId(taskId.toString());
        }
        // A null or empty map is left unset rather than stored as an empty map.
        if (!CollectionUtils.isEmpty(objectDetails)) {
            asyncTaskDb.setObjectDetails(objectDetails);
        }
        asyncTaskDb.setFailureCount(0);
        LocalDateTime timeNow = LocalDateTime.now(Clock.systemUTC());
        asyncTaskDb.setCreatedDate(timeNow);
        asyncTaskDb.setLastModifiedDate(timeNow);
        asyncTaskDb.setStatus(AsyncTaskStatus.NOT_STARTED);
        asyncTaskDb.setTaskId(taskId);
        // A null or empty user id leaves the field unset, which is the case for the directory and
        // tenant deletion tasks.
        if (!StringUtils.isEmpty(userId)) {
            asyncTaskDb.setUserId(userId);
        }

        return asyncTaskDb;
    }

    private String truncate(final String message) {
        // Null passes through, so a null message clears the stored message.
        if (message == null) {
            return null;
        }

        // Messages within the limit are returned unchanged; longer ones are cut from the front
        // end.
        if (message.length() > MAX_MESSAGE_SIZE) {
            return message.substring(0, MAX_MESSAGE_SIZE - 1);
        }
        else {
            return message;
        }
    }
}
