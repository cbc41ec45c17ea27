/*
 * Deletes a directory together with the data tied to it, either by scheduling the work as an async
 * task or calculation job, or by running it at once on the shared executor. triggerDelete picks
 * the path from two flags, with the async-task flag checked first. deleteDirectoryEntities runs
 * the steps in a fixed order: remove the directory from sync client configurations, delete users
 * and then groups page by page, clear ALL_USERS role assignments when no other directory remains,
 * and finally delete the LDAP configs and the directory row. Every later stage runs on the same
 * executor, and a caller-supplied isAborted check can stop the chain between pages or before the
 * final delete.
 */
package com.vmware.vidm.usergroup.service;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.RoleAssignmentsDataService;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.LdapDirectoryConfigDataService;
import com.vmware.vidm.usergroup.datastore.SyncClientConfigurationDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.exceptions.DeletionAbortedException;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryDeletionValidationException;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;
import com.vmware.vidm.usergroup.service.helpers.DirectoryTaskPair;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class DirectoryDeletionService {

    private static final Logger log = LoggerFactory.getLogger(DirectoryDeletionService.class);
    private static final boolean SOFT_DELETE = true;
    private static final boolean SEND_NOTIFICATIONS = true;
    /**
     * Passed as the second argument to calculationJobService.create when no job exists yet for the
     * directory.
     */
    private static final boolean CREATE_CALCULATOR_JOB_WITHOUT_SUSPENSION = false;
    /**
     * Taken from usergroup.deletion.page.size, default 100. It sets the size of every user and
     * group page request; the page index is always 0.
     */
    private final int deletionPageSize;

    private final boolean useCalculatorForDirectoryDelete;
    /**
     * Not final so the test setter can change it. When true it wins over
     * useCalculatorForDirectoryDelete, because triggerDelete checks it first.
     */
    private boolean useAsyncTasksForDirectoryDelete;

    private final CalculationJobService calculationJobService;
    private final DirectoryDataService directoryDataService;
    private final SyncClientConfigurationDataService syncClientConfigurationDataService;
    private final UserDataService userDataService;
    private final GroupDataService groupDataService;
    private final RoleAssignmentsDataService roleAssignmentsDataService;
    private final EntityOperationListener entityOperationListener;
    private final ContextPassingExecutor executor;
    private final AsyncTaskService asyncTaskService;
    private final LdapDirectoryConfigDataService ldapDirectoryConfigDataService;

    @Autowired
    public DirectoryDeletionService(DirectoryDataService directoryDataService,
            SyncClientConfigurationDataService syncClientConfigurationDataService,
            UserDataService userDataService,
            GroupDataService groupDataService,
            RoleAssignmentsDataService roleAssignmentsDataService,
            EntityOperationListener entityOperationListener,
            AsyncTaskService asyncTaskService,
            LdapDirectoryConfigDataService ldapDirectoryConfigDataService,
            @Qualifier("calculationJobService@directory-delete") CalculationJobService calculationJobService,
            @Value("${usergroup.deletion.page.size:100}") int deletionPageSize,
            @Value("${usergroup.enable.calculator.directory.deletion:true}") boolean useCalculatorForDirectoryDelete,
            @Value("${usergroup.asynctasks.enabled:false}") boolean useAsyncTasksForDirectoryDelete,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.directoryDataService = directoryDataService;
        this.syncClientConfigurationDataService = syncClientConfigurationDataService;
        this.userDataService = userDataService;
        this.groupDataService = groupDataService;
        this.roleAssignmentsDataService = roleAssignmentsDataService;
        this.entityOperationListener = entityOperationListener;
        this.asyncTaskService = asyncTaskService;
        this.ldapDirectoryConfigDataService = ldapDirectoryConfigDataService;
        this.deletionPageSize = deletionPageSize;
        this.useCalculatorForDirectoryDelete = useCalculatorForDirectoryDelete;
        this.useAsyncTasksForDirectoryDelete = useAsyncTasksForDirectoryDelete;
        this.calculationJobService = calculationJobService;
        this.executor = executor;

        log.info("Directory deletion configured with pageSize: {}, useCalculators? {}", deletionPageSize, useCalculatorForDirectoryDelete);
    }

    /**
     * Runs after construction and logs both flags together, including the async-task flag that the
     * constructor log leaves out.
     */
    @PostConstruct
    public void logState() {
        log.info("useAsyncTasksForDirectoryDelete is {} and useCalculatorForDirectoryDelete is {}", useAsyncTasksForDirectoryDelete, useCalculatorForDirectoryDelete);
    }

    @VisibleForTesting
    public void setUseAsyncTasksForDirectoryDelete(boolean useAsyncTasksForDirectoryDelete) {
        // Affects only later triggerDelete calls; a deletion already started keeps the path it was
        // given.
        this.useAsyncTasksForDirectoryDelete = useAsyncTasksForDirectoryDelete;
    }

    /**
     * The returned pair carries a task id only on the async-task path; the calculator and direct
     * paths set only the directory. On the first two paths, an existing task or job for the same
     * tenant and directory is reused rather than created again, so repeating the call does not
     * schedule a second deletion.
     */
    public CompletableFuture<DirectoryTaskPair> triggerDelete(Directory directory) {
        if (this.useAsyncTasksForDirectoryDelete) {
            // The task is looked up by tenant id and the directory's public id as a string; a
            // second trigger for the same directory returns the first task's id.
            return asyncTaskService.findDeleteDirectoryTask(directory.getTenantId(), directory.getId().toString())
                    .thenCompose(optionalAsyncTask -> {
                        if (optionalAsyncTask.isPresent()) {
                            return CompletableFuture.completedFuture(new DirectoryTaskPair()
                                    .withDirectory(directory)
                                    .withTaskId(optionalAsyncTask.get().getTaskId().toString()));
                        } else {
                            return asyncTaskService.createDeleteDirectoryTask(directory.getTenantId(), directory.getId().toString())
                                    .thenApply(asyncTask -> new DirectoryTaskPair()
                                            .withDirectory(directory)
                                            .withTaskId(asyncTask.getTaskId().toString()));
                        }
                    });
        } else if (this.useCalculatorForDirectoryDelete) {
            // The job key is tenant id plus directory id string. A job is created only if get
            // finds none; either way the stage resolves to the directory, so the caller cannot
            // tell a new job from an existing one.
            return calculationJobService.get(new CalculationJobKey(directory.getTenantId(), directory.getId().toString()))
                    .thenCompose(calculationJob -> calculationJob.isPresent() ?
                                                 CompletableFuture.completedFuture(directory) :
                                                 calculationJobService.create(
                                                         new CalculationJobKey(directory.getTenantId(), directory.getId().toString()),
                                                         CREATE_CALCULATOR_JOB_WITHOUT_SUSPENSION).thenApply(job -> directory))
                    .thenApply(__ -> new DirectoryTaskPair()
                            .withDirectory(directory));
        } else { // neither calculator nor asynctask call scheduled
            // Fire-and-forget: the returned future completes before any entity is deleted. The
            // abort check is fixed to false, and a failure of the deletion chain is only logged
            // through exceptionally and never reaches the caller.
            executor.execute(() -> deleteDirectoryEntities(directory, SOFT_DELETE, SEND_NOTIFICATIONS, () -> false)
                    .exceptionally(ex -> {
                        log.error("Failed to delete directory entities ", ExceptionUtils.cleanse(ex));
                        return null;
                    }));
            return CompletableFuture.completedFuture(new DirectoryTaskPair()
                    .withDirectory(directory));
        }
    }

    /**
     * Users and groups are looked up by the directory's internal id, while sync configurations and
     * the role cleanup use its public id. Roles are cleared only after users and groups are gone,
     * and the directory row is deleted last. A DeletionAbortedException thrown inside a later
     * stage fails the returned future rather than escaping the call.
     */
    public CompletableFuture<Void> deleteDirectoryEntities(Directory directory, boolean softDelete, boolean sendNotifications, Supplier<Boolean> isAborted) {
        final String tenantId = directory.getTenantId();

        // delete all associated entities like sync client config, users, groups, roles of the all users group, then the directory itself
        return deleteDirectoryFromSyncClientConfig(tenantId, directory)
                .thenComposeAsync(__ -> deleteUsersByDirectoryPaginated(directory.getInternalId(), tenantId, softDelete, sendNotifications, isAborted), executor)
                .thenComposeAsync(__ -> deleteGroupsByDirectoryPaginated(directory.getInternalId(), tenantId, softDelete, sendNotifications, isAborted), executor)
                .thenComposeAsync(__ -> unassignRolesFromAllUsersGroup(tenantId, directory.getId()), executor)
                .thenComposeAsync(__ -> deleteDirectory(directory, isAborted), executor);
    }

    public CompletableFuture<Optional<Directory>> getIncludingPendingDelete(String tenantId, UUID directoryId) {
        log.debug("Fetching directory by id: {}", directoryId);
        // The identity mapping changes no value; it moves completion onto the shared executor, so
        // stages chained by the caller run there.
        return directoryDataService.get(tenantId, directoryId)
                .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * Fails with IllegalStateException when the request context has no user id, and with
     * DirectoryDeletionValidationException when the actor's directory internal id equals that of
     * the directory being deleted. An actor id that finds no user passes. A user id that is not a
     * valid UUID makes UUID.fromString throw before any future is returned.
     */
    public CompletableFuture<Directory> validateActorDoesNotBelongToDirectory(Directory directoryToBeDeleted) {
        return Optional.ofNullable(RequestContextThreadLocal.getUserId())
                .map(UUID::fromString)
                .map(actorUserId -> userDataService.get(directoryToBeDeleted.getTenantId(), actorUserId))
                .orElseGet(() -> {
                    log.error("Directory deletion call received with missing userId in request context");
                    return CompletableFutures.failed(new IllegalStateException("Directory must not be deleted without actor information"));
                })
                .thenApplyAsync(
                        actorUserOpt -> {
                            // Example: actor in directory internal id 7 deleting directory 7
                            // fails; the same actor deleting directory 9 gets directory 9 back.
                            actorUserOpt
                                    .filter(actorUser -> actorUser.getDirectoryInternalId().equals(
                                            directoryToBeDeleted.getInternalId()))
                                    .ifPresent(actorUser -> {
                                                       log.warn(
                                                               "Deletion if directory: {} not allowed by user {} who belongs to directory",
                                                               directoryToBeDeleted.getName(),
                                                               actorUser.getId());
                                                       throw DirectoryDeletionValidationException.withDeletionByUserInDirectory();
                                                   }
                                    );
                            return directoryToBeDeleted;
                        },
                        executor);
    }

    /**
     * Each configuration that lists the directory is deleted if the directory was its only entry,
     * or otherwise updated with the remaining ids. Configurations with a null id set, or without
     * this directory, produce no call. All calls run together, and the combined result is reduced
     * to Void.
     */
    private CompletableFuture<Void> deleteDirectoryFromSyncClientConfig(String tenantId, Directory directory) {
        return syncClientConfigurationDataService.getAll(tenantId)
                .thenComposeAsync(syncClientConfigurations -> CompletableFutures.allOf(syncClientConfigurations.stream()
                        .filter(syncClientConfiguration -> syncClientConfiguration.getDirectoryIds() != null)
                        .map(syncClientConfiguration -> {
                            Set<UUID> directoryIds = syncClientConfiguration.getDirectoryIds();
                            // Example: ids {A, B} while deleting A gives {B}, so the configuration
                            // is updated; ids {A} gives an empty set, so it is deleted.
                            Set<UUID> updatedDirectoryIds = directoryIds.stream()
                                    .filter(id -> !id.equals(directory.getId()))
                                    .collect(Collectors.toSet());
                            // Equal sizes mean the directory id was not in the set, so this
                            // configuration is left untouched; the null is filtered out before
                            // allOf.
                            if (directoryIds.size() == updatedDirectoryIds.size()) {
                                // nothing to remove here.
                                return null;
                            }

                            if (updatedDirectoryIds.isEmpty()) {
                                log.debug("Deleting syncClientConfiguration {} for tenant: {} while deleting directory {}",
                                        syncClientConfiguration.getClientId(), tenantId,
                                        directory.getId());
                                return syncClientConfigurationDataService.delete(syncClientConfiguration);
                            }
                            log.debug("Updating syncClientConfiguration {} for tenant: {} while deleting directory {}",
                                    syncClientConfiguration.getClientId(), tenantId,
                                    directory.getId());
                            return syncClientConfigurationDataService.update(
                                    syncClientConfiguration.withDirectoryIds(updatedDirectoryIds))
                                    .thenCompose(none -> CompletableFutures.COMPLETED_VOID_FUTURE);
                        }).filter(Objects::nonNull)
                        .collect(Collectors.toList())), executor)
                .thenAcceptAsync(result -> {}, executor);
    }

    /**
     * Delete the directory from the Directories table.
     */
    @VisibleForTesting
    CompletableFuture<Void> deleteDirectory(Directory directory, Supplier<Boolean> isAborted) {
        log.info("Deleting directory {} ", directory.getId());

        if (Boolean.TRUE.equals(isAborted.get())) {
            log.debug("Aborted before deleting directory");
            throw new DeletionAbortedException();
        }

        // Delete ldapDirectory configs first
        CompletableFuture<Void> returnValue = CompletableFuture.completedFuture(null);
        if (directory.getLdapDirectoryConfigs() != null) {
            for (LdapDirectoryConfig ldapDirectoryConfig : directory.getLdapDirectoryConfigs()) {
                returnValue = returnValue.thenCompose(none -> ldapDirectoryConfigDataService.delete(ldapDirectoryConfig));
            }
        }
        // Runs only after every LDAP config delete has completed; a failed config delete skips
        // this delete.
        return returnValue.thenCompose(none -> directoryDataService.delete(directory));
    }

    /**
     * Always asks for page 0, because each round deletes the page it fetched, so the next page 0
     * holds the next batch. Example with page size 100 and 250 users: rounds see 100, 100, then 50
     * users with no next page, and the recursion stops. The abort check runs at the start of every
     * round, so an abort can stop a partly deleted directory between pages.
     */
    private CompletableFuture<Void> deleteUsersByDirectoryPaginated(Integer directoryId, String tenantId, boolean softDelete, boolean sendNotifications, Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            log.debug("Aborted during user deletion");
            throw new DeletionAbortedException();
        }

        Pageable pageable = PageRequest.of(0, deletionPageSize);
        return userDataService.findUsersByDirectoryInternalId(tenantId, directoryId, pageable)
                // after fetching a page, go and delete the users before fetching the next page so that the pagination is repeatable.
                .thenComposeAsync(usersPage -> {
                    // An empty first page, or an empty page after concurrent deletes, ends the
                    // loop without calling any delete.
                    if (!usersPage.hasContent()) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }

                    log.info("Deleting {} users for tenant: {} directory: {}", usersPage.getNumberOfElements(), tenantId, directoryId);
                    return sendNotificationsAndDeleteUsers(usersPage.getContent(), tenantId, softDelete, sendNotifications)
                            // after deleting a page start fetching the next one
                            .thenCompose(__ -> usersPage.hasNext()
                                               ? deleteUsersByDirectoryPaginated(directoryId, tenantId, softDelete, sendNotifications, isAborted)
                                               : CompletableFutures.COMPLETED_VOID_FUTURE);
                }, executor);
    }

    /**
     * Same page-0 loop as user deletion, over groups; it starts only after every user page is
     * done.
     */
    private CompletableFuture<Void> deleteGroupsByDirectoryPaginated(Integer directoryId, String tenantId, boolean softDelete, boolean sendNotifications, Supplier<Boolean> isAborted) {
        if (Boolean.TRUE.equals(isAborted.get())) {
            log.debug("Aborted during group deletion");
            throw new DeletionAbortedException();
        }

        Pageable pageable = PageRequest.of(0, deletionPageSize);
        return groupDataService.findGroupsByDirectoryInternalId(tenantId, directoryId, pageable)
                // after fetching a page, go and delete the groups before fetching the next page so that the pagination is repeatable.
                .thenComposeAsync(groupsPage -> {
                    if (!groupsPage.hasContent()) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }

                    log.info("Deleting {} groups for tenant: {} directory: {}", groupsPage.getNumberOfElements(), tenantId, directoryId);
                    return sendNotificationsAndDeleteGroups(groupsPage.getContent(), tenantId, softDelete, sendNotifications)
                            // after deleting a page start fetching the next one
                            .thenCompose(__ -> groupsPage.hasNext()
                                               ? deleteGroupsByDirectoryPaginated(directoryId, tenantId, softDelete, sendNotifications, isAborted)
                                               : CompletableFutures.COMPLETED_VOID_FUTURE);
                }, executor);
    }

    /**
     * The pre-delete notification is sent only when sendNotifications is true, but the post-delete
     * notification always runs after the page is deleted. A failed pre-delete notification skips
     * both the delete and the post-delete notification, and fails the paging chain.
     */
    private CompletableFuture<Void> sendNotificationsAndDeleteUsers(List<User> users, String tenantId, boolean softDelete, boolean sendNotifications) {
        List<UUID> userIds = users.stream().map(Identifiable::getId).collect(Collectors.toList());

        // send notifications asynchronously on the executor
        return CompletableFuture.supplyAsync(() -> {
            if (sendNotifications) {
                return entityOperationListener.preBulkUsersDelete(tenantId, userIds);
            }
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }, executor)
                .thenCompose(future -> future)
                // delete users before continuing, so that the deleted records do not appear when fetching the next page
                .thenComposeAsync(__ -> userDataService.deleteUsersPage(tenantId, users, softDelete, true), executor)
                .thenRunAsync(() -> entityOperationListener.postBulkUsersDelete(tenantId, userIds), executor);
    }

    /**
     * Same order as for users: an optional pre-delete notification, the page delete, then an
     * unconditional post-delete notification.
     */
    private CompletableFuture<Void> sendNotificationsAndDeleteGroups(List<Group> groups, String tenantId, boolean softDelete, boolean sendNotifications) {
        List<UUID> groupIds = groups.stream().map(Identifiable::getId).collect(Collectors.toList());

        // send notifications asynchronously on the executor
        return CompletableFuture.supplyAsync(() -> {
            if (sendNotifications) {
                return entityOperationListener.preBulkGroupsDelete(tenantId, groupIds);
            }
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }, executor)
                .thenCompose(future -> future)
                // delete groups before continuing, so that the deleted records do not appear when fetching the next page
                .thenComposeAsync(__ -> groupDataService.deleteGroupsPage(tenantId, groups, softDelete, true), executor)
                .thenRunAsync(() -> entityOperationListener.postBulkGroupsDelete(tenantId, groupIds), executor);
    }

    /**
     * Delete all role assignments from ALL_USERS group for this tenant only during the last directory deletion.
     * This should be called after all groups and users are deleted, we check if there are other directories,
     * if not, then we unassign all roles from ALL_USERS group.
     */
    private CompletableFuture<Void> unassignRolesFromAllUsersGroup(String tenantId, UUID deletedDirectoryId) {
        return directoryDataService.getAllIncludingPendingDelete(tenantId)
                .thenComposeAsync(directories -> {
                    // Check if there are other directories besides the one being deleted
                    boolean otherDirectoriesExist = directories.stream()
                            .anyMatch(dir -> !dir.getId().equals(deletedDirectoryId));

                    if (otherDirectoriesExist) {
                        log.info("Skipping ALL_USERS role cleanup for tenant {}: other directories still exist", tenantId);
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }

                    // No other directories exist, proceed with cleanup
                    return groupDataService.get(tenantId, "ALL_USERS")
                            .thenComposeAsync(groupOptional -> {
                                // A tenant with no group named ALL_USERS has nothing to unassign.
                                if (groupOptional.isEmpty()) {
                                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                                }

                                log.info("Unassigning roles from ALL_USERS group for tenant: {}", tenantId);

                                return roleAssignmentsDataService.unassignAllRolesFromGroup(tenantId, groupOptional.get().getId());
                            }, executor);
                }, executor);
    }
}
