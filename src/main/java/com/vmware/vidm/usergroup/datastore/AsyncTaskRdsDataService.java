/*
 * Spring service that runs each AsyncTaskRepository call on the "dbOperationsExecutor" and hands
 * back a CompletableFuture. On the way in it casts AsyncTask to the AsyncTaskDb entity type, and
 * on the way out it casts results back. Only the paged search routes failures through
 * convertAndThrow; the other futures complete with the raw failure. Paging turns a 1-based start
 * index into Spring's 0-based page number and defaults to page 0 of 1000 rows.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.AsyncTaskDb;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class AsyncTaskRdsDataService extends AbstractRdsDataService implements AsyncTaskDataService {

    private static final Logger log = LoggerFactory.getLogger(AsyncTaskRdsDataService.class);

    private static final int ALL_VALUES_PAGE_SIZE = 1_000;
    /**
     * Used whenever no PageInfo is given, so an unpaged search returns at most the first 1000
     * rows.
     */
    private static final PageRequest ALL_VALUES = PageRequest.of(0, ALL_VALUES_PAGE_SIZE);

    private final ContextPassingExecutor executor;
    private final AsyncTaskRepository repository;

    private static final PageUtils<AsyncTask> ASYNC_TASK_PAGE_UTILS = new PageUtils<>();

    @Autowired
    public AsyncTaskRdsDataService(AsyncTaskRepository repository,
                                   @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.executor = executor;
        this.repository = repository;
    }

    /**
     * The task must be an AsyncTaskDb instance. Otherwise the cast fails inside the supplier and
     * the future completes exceptionally.
     */
    @Override
    public CompletableFuture<AsyncTask> save(AsyncTask task) {
        return CompletableFuture.supplyAsync(() ->
                (AsyncTask) repository.save((AsyncTaskDb) task), executor);
    }

    /**
     * An empty Optional stays empty; a present entity is only cast, not copied.
     */
    @Override
    public CompletableFuture<Optional<AsyncTask>> findTask(UUID taskId) {
        return CompletableFuture.supplyAsync(() ->
                        repository.findByTaskId(taskId), executor)
                .thenApply(optionalAsyncTaskDb -> optionalAsyncTaskDb.map(AsyncTask.class::cast));
    }

    @Override
    public CompletableFuture<Optional<AsyncTask>> findByTypeAndTenantIdAndObjectId(AsyncTaskType type,
                                                                                   String tenantId,
                                                                                   String objectId) {
        return CompletableFuture.supplyAsync(() ->
                        repository.findByTypeAndTenantIdAndObjectId(type, tenantId, objectId), executor)
                .thenApply(optionalAsyncTaskDb -> optionalAsyncTaskDb.map(AsyncTask.class::cast));
    }

    /**
     * Completes with the count of rows removed by the repository's bulk delete.
     */
    @Override
    public CompletableFuture<Integer> deleteByLastModifiedBefore(LocalDateTime before) {
        return CompletableFuture.supplyAsync(() ->
                repository.deleteByLastModifiedBefore(before), executor);
    }

    /**
     * Removes only tasks of type DELETE_TENANT for the given tenant.
     */
    @Override
    public CompletableFuture<Integer> deleteDeleteTenantTaskByTenantId(String tenantId) {
        return CompletableFuture.supplyAsync(() ->
                repository.deleteAsyncTaskDbByTypeAndTenantId(AsyncTaskType.DELETE_TENANT, tenantId), executor);
    }

    @Override
    public CompletableFuture<Page<AsyncTask>> findTasksByTypesAndStatusesAndUserId(String tenantId,
                                                                                   List<AsyncTaskType> types,
                                                                                   List<AsyncTaskStatus> statuses,
                                                                                   String userId,
                                                                                   Optional<PageInfo> pageInfo) {
        var pageRequest = getPageRequestOrDefault(pageInfo);
        log.info("Find async tasks for tenantId {}, types {}, statuses {}, userId {}, pageRequest.startIndex {}, pageRequest.pageSize {}",
                tenantId, types, statuses, userId, pageRequest.getPageNumber(), pageRequest.getPageSize());

        // An empty list becomes null so the query's ":x is NULL" branch matches every value,
        // whereas an IN over an empty list would match nothing. For example, statuses [] selects
        // all statuses; a null list stays null and is treated the same way.
        var statusValues = statuses != null && statuses.isEmpty() ? null : statuses;
        var typeValues = types != null && types.isEmpty() ? null : types;

        // StringUtils.isEmpty is true for both null and "", so either one selects the query that
        // has no user filter.
        if (StringUtils.isEmpty(userId)) {
            // Find tasks for all users
            return CompletableFuture.supplyAsync(() ->
                            repository.findAsyncTaskDbsByTenantIdAndStatusAndType(tenantId, statusValues,
                                    typeValues, pageRequest), executor)
                    .thenApply(ASYNC_TASK_PAGE_UTILS::convertToPage)
                    .exceptionally(this::convertAndThrow);
        } else {
            return CompletableFuture.supplyAsync(() ->
                            repository.findAsyncTaskDbsByTenantIdAndStatusAndTypeAndUserId(tenantId, statusValues,
                                    typeValues, userId, pageRequest), executor)
                    .thenApply(ASYNC_TASK_PAGE_UTILS::convertToPage)
                    .exceptionally(this::convertAndThrow);
        }
    }

    /**
     * The start index is used as a 1-based page number, not as an item offset. For example,
     * startIndex 3 with pageSize 10 gives page 2, which is rows 21–30. A startIndex of 0 gives
     * page -1, so PageRequest.of throws IllegalArgumentException before any future is created.
     */
    private PageRequest getPageRequestOrDefault(Optional<PageInfo> pageInfo) {
        return pageInfo.map(pageInfo1 -> PageRequest.of(pageInfo1.getStartIndex() - 1, pageInfo1.getPageSize()))
                .orElse(ALL_VALUES);
    }
}
