/*
 * Coordinates the LDAP directory side of a provisioning switch, using FetchOperations for every
 * read and update. handleSwitchProvisioning fetches the directory config with changed provisioning
 * and runs a caller-supplied update action only when its migration status is COMPLETED. The two
 * update methods each build an external-id-to-name map, mark those ids ACTIVE, then run a bulk
 * update with the same map, strictly in that order. getProvisioningStatus makes the same fetch but
 * blocks on it and maps a completed migration to MIGRATING, otherwise null.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.exception.DirectoryConfigurationProvisioningNotCompletedException;
import com.vmware.vidm.dirsynclib.gateway.operations.FetchOperations;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectorySwitchProvisioningHandler {
    private static final Logger logger = LoggerFactory.getLogger(DirectorySwitchProvisioningHandler.class);
    private final FetchOperations directorySyncFetchOperations;

    @Autowired
    public DirectorySwitchProvisioningHandler(final FetchOperations directorySyncFetchOperations) {
        this.directorySyncFetchOperations = directorySyncFetchOperations;
    }

    /**
     * Fetches the ldap directory config with changed provisioning and runs the update action
     * once its user and group migration has completed; fails when the migration is incomplete.
     * @param tenantId
     * @param directoryConfigId
     * @param updateAction
     * @return completableFuture
     */
    public CompletableFuture<Void> handleSwitchProvisioning(final String tenantId, final UUID directoryConfigId, Function<LdapDirectoryConfig,
            CompletableFuture<Void>> updateAction) {
        // The result depends on the fetched Optional: present with COMPLETED runs updateAction and
        // returns its future, present with any other status fails, and empty completes normally
        // with null without running any update.
        return directorySyncFetchOperations.getLdapDirectoryConfigWithProvisioningChanged(tenantId, directoryConfigId)
                .thenCompose(ldapDirectoryConfigOptional -> {
                    if (ldapDirectoryConfigOptional.isPresent() &&
                            DirectoryConfigMigrationStatus.COMPLETED.equals(ldapDirectoryConfigOptional.get().getMigrationStatus())) {
                        logger.info("Provisioning change for directory with directoryConfigId {} is completed. Start updating users and groups", directoryConfigId);

                        return updateAction.apply(ldapDirectoryConfigOptional.get());
                    } else if (ldapDirectoryConfigOptional.isPresent() &&
                            !DirectoryConfigMigrationStatus.COMPLETED.equals(ldapDirectoryConfigOptional.get().getMigrationStatus())) {
                        logger.error("Directory sync processing failed because user and group migration has not completed. Current migration status {} ",
                                ldapDirectoryConfigOptional.get().getMigrationStatus());
                        // Carries the current migration status inside the exception.
                        return CompletableFuture.failedFuture(DirectoryConfigurationProvisioningNotCompletedException
                                .withUserGroupMigrationIncomplete(ldapDirectoryConfigOptional.get().getMigrationStatus()));
                    } else {
                        return CompletableFuture.completedFuture(null);
                    }
                })
                .exceptionally(ex -> {
                    // Any failure in the chain lands here, including the incomplete-migration
                    // failure just above and failures from updateAction, and is replaced by the
                    // failed-to-fetch exception; throwing inside exceptionally completes the
                    // returned future exceptionally, wrapped in a CompletionException.
                    throw DirectoryConfigurationProvisioningNotCompletedException
                            .withFailedToFetchDirectoryConfigForProvisioningChange(directoryConfigId);
                });
    }

    /**
     * Marks the given groups ACTIVE under the broker directory internal id, then, only after that
     * stage succeeds, bulk-updates external ids and status for the selected domains using the same
     * map.
     */
    public CompletableFuture<Void> updateGroupsWithProvisioningStatusAndExternalId(final String tenantId,
                                                                                   final List<String> selectedDomains,
                                                                                   final Collection<Group> groups,
                                                                                   final LdapDirectoryConfig ldapDirectoryConfig) {
        // Keyed by external id; Collectors.toMap throws IllegalStateException if two groups share
        // an external id and NullPointerException if a group name is null, before any remote call
        // starts.
        Map<String, String> externalIdsToGroupName = groups.stream()
                .collect(Collectors.toMap(CanonicalObject::getExternalId, Group::getGroupName));

        // An empty groups collection still issues both calls, with an empty id list and an empty
        // map.
        return directorySyncFetchOperations
                .updateGroupsWithProvisioningStatus(
                        tenantId,
                        ldapDirectoryConfig.getBrokerDirectoryInternalId(),
                        ProvisioningStatus.ACTIVE,
                        externalIdsToGroupName.keySet().stream().toList())
                .thenCompose(v -> directorySyncFetchOperations
                        .bulkUpdateGroupsWithExternalIdAndProvisioningStatus(
                                tenantId,
                                selectedDomains,
                                ProvisioningStatus.ACTIVE,
                                externalIdsToGroupName,
                                ldapDirectoryConfig.getBrokerDirectoryInternalId()));
    }


    /**
     * Same two-step sequence as for groups, applied to users and their user names.
     */
    public CompletableFuture<Void> updateUsersWithProvisioningStatusAndExternalId(final String tenantId,
                                                                                  final List<String> selectedDomains,
                                                                                  final Collection<User> users,
                                                                                  final LdapDirectoryConfig ldapDirectoryConfig) {
        // Duplicate external ids or a null user name make toMap throw here, so no update is sent.
        Map<String, String> externalIdsToUserName = users.stream()
                .collect(Collectors.toMap(CanonicalObject::getExternalId, User::getUserName));

        return directorySyncFetchOperations
                .updateUsersWithProvisioningStatus(
                        tenantId,
                        ldapDirectoryConfig.getBrokerDirectoryInternalId(),
                        ProvisioningStatus.ACTIVE,
                        externalIdsToUserName.keySet().stream().toList())
                .thenCompose(v -> directorySyncFetchOperations
                        .bulkUpdateUsersWithExternalIdAndProvisioningStatus(tenantId,
                                selectedDomains,
                                ProvisioningStatus.ACTIVE,
                                externalIdsToUserName,
                                ldapDirectoryConfig.getBrokerDirectoryInternalId()));
    }


    /**
     * Blocking counterpart of the check in handleSwitchProvisioning: returns MIGRATING when the
     * fetched config reports a COMPLETED migration, and null when the config is absent or has any
     * other status.
     */
    public ProvisioningStatus getProvisioningStatus(final String tenantId, final UUID directoryConfigId) {
        ProvisioningStatus provisioningStatus = null;
        // join blocks the calling thread until the fetch finishes and rethrows a fetch failure as
        // an unchecked CompletionException, without the mapping that handleSwitchProvisioning
        // applies.
        Optional<LdapDirectoryConfig> optionalLdapDirectoryConfig = directorySyncFetchOperations
                .getLdapDirectoryConfigWithProvisioningChanged(tenantId, directoryConfigId)
                .join();

        if (optionalLdapDirectoryConfig.isPresent() && DirectoryConfigMigrationStatus.COMPLETED.equals(optionalLdapDirectoryConfig.get().getMigrationStatus())) {
            provisioningStatus = ProvisioningStatus.MIGRATING;
        }

        return provisioningStatus;
    }
}
