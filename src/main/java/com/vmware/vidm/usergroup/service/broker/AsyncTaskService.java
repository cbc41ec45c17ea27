package com.vmware.vidm.usergroup.service.broker;

import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.usergroup.model.TenantResources;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Tracks long-running delete and cleanup work as persisted async tasks. Every operation returns a
 * CompletableFuture, and failures surface as exceptional completion rather than as thrown
 * exceptions.
 */
public interface AsyncTaskService {

    /**
     * Looks up the DELETE_DIRECTORY task by tenant and directory id. The Optional is empty when no
     * such task has been stored.
     */
    CompletableFuture<Optional<AsyncTask>> findDeleteDirectoryTask(String tenantId, String directoryId);

    /**
     * Persists a DELETE_DIRECTORY async task to db and also schedule it to run in scheduler.
     * @param tenantId tenant id where delete directory operation is required
     * @param directoryId id of the directory
     * @return Returns a CompletableFuture. Once the future completes normally, the async task is successfully
     * persisted and scheduled. Otherwise, an exception is returned.
     */
    CompletableFuture<AsyncTask> createDeleteDirectoryTask(String tenantId, String directoryId);

    /**
     * Looks up the DELETE_TENANT task by tenant id alone. Tenant tasks are stored without an
     * object id.
     */
    CompletableFuture<Optional<AsyncTask>> findDeleteTenantTask(String tenantId);

    /**
     * Persists a DELETE_TENANT async task to db and also schedule it to run in scheduler.
     * @param tenantId tenant id where delete tenant operation is required
     * @return Returns a CompletableFuture. Once the future completes normally, the async task is successfully
     * persisted and scheduled. Otherwise, an exception is returned.
     */
    CompletableFuture<AsyncTask> createDeleteTenantTask(String tenantId);

    /**
     * Persists and immediately schedules a task of the given type. The resource details are stored
     * with the task, and the user id is kept so the task can later be found per user.
     */
    CompletableFuture<AsyncTask> createDeleteTenantResourcesTask(String tenantId,
                                                                 AsyncTaskType deleteTenantResourcesTaskType,
                                                                 TenantResources tenantResources,
                                                                 String userId);

    /**
     * Find a task with specified taskId
     * @param taskId the taskId of the task to be retrieved
     * @return an Optional object encapsulating the AsyncTask object if present
     */
    CompletableFuture<Optional<AsyncTask>> findTask(UUID taskId);

    /**
     * Finds the task with specified taskId and store it with the new status
     * @param taskId the taskId of the task to be updated
     * @return the updated AsyncTask object
     */
    CompletableFuture<AsyncTask> updateStatusToRunning(UUID taskId);

    /**
     * Finds the task with specified taskId and updates its status to COMPLETED_SUCCESS
     * @param taskId the taskId of the task to be updated
     * @param message the success message for this task
     * @return void
     */
    CompletableFuture<Void> updateStatusToSuccess(UUID taskId, String message);

    /**
     * Finds the task with specified taskId and updates its status, message, and failureCount
     * @param taskId the taskId of the task to be updated
     * @param message failure message
     * @return void
     */
    CompletableFuture<Void> updateStatusToFailedAndMaybeReschedule(UUID taskId, String message);

    /**
     * Finds the task with specified taskId and updates its intermediateState
     * @param taskId the taskId of the task to be updated
     * @param updatedState the update intermediateState
     * @return void
     */
    CompletableFuture<Void> updateIntermediateState(UUID taskId, Map<String, Object> updatedState);

    /**
     * Deletes tasks which are last modified before specified date time
     * @param before the datetime
     * @return number of tasks being deleted
     */
    CompletableFuture<Integer> deleteTasksLastModifiedBefore(LocalDateTime before);

    /**
     * Deletes DELETE_TENANT task for a given tenant
     */
    CompletableFuture<Integer> deleteDeleteTenantTaskByTenantId(String tenantId);

    /**
     * Pages through a tenant's tasks, filtered by type, status and creating user. An empty
     * pageInfo leaves the paging choice to the data layer.
     */
    CompletableFuture<Page<AsyncTask>> findTasksByTypesAndStatusesAndUserId(final String tenantId,
            final List<AsyncTaskType> taskTypes,
            final List<AsyncTaskStatus> taskStatuses,
            final String userId,
            final Optional<PageInfo> pageInfo);
}
