/*
 * Runs the tenant lifecycle: setting a tenant up, reporting its status and tearing down all of its
 * data. A tenant counts as initialized exactly when it has USER attribute definitions, and init,
 * deleteTenant and getTenantStatus all build on that check and on a deletion-in-progress check.
 * Two flags choose how deletion is tracked and run: async tasks first, then a tenant-delete
 * calculator job, otherwise a background run on the shared executor. Whichever mechanism is used,
 * the actual teardown is deleteTenantEntities, a fixed sequence of steps chained on the executor.
 * Each step checks the caller's abort supplier before it starts.
 */
package com.vmware.vidm.usergroup.service;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.CustomRolesDataService;
import com.vmware.vidm.accesscontrol.ResourceGroupDataService;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorJobManagement;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.datastore.AttributeAliasDataService;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.datastore.TombstoneDataService;
import com.vmware.vidm.usergroup.datastore.exception.AttributeDefinitionsAlreadyInitializedException;
import com.vmware.vidm.usergroup.datastore.migration.MigrationStateDataService;
import com.vmware.vidm.usergroup.datastore.migration.reporting.ReportingStateDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningConfigDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.exceptions.DeletionAbortedException;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.TenantInfo;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.TenantNotInitializedException;
import com.vmware.vidm.usergroup.model.exceptions.tenantlifecycle.TenantDeletionException;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;
import com.vmware.vidm.usergroup.service.helpers.ActionPerformedTaskPair;
import com.vmware.vidm.usergroup.service.helpers.TenantTaskPair;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Default implementation of the {@code TenantService}.
 */
@Service
@Validated
public class TenantServiceImpl implements TenantService {
    private static final Logger logger = LoggerFactory.getLogger(TenantServiceImpl.class);
    /**
     * Passed as the second argument to calculationJobService.create when triggerDelete creates the
     * tenant-delete job in calculator mode.
     */
    private static final boolean CREATE_CALCULATOR_JOB_WITHOUT_SUSPENSION = false;
    /**
     * Cause text attached to every provisioning calculator job that
     * suspendAndDeleteCalculatorJobsByType suspends during teardown.
     */
    private static final String TENANT_DELETION_CAUSE = "suspended as part of Tenant Deletion";
    private final AttributeDefinitionAliasService uadService;
    private final GroupService groupService;
    private final ContextPassingExecutor executor;
    private final EntityOperationListener entityOperationListener;
    private final DirectoryDataService directoryDataService;
    private final DirectoryDeletionService directoryDeletionService;
    private final AttributeAliasDataService attributeAliasDataService;
    private final TombstoneDataService tombstoneDataService;
    private final ProvisioningStateDataService provisioningStateDataService;
    private final ProvisioningConfigDataService provisioningConfigDataService;
    /**
     * Tenant-delete calculator service. Whether a job exists under CalculationJobKey(tenantId) is
     * how calculator mode decides that a deletion is in progress.
     */
    private final CalculationJobService calculationJobService;
    /**
     * Each evaluation and publishing pair is used together in
     * suspendAndDeleteCalculatorJobsByType: the management bean suspends the jobs and the matching
     * service finds and deletes them.
     */
    private final CalculatorJobManagement evaluationCalculatorJobManagement;
    private final CalculatorJobManagement publishingCalculatorJobManagement;
    private final CalculationJobService evaluationCalculationJobService;
    private final CalculationJobService publishingCalculationJobService;
    private final MigrationStateDataService migrationStateDataService;
    private final ReportingStateDataService reportingStateDataService;
    private final AsyncTaskService asyncTaskService;
    private final CustomRolesDataService customRolesDataService;
    private final ResourceGroupDataService resourceGroupDataService;
    /**
     * Defaults to true. It only takes effect when async tasks are off, because triggerDelete and
     * isTenantDeletionInProgress test useAsyncTasksForTenantDeletion first.
     */
    @Value("${usergroup.enable.calculator.tenant.deletion:true}")
    private boolean useCalculatorForTenantDeletion;

    /**
     * Defaults to false. When true, async tasks take priority over the calculator for triggering
     * deletion, detecting an in-progress deletion and cleaning up before init.
     */
    @Value("${usergroup.asynctasks.enabled:false}")
    private boolean useAsyncTasksForTenantDeletion;

    /**
     * Page size for every paginated teardown step (reporting state, tombstones, provisioning
     * state, resource groups, roles). Spring's PageRequest.of rejects a size below one, so 0 would
     * fail those steps.
     */
    @Value("${usergroup.deletion.page.size:500}")
    private int deletionPageSize;

    /**
     * Lets tests shrink the page size so the repeat-until-drained loops can be exercised with few
     * records.
     */
    @VisibleForTesting
    protected void setDeletionPageSize(int deletionPageSize) {
        this.deletionPageSize = deletionPageSize;
    }

    @VisibleForTesting
    public void setUseCalculatorForTenantDeletion(boolean useCalculatorForTenantDeletion) {
        this.useCalculatorForTenantDeletion = useCalculatorForTenantDeletion;
    }

    @VisibleForTesting
    public void setUseAsyncTasksForTenantDeletion(boolean useAsyncTasksForTenantDeletion) {
        this.useAsyncTasksForTenantDeletion = useAsyncTasksForTenantDeletion;
    }

    /**
     * The qualifiers pick distinct beans of the same type: one executor plus the tenant-delete,
     * provisioning-evaluation and provisioning-publishing calculator services and managers.
     * Swapping two of the same type would compile but route work to the wrong job family.
     */
    @Autowired
    public TenantServiceImpl(AttributeDefinitionAliasService uadService,
            GroupService groupService,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
            DirectoryDataService directoryDataService,
            DirectoryDeletionService directoryDeletionService,
            AttributeAliasDataService attributeAliasDataService,
            TombstoneDataService tombstoneDataService,
            EntityOperationListener entityOperationListener,
            ProvisioningStateDataService provisioningStateDataService,
            ProvisioningConfigDataService provisioningConfigDataService,
            AsyncTaskService asyncTaskService,
            @Qualifier("calculationJobService@tenant-delete") CalculationJobService calculationJobService,
            @Qualifier("calculatorJobManagement@prov-eval") CalculatorJobManagement evaluationCalculatorJobManagement,
            @Qualifier("calculatorJobManagement@prov-publish") CalculatorJobManagement publishingCalculatorJobManagement,
            @Qualifier("calculationJobService@prov-eval") CalculationJobService evaluationCalculationJobService,
            @Qualifier("calculationJobService@prov-publish") CalculationJobService publishingCalculationJobService,
            ReportingStateDataService reportingStateDataService,
            MigrationStateDataService migrationStateDataService,
            final CustomRolesDataService customRolesDataService,
            final ResourceGroupDataService resourceGroupDataService) {
        this.uadService = uadService;
        this.groupService = groupService;
        this.executor = executor;
        this.directoryDataService = directoryDataService;
        this.directoryDeletionService = directoryDeletionService;
        this.attributeAliasDataService = attributeAliasDataService;
        this.tombstoneDataService = tombstoneDataService;
        this.entityOperationListener = entityOperationListener;
        this.provisioningStateDataService = provisioningStateDataService;
        this.provisioningConfigDataService = provisioningConfigDataService;
        this.asyncTaskService = asyncTaskService;
        this.calculationJobService = calculationJobService;
        this.evaluationCalculatorJobManagement = evaluationCalculatorJobManagement;
        this.publishingCalculatorJobManagement = publishingCalculatorJobManagement;
        this.evaluationCalculationJobService = evaluationCalculationJobService;
        this.publishingCalculationJobService = publishingCalculationJobService;
        this.reportingStateDataService = reportingStateDataService;
        this.migrationStateDataService = migrationStateDataService;
        this.customRolesDataService = customRolesDataService;
        this.resourceGroupDataService = resourceGroupDataService;
    }

    /**
     * Runs after injection, so it logs the resolved values of the two deletion-mode flags,
     * including their defaults.
     */
    @PostConstruct
    public void logState() {
        logger.info("useAsyncTasksForTenantDeletion is {} and useCalculatorForTenantDeletion is {}",
                useAsyncTasksForTenantDeletion,
                useCalculatorForTenantDeletion);
    }

    /**
     * getTenantStatus succeeds only for a tenant that is initialized or has a deletion pending, so
     * success here means init must be refused. Failure passes only when the cleansed cause is
     * TenantNotInitializedException. The handle stage yields a future, which thenCompose flattens
     * before initTenant runs on the executor.
     */
    @Override
    public CompletableFuture<Void> init(String tenantId) {
        // If the tenant is alrady initialized then we cannot init it again!
        return getTenantStatus(tenantId)
                .handle((result, exception) -> {
                    // Throwing inside handle completes the returned future exceptionally rather
                    // than throwing to the caller of init.
                    if (exception == null) {
                        throw AttributeDefinitionsAlreadyInitializedException.withId(tenantId);
                    } else {
                        // The exception reaching handle is usually wrapped by the future
                        // machinery. The top is cleansed so the instanceof test sees the real
                        // cause; any other error is passed on unchanged as a failed future.
                        Throwable causeCleansed = ExceptionUtils.cleanseTop(exception);
                        return (causeCleansed instanceof TenantNotInitializedException)
                                ? CompletableFutures.COMPLETED_VOID_FUTURE
                                : CompletableFutures.<Void>failed(exception);
                    }
                })
                .thenCompose(statusCheck -> statusCheck)
                .thenComposeAsync(none -> {
                    return initTenant(tenantId);
                }, executor);
    }

    /**
     * Runs in order: drop a leftover delete-tenant task, create attribute definitions through
     * uadService, then create the ALL_USER group. Because initialization is detected by USER
     * attribute definitions, the tenant reads as initialized once uadService.init completes, even
     * before the group exists.
     */
    private CompletableFuture<Void> initTenant(String tenantId) {
        return deleteTenantTask(tenantId)
                .thenComposeAsync(ignore -> uadService.init(tenantId), executor)
                .thenComposeAsync(ignore -> {
                    logger.info("Creating ALL_USER group for tenant: {}", tenantId);
                    return groupService.createAllUsersGroup(tenantId);
                }, executor)
                .thenAcceptAsync(directory -> logger.info("Tenant {} initialized.", tenantId), executor);
    }

    // Before initializing a tenant, clean up any leftover delete tenant async task
    private CompletableFuture<Void> deleteTenantTask(String tenantId) {
        // In calculator or background mode no task record exists, so this step completes
        // immediately with null.
        if (Boolean.TRUE.equals(useAsyncTasksForTenantDeletion)) {
            return asyncTaskService.deleteDeleteTenantTaskByTenantId(tenantId)
                    .thenAccept(ignore -> {
                    });
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Fails with TenantNotInitializedException for an uninitialized tenant. If a deletion is
     * already in progress, calculator mode fails with a deletion-in-progress error, while other
     * modes return the existing task id. Otherwise triggerDelete starts a new deletion. The entity
     * listener is notified on both success paths, and the future yields the task id string.
     */
    @Override
    public CompletableFuture<String> deleteTenant(String tenantId) {
        logger.info("Delete Tenant request received for TenantId: {}", tenantId);

        // Step one: an uninitialized tenant short-circuits the whole chain with a failed future,
        // so no deletion or listener call happens.
        return isTenantInitialized(tenantId).thenComposeAsync(isTenantInitialized -> {
            if (Boolean.FALSE.equals(isTenantInitialized)) {
                logger.warn("Cannot perform Tenant Deletion as Tenant is not Initialized : {}", tenantId);
                return CompletableFutures.failed(TenantNotInitializedException.withId(tenantId));
            } else {
                return CompletableFutures.COMPLETED_VOID_FUTURE;
            }
        }, executor)
                .thenComposeAsync(ignored -> isTenantDeletionInProgress(tenantId), executor)
                .thenComposeAsync(isTenantDeletionInProgress -> {
                    // This branch is decided by useCalculatorForTenantDeletion even when async
                    // tasks are on. With both flags true, an existing async task leads to the
                    // deletion-in-progress failure rather than returning its id.
                    if (Boolean.TRUE.equals(isTenantDeletionInProgress.getActionPerformed())) {
                        if (useCalculatorForTenantDeletion) {
                            return CompletableFutures
                                    .failed(TenantDeletionException.withDeletionInProgress());
                        } else {
                            // When no task is attached, the id is the four-character string
                            // "null", not a null reference.
                            String taskId = isTenantDeletionInProgress.getTask() == null
                                    ? "null"
                                    : isTenantDeletionInProgress.getTask()
                                            .getTaskId()
                                            .toString();
                            logger.warn("Tenant deletion already in progress, will return existing taskId {}", taskId);
                            return CompletableFuture
                                    .completedFuture(
                                            new TenantTaskPair()
                                                    .withTenantId(tenantId)
                                                    .withTaskId(taskId));
                        }
                    } else {
                        // New deletion: the resulting pair carries a task id only in async-task
                        // mode. The calculator and background paths set only the tenant id.
                        return triggerDelete(tenantId);
                    }
                }, executor)
                .thenComposeAsync(tenantTaskPair ->
                        entityOperationListener.postTenantDeletion(tenantTaskPair.getTenantId())
                                .thenApply(ignored -> tenantTaskPair.getTaskId()),
                        executor)
                .thenApplyAsync(taskId -> {
                    logger.info("Tenant {} deletion in progress.", tenantId);
                    return taskId;
                }, executor);
    }

    /**
     * Both checks start together and are joined by thenCombineAsync. A
     * TenantNotInitializedException thrown while joining fails the returned future; otherwise the
     * deletion-in-progress flag becomes TenantInfo's second argument.
     */
    @Override
        public CompletableFuture<TenantInfo> getTenantStatus(String tenantId) {

        logger.info("Retrieving TenantLifeCycle Details with TenantId: {}", tenantId);

        return isTenantInitialized(tenantId).thenCombineAsync(isTenantDeletionInProgress(tenantId),
                (isTenantInitialized, isTenantDeletionInProgress) -> determineTenantStatusNotFound(tenantId, isTenantInitialized,
                        isTenantDeletionInProgress),
                executor)
                .thenApplyAsync(
                        deletionIndicator -> new TenantInfo(tenantId, deletionIndicator),
                        executor);
    }

    /**
     * Combines the two checks, reading getActionPerformed twice. Example: not initialized, with an
     * async task whose status is not COMPLETED_SUCCESS, gives not gone and returns true (deletion
     * pending). Initialized with no deletion returns false. Not initialized with no task and no
     * job throws.
     */
    private boolean determineTenantStatusNotFound(String tenantId,
            boolean isTenantInitialized,
            ActionPerformedTaskPair isTenantDeletionInProgress) {
        boolean tenantTrulyGone = false;
        // no async task: deletion is calculator related (not async tasks), or the tenant was never initialized or
        // has already been deleted
        if (isTenantDeletionInProgress.getTask() == null) {
            // the tenant is gone if it is not initialized and no deletion is in progress -- either it was never
            // initialized or it was already deleted; both cases are reported as tenant not found
            tenantTrulyGone = !isTenantInitialized && !isTenantDeletionInProgress.getActionPerformed();
        } else {
            // there is an async task for this tenant: if the tenant has not been initialized, check the task. If the
            // deletion task completed successfully, all clean up is done and the tenant is reported as not found
            tenantTrulyGone = !isTenantInitialized && AsyncTaskStatus.COMPLETED_SUCCESS.equals(isTenantDeletionInProgress.getTask()
                    .getStatus());
        }

        if (tenantTrulyGone) {
            logger.warn("Tenant is not Initialized : {}", tenantId);
            throw TenantNotInitializedException.withId(tenantId);
        }

        // Reached when the tenant still has attribute definitions or a deletion record remains;
        // the flag tells the caller whether that deletion is underway.
        return isTenantDeletionInProgress.getActionPerformed();
    }

    /**
     * Picks exactly one deletion mechanism by flag priority: async task, then calculator job, then
     * an immediate background run. Only the async branch puts a task id in the returned pair.
     */
    public CompletableFuture<TenantTaskPair> triggerDelete(String tenantId) {
        logger.info("trigger Tenant Deletion for tenantId: {}", tenantId);

        // The created task record is what isTenantDeletionInProgress and
        // determineTenantStatusNotFound later find for this tenant.
        if (useAsyncTasksForTenantDeletion) {
            return asyncTaskService.createDeleteTenantTask(tenantId)
                    .thenApply(asyncTask -> new TenantTaskPair().withTenantId(tenantId)
                            .withTaskId(asyncTask.getTaskId()
                                    .toString()));
        } else if (useCalculatorForTenantDeletion) {
            // Calculator mode: first mark every directory, including ones already pending delete,
            // as marked for deletion. Then create the tenant-delete job only if none exists, so
            // repeated triggers reuse a single job keyed by the tenant id.
            return directoryDataService.getAllIncludingPendingDelete(tenantId)
                    .thenApplyAsync(this::setDirectoriesMarkedForDeletion, executor)
                    .thenCompose(none -> calculationJobService.get(new CalculationJobKey(tenantId)))
                    .thenCompose(calculationJob -> {
                        // Both branches resolve to tenantId, so the following stage builds the
                        // same pair whether the job was found or newly created.
                        return calculationJob.isPresent() ? CompletableFuture.completedFuture(tenantId)
                                : calculationJobService.create(new CalculationJobKey(tenantId),
                                        CREATE_CALCULATOR_JOB_WITHOUT_SUSPENSION)
                                        .thenApply(ignored -> tenantId);
                    })
                    .thenApply(none -> new TenantTaskPair().withTenantId(tenantId));
        } else {
            // Background mode starts teardown and returns at once without waiting. The abort
            // supplier always answers false, so every step runs. Failures are only logged, and the
            // caller's future has already completed successfully.
            executor.execute(() -> deleteTenantEntities(tenantId, () -> false)
                    .exceptionally(ex -> {
                        logger.error("Failed to delete tenant entities ", ExceptionUtils.cleanse(ex));
                        return null;
                    }));
            return CompletableFuture.completedFuture(new TenantTaskPair().withTenantId(tenantId));
        }
    }

    /**
     * Each directory is updated with the marked-for-deletion flag, with false as update's second
     * argument. The same list is passed on unchanged.
     */
    private List<Directory> setDirectoriesMarkedForDeletion(List<Directory> directories) {
        for (Directory directory : directories) {
            directoryDataService.update(directory.withMarkedForDeletion(true), false);
        }
        return directories;
    }

    /**
     * The answer comes from the same mechanism that triggerDelete uses: a delete-tenant async
     * task, a tenant-delete calculator job, or always false for background mode, which keeps no
     * record.
     */
    @VisibleForTesting
    CompletableFuture<ActionPerformedTaskPair> isTenantDeletionInProgress(String tenantId) {
        logger.info("checking if Tenant Deletion is in-progress for tenantId: {}", tenantId);

        // Only here does the pair carry the task, which determineTenantStatusNotFound and
        // deleteTenant use for its status and id.
        if (Boolean.TRUE.equals(useAsyncTasksForTenantDeletion)) {
            return asyncTaskService.findDeleteTenantTask(tenantId)
                    .thenApply(asyncTaskOptional -> asyncTaskOptional.isPresent()
                            ? new ActionPerformedTaskPair().withActionPerformed(Boolean.TRUE)
                                    .withTask(asyncTaskOptional.get())
                            : new ActionPerformedTaskPair().withActionPerformed(Boolean.FALSE));
        }
        // if async tasks not enabled and calculator for tenant deletion disabled, then there is no possible tenant deletion in progress
        else if (Boolean.FALSE.equals(useCalculatorForTenantDeletion)) {
            return CompletableFuture.completedFuture(new ActionPerformedTaskPair().withActionPerformed(Boolean.FALSE));
        }
        // otherwise a deletion is in progress if a tenant deletion calculator job exists
        return isTenantDeletionCalculatorJobPresent(tenantId)
                .thenApply(isCalculatorJobPresent -> new ActionPerformedTaskPair().withActionPerformed(isCalculatorJobPresent));
    }

    /**
     * Existence alone counts: a job in any state, including suspended, makes this true. The state
     * is only logged.
     */
    private CompletableFuture<Boolean> isTenantDeletionCalculatorJobPresent(String tenantId) {
        return calculationJobService.get(new CalculationJobKey(tenantId))
                .thenComposeAsync(calculationJobOptional -> {
                    if (calculationJobOptional.isPresent()) {
                        logger.info("Found Calculator job {} for tenantId: {} with status {}",
                                calculationJobOptional.get()
                                        .getKey()
                                        .getId(),
                                tenantId,
                                calculationJobOptional.get()
                                        .getState());

                        return CompletableFuture.completedFuture(Boolean.TRUE);
                    } else {
                        return CompletableFuture.completedFuture(Boolean.FALSE);
                    }
                }, executor);
    }

    /**
     * Initialized means at least one USER attribute definition exists for the tenant. Teardown
     * removes those definitions only partway through deleteTenantEntities, so until then this
     * still reports true.
     */
    @VisibleForTesting
    CompletableFuture<Boolean> isTenantInitialized(String tenantId) {
        logger.info("checking if Tenant with tenantId: {} is Initialized", tenantId);
        return attributeAliasDataService
                .getAllDefinitions(tenantId, ResourceType.USER)
                .thenComposeAsync(attributeDefinitions -> {
                    if (attributeDefinitions.isEmpty()) {
                        return CompletableFuture.completedFuture(Boolean.FALSE);
                    } else {
                        return CompletableFuture.completedFuture(Boolean.TRUE);
                    }
                }, executor);
    }

    /**
     * Performs the full teardown as one sequential chain on the executor: calculator jobs,
     * directories, the ALL_USER group, tombstones, attribute definitions, provisioning state and
     * configs, migration and reporting state, resource groups, then roles. A
     * DeletionAbortedException or any failure in one stage skips every later stage and fails the
     * returned future.
     */
    @Override
    public CompletableFuture<Void> deleteTenantEntities(String tenantId, Supplier<Boolean> isAborted) {
        logger.info("Begin deleting Tenant Entities for tenant: {}", tenantId);

        // The first step runs synchronously, so an abort already signalled at call time throws out
        // of deleteTenantEntities itself rather than coming back in the returned future.
        return deleteCalculatorJobs(tenantId, isAborted)
                .thenComposeAsync(none -> directoryDataService.getAllIncludingPendingDelete(tenantId), executor)
                .thenComposeAsync(directories -> deleteDirectoryEntities(directories, isAborted, tenantId), executor)
                .thenComposeAsync(none -> deleteAllUserGroup(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteTombstoneEntriesPaginated(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteAttributeDefinitionsAndAliasByTenantId(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteProvisioningStatePaginated(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteProvisioningConfig(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteMigrationStateEntries(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteReportingStateEntriesPaginated(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteAllResourceGroups(tenantId, isAborted), executor)
                .thenComposeAsync(none -> deleteAllRoles(tenantId, isAborted), executor)
                .thenAcceptAsync(none -> logger.info("Tenant Deletion for tenant: {} complete ", tenantId), executor);
    }

    /**
     * Always fetches page 0, because the entries just deleted drop out of the next query. Example
     * with 1200 entries and page size 500: the rounds delete 500, 500 and 200, and the last page
     * has no next, so it stops. Each round re-enters this method and so re-checks the abort
     * supplier.
     */
    private CompletableFuture<Void> deleteReportingStateEntriesPaginated(final String tenantId,
            final Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Tenant deletion calculator was aborted while starting to remove reporting state entries for tenant {} ",
                    tenantId);
            throw new DeletionAbortedException();
        }

        logger.info("Deleting all reporting state entries for tenant {}", tenantId);
        Pageable page = PageRequest.of(0, deletionPageSize);

        return reportingStateDataService.getAllByTenantId(tenantId, page)
                .thenComposeAsync(reportingStatePage -> {
                    // An empty first page means there is nothing to delete, so the method ends
                    // without calling delete.
                    if (!reportingStatePage.hasContent()) {
                        logger.info("Completed deleting all reporting state entries for tenant {}", tenantId);
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    logger.info("Deleting {} reporting state entries for tenant: {} ",
                            reportingStatePage.getNumberOfElements(), tenantId);
                    return reportingStateDataService
                            .delete(reportingStatePage.getContent())
                            .thenCompose(ignored -> {
                                // hasNext is taken from the page read before the delete, so the
                                // recursion stops after the page that was last at query time.
                                return reportingStatePage.hasNext()
                                        ? deleteReportingStateEntriesPaginated(tenantId,
                                                isAborted)
                                        : CompletableFutures.COMPLETED_VOID_FUTURE;
                            });
                }, executor);
    }

    /**
     * Unlike the paginated steps, migration state is removed with a single call by tenant id.
     */
    private CompletableFuture<Void> deleteMigrationStateEntries(final String tenantId,
            final Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Tenant deletion calculator was aborted while starting to remove migration state entries for tenant {} ",
                    tenantId);
            throw new DeletionAbortedException();
        }
        logger.info("Deleting all migration state entries for tenant {}", tenantId);
        return migrationStateDataService.deleteByTenantId(tenantId)
                .thenAcceptAsync(ignored -> logger.info("Completed deleting all migration state entries for tenant {}", tenantId), executor);
    }

    /**
     * Evaluation jobs are handled fully before publishing jobs start. Both are provisioning
     * calculators, separate from the tenant-delete job that may be driving this teardown.
     */
    private CompletableFuture<Void> deleteCalculatorJobs(String tenantId, Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.debug("Tenant Deletion job Aborted during CalculatorJobs deletion for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        logger.info("Deleting CalculatorJobs for Tenant {} ", tenantId);
        return suspendAndDeleteCalculatorJobsByType(tenantId, evaluationCalculatorJobManagement,
                evaluationCalculationJobService)
                        .thenComposeAsync(none -> suspendAndDeleteCalculatorJobsByType(tenantId,
                                publishingCalculatorJobManagement, publishingCalculationJobService),
                                executor)
                        .thenAccept(none -> logger.info("finished deleting provisioning Calculators"));
    }

    /**
     * Suspends every job the service finds for the tenant and waits for all suspensions to finish.
     * It then deletes the tenant's jobs with one delete call, which runs only when the list from
     * the suspension stage is non-empty; when no jobs exist that list is empty and delete is
     * skipped.
     */
    private CompletableFuture<Void> suspendAndDeleteCalculatorJobsByType(String tenantId,
            CalculatorJobManagement calculatorJobManagement,
            CalculationJobService calculationJobService) {
        return calculationJobService.findByTenantId(tenantId)
                .thenComposeAsync(calculationJobs -> {
                    // Each suspension records TENANT_DELETION_CAUSE with null as its second
                    // argument.
                    return calculationJobs.isEmpty()
                            ? CompletableFuture.completedFuture(Collections.emptyList())
                            : CompletableFutures.allOf(calculationJobs.stream()
                                    .map(calculationJob -> calculatorJobManagement.suspend(
                                            calculationJob.getKey(),
                                            new CalculationJobSuspension(
                                                    TENANT_DELETION_CAUSE,
                                                    null)))
                                    .collect(Collectors.toList()));
                }, executor)
                .thenComposeAsync(list -> {
                    return list.isEmpty()
                            ? CompletableFutures.COMPLETED_VOID_FUTURE
                            : calculationJobService.delete(tenantId);
                }, executor);
    }

    /**
     * The start is logged before the abort check, so an aborted run still logs this step as begun.
     */
    private CompletableFuture<Void> deleteProvisioningConfig(String tenantId, Supplier<Boolean> isAborted) {
        logger.info("Deleting ProvisioningConfigs for Tenant {} ", tenantId);
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.debug("Tenant Deletion job Aborted during ProvisioningConfig deletion for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        // Loads every config for the tenant in one call (no paging) and deletes them by internal
        // config id. An empty result skips the delete call.
        return provisioningConfigDataService
                .getAll(tenantId)
                .thenComposeAsync(provisioningConfigs -> {
                    return provisioningConfigs.isEmpty()
                            ? CompletableFutures.COMPLETED_VOID_FUTURE
                            : provisioningConfigDataService
                                    .deleteAllById(provisioningConfigs.stream()
                                            .map(ProvisioningConfig::getInternalConfigId)
                                            .collect(Collectors.toList()));
                }, executor);
    }

    /**
     * Same page-0 drain loop as reporting state: delete the current page, repeat while the page
     * fetched before deletion reported a next page, and check for abort on each round.
     */
    private CompletableFuture<Void> deleteTombstoneEntriesPaginated(
            String tenantId, Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Aborted during Tombstone deletion for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        Pageable pageable = PageRequest.of(0, deletionPageSize);
        return tombstoneDataService.findTombstoneEntriesByTenantId(tenantId, pageable)
                .thenComposeAsync(tombstonePage -> {
                    if (!tombstonePage.hasContent()) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    logger.info("Deleting {} tombstone entries for tenant: {} ",
                            tombstonePage.getNumberOfElements(), tenantId);
                    return tombstoneDataService.deleteTombstonePage(tombstonePage.getContent())
                            .thenCompose(ignored -> {
                                if (tombstonePage.hasNext()) {
                                    return deleteTombstoneEntriesPaginated(tenantId, isAborted);
                                } else {
                                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                                }
                            });
                }, executor);
    }

    /**
     * Page-0 drain loop that deletes each page in one batch call by internal id. The start is
     * logged before each round's abort check.
     */
    private CompletableFuture<Void> deleteProvisioningStatePaginated(String tenantId, Supplier<Boolean> isAborted) {
        logger.info("Deleting ProvisioningState entries for Tenant {} ", tenantId);
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Aborted during ProvisioningState entity deletion for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        Pageable pageable = PageRequest.of(0, deletionPageSize);
        return provisioningStateDataService.getProvisioningStatePageByTenantId(tenantId, pageable)
                .thenComposeAsync(provisioningStatePage -> {
                    if (!provisioningStatePage.hasContent()) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    logger.info("Deleting {} provisioning state entries for tenant: {} ",
                            provisioningStatePage.getNumberOfElements(), tenantId);
                    return provisioningStateDataService
                            .deleteAllByIdInBatch(provisioningStatePage.getContent()
                                    .stream()
                                    .map(ProvisioningState::getInternalId)
                                    .collect(Collectors.toList()))
                            .thenCompose(ignored -> {
                                if (provisioningStatePage.hasNext()) {
                                    return deleteProvisioningStatePaginated(tenantId, isAborted);
                                } else {
                                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                                }
                            });
                }, executor);
    }

    /**
     * Runs after all directory entities are gone and before the attribute definitions are deleted.
     */
    private CompletableFuture<Void> deleteAllUserGroup(String tenantId, Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Aborted during AllUserGroup deletion for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        return groupService.deleteAllUsersGroup(tenantId);
    }

    /**
     * Removing these makes isTenantInitialized and isTenantPresentForDeletion report the tenant as
     * absent from now on, even while later steps still run.
     */
    private CompletableFuture<Void> deleteAttributeDefinitionsAndAliasByTenantId(String tenantId, Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.debug("Tenant Deletion job Aborted during AttributeDefinitionAndAlias deletion for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        return attributeAliasDataService.deleteAttributeDefinitionsAndAliasByTenantId(tenantId);
    }

    /**
     * Directories are deleted one at a time: each deletion is chained onto the previous one's
     * completion. The abort supplier is handed to the directory deletion service so it can stop
     * partway through a directory.
     */
    private CompletableFuture<Void> deleteDirectoryEntities(List<Directory> directories,
            Supplier<Boolean> isAborted, String tenantId) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Tenant Deletion job Aborted during Directory retrieval for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        logger.info("Begin deleting {} Directory Entities for tenant: {}", directories.size(), tenantId);
        // Starting from a completed future means an empty directory list returns at once with
        // nothing deleted.
        CompletableFuture<Void> deletionFuture = CompletableFutures.COMPLETED_VOID_FUTURE;
        for (Directory directory : directories) {
            // These lines are all logged while the chain is being built, before any directory
            // deletion actually starts.
            logger.info("Begin deleting Directory {} for tenant: {}", directory.getId(), tenantId);
            deletionFuture = deletionFuture.thenCompose(none -> directoryDeletionService
                    .deleteDirectoryEntities(directory, false, false, isAborted));
        }
        return deletionFuture;
    }

    /**
     * Same USER-definitions test as isTenantInitialized, but it reports absence as an empty
     * Optional rather than false, and its stage runs without the executor.
     */
    @Override
    public CompletableFuture<Optional<String>> isTenantPresentForDeletion(String tenantId) {
        logger.info("check if  tenant {} is present", tenantId);
        return attributeAliasDataService.getAllDefinitions(tenantId, ResourceType.USER)
                .thenCompose(attrList -> {
                    if (attrList.isEmpty()) {
                        logger.warn("Tenant {} not found for deletion, ", tenantId);
                        return CompletableFuture.completedFuture(Optional.empty());
                    } else {
                        return CompletableFuture.completedFuture(Optional.of(tenantId));
                    }
                });
    }

    /**
     * There is no hasNext check here: it keeps fetching page 0 and deleting by id until a page
     * comes back with no elements. This always costs one extra empty query, and the abort supplier
     * is re-checked on each round.
     */
    @VisibleForTesting
    CompletableFuture<Void> deleteAllResourceGroups(final String tenantId,
            final Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Tenant Deletion job Aborted during Resource Groups retrieval for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        Pageable pageable = PageRequest.of(0, deletionPageSize);
        return resourceGroupDataService.getAll(tenantId, pageable)
                .thenComposeAsync(resourceGroups -> {
                    // CollectionUtils.isEmpty treats a null element list the same as an empty one,
                    // which ends the loop.
                    if (CollectionUtils.isEmpty(resourceGroups.getElements())) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    logger.info("Deleting {} resource groups entries for tenant: {} ",
                            resourceGroups.getPageSize(), tenantId);
                    // The logged count is the page's reported page size, which can differ from the
                    // number of ids actually collected here.
                    List<Integer> resourceGroupIds = resourceGroups.getElements().stream().map(ResourceGroup::getId)
                            .toList();
                    return resourceGroupDataService
                            .deleteResourceGroupsByIds(resourceGroupIds)
                            .thenCompose(ignored -> deleteAllResourceGroups(tenantId, isAborted));
                }, executor);
    }

    /**
     * Drains custom roles with a PageInfo starting at index 1 and sized by deletionPageSize,
     * repeating until a page returns no elements.
     */
    @VisibleForTesting
    CompletableFuture<Void> deleteAllRoles(final String tenantId, final Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            logger.warn("Tenant Deletion job Aborted during Roles retrieval for Tenant {} ", tenantId);
            throw new DeletionAbortedException();
        }
        PageInfo pageInfo = new PageInfo();
        pageInfo.setStartIndex(1);
        pageInfo.setPageSize(deletionPageSize);
        return customRolesDataService.getAllCustomRolesByTenantId(tenantId, Optional.of(pageInfo))
                .thenComposeAsync(roles -> {
                    if (CollectionUtils.isEmpty(roles.getElements())) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    logger.info("Deleting {} roles entries for tenant: {} ",
                            roles.getPageSize(), tenantId);
                    // Ids of the listed roles and of their sub-roles are merged into one set. A
                    // sub-role that is also listed, or shared by several roles, is therefore sent
                    // only once per delete call.
                    var roleIds = roles.getElements().stream().map(Role::getId).collect(Collectors.toSet());
                    var subRoleIds = roles.getElements().stream()
                            .map(Role::getSubRoleList)
                            .flatMap(Collection::stream)
                            .map(Role::getId)
                            .collect(Collectors.toSet());
                    var roleIdsToRemove = Stream.concat(roleIds.stream(), subRoleIds.stream()).collect(Collectors
                            .toSet());
                    // Recurses to fetch the first page again after each delete, which also
                    // re-checks the abort supplier before the next round.
                    return customRolesDataService.deleteCustomRolesByIds(roleIdsToRemove)
                            .thenCompose(ignored -> deleteAllRoles(tenantId, isAborted));
                }, executor);
    }

}
