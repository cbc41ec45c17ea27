package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface which has a standard set of operations which can be performed
 * to manage asynchronous tasks in a DB/data store.
 */
public interface AsyncTaskDataService {
    /**
     * Save a new async task to a data store.
     *
     * @param task Task to be stored
     * @return Saved task
     */
    CompletableFuture<AsyncTask> save(final AsyncTask task);

    /**
     * Find an asynchronous task with given id in the data store.
     *
     * @param taskId Id to search
     * @return Task if found
     */
    CompletableFuture<Optional<AsyncTask>> findTask(final UUID taskId);

    /**
     * Find an asynchronous task with given type, tenant-id and object-id in the data store.
     *
     * @param type Async task type to search
     * @param tenantId Tenant id of the async task
     * @param objectId Object id of the object to search
     * @return Task if found
     */
    CompletableFuture<Optional<AsyncTask>> findByTypeAndTenantIdAndObjectId(final AsyncTaskType type, final String tenantId, final String objectId);

    /**
     * Bulk delete all the asynchronous tasks which were last modified before the
     * given cutoff date in the data store.
     *
     * @param lastModifiedCutoffDate Last modified cutoff date
     * @return number of deleted rows
     */
    CompletableFuture<Integer> deleteByLastModifiedBefore(final LocalDateTime lastModifiedCutoffDate);

    /**
     * If asynctask entry is exists for provided tenant Id delete the entry
     * @param tenantId Tenant id of the tenant
     * @return Integer value of number of rows deleted
     */
    CompletableFuture<Integer> deleteDeleteTenantTaskByTenantId(String tenantId);

    /**
     * Find a paginated list of {@link AsyncTask}s from the data store given the conditions on task type
     * and current status, tenant-id and the user-id of the user who triggered the async task.
     *
     * @param tenantId Name of the tenant which owns the async task
     * @param types    Async task types to be searched against
     * @param statuses Async task statuses to be searched against
     * @param userId   ID of user whose task should be searched (null if task should be searched for all users)
     * @param pageInfo Information needed for pagination request
     * @return Paginated entities which were found based on the conditions provided.
     */
    CompletableFuture<Page<AsyncTask>> findTasksByTypesAndStatusesAndUserId(final String tenantId,
            List<AsyncTaskType> types, List<AsyncTaskStatus> statuses, String userId, Optional<PageInfo> pageInfo);
}
