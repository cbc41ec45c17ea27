/*
 * Reads the provisioning status for the tenant and directory once, then runs two loops in fixed
 * order: users first, then groups. Each loop fetches a page of stored objects missing from the
 * sync cross-reference, wraps every object as a DELETE action, pushes the plan and stores it with
 * an empty alert list. The loop stops after a page comes back empty. Each query is reissued with
 * no offset, so the loop moves forward only if each push removes the objects it was given.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deletes, page by page, the users and groups of a directory and tenant that are not in the sync cross-reference
 * tables.
 */
@Component
public class UserGroupDeleteActionImpl extends AbstractLdapDirectoryBatchSyncAction {

    private static final Logger logger = LoggerFactory.getLogger(UserGroupDeleteActionImpl.class);

    /**
     * Only its deletion page size is read, and the same size limits the user and group queries.
     */
    private final SyncBatchConfiguration syncBatchConfiguration;

    @Autowired
    protected UserGroupDeleteActionImpl(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                          final DirectorySyncPushEngine directorySyncPushEngine,
                          final DirectorySyncDiffer directorySyncDiffer,
                          final SyncExecutionStoringService syncExecutionStoringService,
                          final SyncBatchConfiguration syncBatchConfiguration,
                          final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
            syncExecutionStoringService, directorySwitchProvisioningHandler);
        this.syncBatchConfiguration = syncBatchConfiguration;
    }

    @Override
    protected void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final DirectoryConfiguration directoryConfiguration,
                                         final SyncExecution syncExecution) {
        logger.info("Starting to process the necessary delete actions for directoryId {} and tenantId {}.",
            syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId());

        // Fetched once and passed to every page query of both loops, so both deletions use the
        // same status even if it changes midway.
        final ProvisioningStatus provisioningStatus =
            directorySwitchProvisioningHandler.getProvisioningStatus(syncExecution.getTenantId(),
                syncExecution.getLdapDirectoryConfigurationId());

        // Users are deleted fully before any group deletion starts.
        deleteUsersAndStoreDeletionActionPlan(syncExecution, provisioningStatus);
        deleteGroupsAndStoreDeletionActionPlan(syncExecution, provisioningStatus);
        logger.info("Finished processing the delete actions for directoryId {} and tenantId {}.",
            syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId());
    }

    private void deleteUsersAndStoreDeletionActionPlan(final SyncExecution syncExecution,
                                                       ProvisioningStatus provisioningStatus) {
        List<User> usersForDelete;
        // As a do-while, the loop always pushes and stores at least once, and its last pass pushes
        // and stores an empty plan. For example, 250 stale users with a page size of 100 give
        // pages of 100, 100, 50 and 0, so four plans are pushed and stored.
        do {
            final CanonicalDirectory model = new CanonicalDirectory();
            usersForDelete =
                getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(syncExecution.getLdapDirectoryConfigurationId(),
                    syncExecution.getTenantId(), syncBatchConfiguration.getDeletionUserGroupPageSize(),
                    provisioningStatus);
            logger.info("Retrieved {} users from Db that will be deleted", usersForDelete.size());
            model.addUsers(usersForDelete);

            final SyncActionPlan executedDeletionActionPlan = executeDeleteOperation(model, syncExecution);
            // Deletions add no alerts, so each stored plan gets a new empty alert list.
            syncExecutionStoringService.storeExecutedSyncActionPlanWithAlerts(syncExecution,
                new WithAlerts<>(executedDeletionActionPlan, new ArrayList<>()));
        } while (!usersForDelete.isEmpty());
    }

    private void deleteGroupsAndStoreDeletionActionPlan(final SyncExecution syncExecution,
                                                        ProvisioningStatus provisioningStatus) {
        List<Group> groupsForDelete;
        // Same paging pattern as for users, including the final empty plan when no groups remain.
        do {
            final CanonicalDirectory model = new CanonicalDirectory();
            groupsForDelete =
                getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(
                    syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId(),
                    syncBatchConfiguration.getDeletionUserGroupPageSize(), provisioningStatus);
            logger.info("Retrieved {} groups from Db that will be deleted", groupsForDelete.size());
            model.addGroups(groupsForDelete);

            final SyncActionPlan executedDeletionActionPlan = executeDeleteOperation(model, syncExecution);
            syncExecutionStoringService.storeExecutedSyncActionPlanWithAlerts(syncExecution,
                new WithAlerts<>(executedDeletionActionPlan, new ArrayList<>()));
        } while (!groupsForDelete.isEmpty());
    }

    private SyncActionPlan executeDeleteOperation(final CanonicalDirectory model, final SyncExecution syncExecution) {

        // With no comparator, the TreeSet sorts actions by ObjectSyncAction's natural ordering and
        // keeps only one of any actions that compare equal.
        final Set<ObjectSyncAction> objectSyncActions = new TreeSet<>();
        /*add it to delete action plan*/
        model.getDirectoryObjects().forEach(
            canonicalObject -> objectSyncActions.add(new ObjectSyncAction(Diff.Type.DELETE, canonicalObject)));
        // The plan carries only the object deletions; its other two sets are empty.
        final SyncActionPlan deletionActionPlan =
            new SyncActionPlan(objectSyncActions, new HashSet<>(), new HashSet<>());

        /*push the deletions*/
        directorySyncPushEngine.push(syncExecution.getTenantId(),
            syncExecution.getLdapDirectoryConfigurationId().toString(), deletionActionPlan, false, syncExecution);
        // Returns the same plan object that was pushed, so the caller stores exactly what was sent
        // to the push engine.
        return deletionActionPlan;
    }
}
