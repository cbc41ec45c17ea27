/*
 * Switches the users and groups of a directory to MIGRATING status during an LDAP directory
 * configuration migration, and records the outcome in the configuration's migration status. Each
 * public flow chains asynchronous data-service calls on the shared executor and then writes
 * COMPLETED to the configuration. If any step fails, the flow starts an ERROR write and fails with
 * a UserGroupProvisioningMigrationException. The retry flow runs the status switch again only when
 * the stored status is neither null nor COMPLETED. Every configuration read goes through
 * validateAndGetLdapDirectoryConfig, which fails when the configuration is absent.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.LdapDirectoryConfigDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.exceptions.connector.RetryMigratingStatusException;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetryMigratingStatusResponse;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.UserGroupProvisioningMigrationException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;

import jakarta.transaction.Transactional;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UserGroupProvisioningMigrationServiceImpl implements UserGroupProvisioningMigrationService{

    private static final Logger log = LoggerFactory.getLogger(UserGroupProvisioningMigrationServiceImpl.class);

    private final UserDataService userDataService;
    private final GroupDataService groupDataService;
    private final LdapDirectoryConfigDataService ldapDirectoryConfigDataService;
    /**
     * Every async stage below that names an executor runs on this one, selected by the bean
     * qualifier on the constructor parameter.
     */
    private final ContextPassingExecutor executor;
    private final DirectoryService directoryService;

    @Autowired
    public UserGroupProvisioningMigrationServiceImpl(final UserDataService userDataService, final GroupDataService groupDataService,
                                                     final LdapDirectoryConfigDataService ldapDirectoryConfigDataService,
                                                     @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor,
                                                     final DirectoryService directoryService) {
        this.userDataService = userDataService;
        this.groupDataService = groupDataService;
        this.ldapDirectoryConfigDataService = ldapDirectoryConfigDataService;
        this.executor = executor;
        this.directoryService = directoryService;
    }

    @Override
    public CompletableFuture<Void> updateProvisioningStatusesAndCompleteMigration(final BrokerDirectory brokerDirectory, final String tenantId, final UUID directoryConfigurationId) {
        log.info("Update provisioning status for all users and groups with directory id {} and directory configuration id {}",
                brokerDirectory.getDirectory().getId(), directoryConfigurationId);
        // The stages run one after another: users go to MIGRATING, then groups, then the
        // configuration goes to COMPLETED. Because each stage waits for the one before it,
        // COMPLETED is written only after both status updates succeed. The group update also
        // receives the literal "ALL_USERS", which groupDataService interprets.
        return CompletableFuture
                .runAsync(() -> userDataService.updateProvisioningStatuses(tenantId, brokerDirectory.getDirectory().getInternalId(), ProvisioningStatus.MIGRATING), this.executor)
                .thenComposeAsync(v -> groupDataService.updateProvisioningStatuses(tenantId, brokerDirectory.getDirectory().getInternalId(), ProvisioningStatus.MIGRATING, "ALL_USERS"), this.executor)
                .thenComposeAsync(v -> updateDirectoryConfigurationWithMigrationStatus(tenantId, directoryConfigurationId, DirectoryConfigMigrationStatus.COMPLETED), this.executor)
                .exceptionally(exception -> {
                    // A failure from any of the three stages reaches this handler. The original
                    // cause is only logged. The ERROR write is started but not awaited, and the
                    // thrown exception makes the returned future complete exceptionally, so
                    // callers see the migration exception rather than the underlying error.
                    log.info("Failed to update provisioning statuses of users and groups with directory id {} and directory configuration id {}. " +
                            "The Exception is: {}", brokerDirectory.getDirectory().getId(), directoryConfigurationId, exception);
                    setErrorMigrationStatus(tenantId, directoryConfigurationId);
                    throw new UserGroupProvisioningMigrationException().forFailedToUpdateProvisioningStatus();
                });
    }

    @Override
    public CompletableFuture<Void> migrateUsersAndGroupsToNewDirectory(final UUID brokerDirectoryId, final String tenantId, final UUID directoryConfigurationId,
                                                                    final String domain) {
        log.info("Move all users and groups to directory with directory configuration id {}", directoryConfigurationId);
        // If no directory exists for the broker directory id, the empty Optional becomes a
        // DirectoryNotFoundException. That exception skips the updates and the COMPLETED write and
        // goes straight to the error handler below.
        return directoryService.get(tenantId, brokerDirectoryId).thenApply(fetchedDirectoryOptional ->
                        fetchedDirectoryOptional.orElseThrow(() -> DirectoryNotFoundException.withId(String.valueOf(brokerDirectoryId))))
                .thenComposeAsync(fetchedDirectory -> {
                    // Both updates are started before either is awaited, so users and groups for
                    // the domain are moved to the fetched directory's internal id concurrently.
                    // allOf fails if either fails, which prevents the COMPLETED write, but a
                    // failure in one update does not cancel the other.
                    CompletableFuture<Void> updateUsers = userDataService.updateDirectoryInternalIdAndProvisioningStatuses(tenantId, domain, fetchedDirectory.getInternalId(), ProvisioningStatus.MIGRATING);
                    CompletableFuture<Void> updateGroups = groupDataService.updateDirectoryInternalIdAndProvisioningStatuses(tenantId, domain, fetchedDirectory.getInternalId(), ProvisioningStatus.MIGRATING);
                    return CompletableFuture.allOf(updateUsers, updateGroups);
                }, executor)
                .thenComposeAsync(v -> updateDirectoryConfigurationWithMigrationStatus(tenantId, directoryConfigurationId, DirectoryConfigMigrationStatus.COMPLETED), executor)
                .exceptionally(exception -> {
                    // The handling matches the status-update flow above: the cause is logged at
                    // error level, an ERROR status write is started, and the caller gets the
                    // migrate-specific migration exception.
                    log.error("Failed to move the users and groups to directory with directory configuration id {}. The Exception is: {}", directoryConfigurationId, exception);
                    setErrorMigrationStatus(tenantId, directoryConfigurationId);
                    throw new UserGroupProvisioningMigrationException().forFailedToMigrateUserAndGroupsToNewDirectory();
                });
    }

    @Override
    public CompletableFuture<RetryMigratingStatusResponse> retrySwitchProvisioningStatusUpdate(final String tenantId, final UUID directoryConfigurationId) {

        // The steps must run in this order: validate the stored status, run the update, then read
        // the configuration again. The update itself writes COMPLETED on success, so the second
        // read lets the response report the status as stored. For example, a configuration in
        // ERROR passes validation, the update succeeds, and the response carries COMPLETED with
        // the configuration's uuid. If the update fails, no response is built and the future fails
        // with the migration exception.
        return validateDirectoryMigrationStatus(tenantId, directoryConfigurationId)
                .thenCompose(this::executeProvisioningStatusUpdate)
                .thenCompose(v0id -> validateAndGetLdapDirectoryConfig(tenantId, directoryConfigurationId))
                .thenApply(ldapDirectoryConfig -> new RetryMigratingStatusResponse()
                        .withMigrationStatus(ldapDirectoryConfig.getMigrationStatus())
                        .withDirectoryConfigurationId(ldapDirectoryConfig.getUuid()));
    }

    /**
     * Validates directory migration status
     *
     * @param tenantId              tenant id
     * @param directoryConfigurationId directory configuration id
     * @return CompletableFuture<LdapDirectoryConfig> return LdapDirectoryConfig
     */
    private CompletableFuture<LdapDirectoryConfig> validateDirectoryMigrationStatus(final String tenantId, final UUID directoryConfigurationId) {

        // A null status fails with the empty-status exception, meaning no migration was recorded.
        // COMPLETED fails with the completed exception, meaning there is nothing to retry. Any
        // other value, such as ERROR, passes the configuration through unchanged. Exceptions
        // thrown inside thenCompose complete the returned future exceptionally.
        return validateAndGetLdapDirectoryConfig(tenantId, directoryConfigurationId)
                .thenCompose(ldapDirectoryConfig -> {
                    if (ldapDirectoryConfig.getMigrationStatus() == null) {
                        throw RetryMigratingStatusException.withEmptyMigratingStatusForDirectoryConfigId(directoryConfigurationId);
                    } else if (DirectoryConfigMigrationStatus.COMPLETED.equals(ldapDirectoryConfig.getMigrationStatus())) {
                        throw RetryMigratingStatusException.withProvisioningChangeCompletedForDirectoryConfigId(directoryConfigurationId);
                    } else {
                        return CompletableFuture.completedFuture(ldapDirectoryConfig);
                    }
                });
    }

    /**
     * Executes provisioning status update for users and groups
     *
     * @param ldapDirectoryConfig ldapDirectoryConfig
     * @return CompletableFuture<Void> return void
     */
    @Transactional
    public CompletableFuture<Void> executeProvisioningStatusUpdate(final LdapDirectoryConfig ldapDirectoryConfig) {

        // The directory is found by the internal id stored on the configuration rather than by its
        // public id. A missing directory fails with DirectoryNotFoundException carrying that
        // internal id. Otherwise the directory is wrapped in a new BrokerDirectory and passed,
        // with the configuration's tenant and uuid, to
        // updateProvisioningStatusesAndCompleteMigration.
        return directoryService.findByInternalId(ldapDirectoryConfig.getTenantId(), ldapDirectoryConfig.getBrokerDirectoryInternalId())
                .thenApply(directoryOptional -> directoryOptional.orElseThrow(() ->
                                DirectoryNotFoundException.withId(String.valueOf(ldapDirectoryConfig.getBrokerDirectoryInternalId()))))
                .thenCompose(directory -> updateProvisioningStatusesAndCompleteMigration(new BrokerDirectory()
                                .withDirectory(directory),
                        ldapDirectoryConfig.getTenantId(), ldapDirectoryConfig.getUuid()));
    }

    /**
     * Updates directory configuration
     *
     * @param tenantId                 tenant id
     * @param directoryConfigurationId directory configuration id
     * @param migrationStatus          migrationStatus
     * @return CompletableFuture<Void>    return void
     */
    /**
     * Starts the ERROR status write without awaiting it; a failed write is logged.
     */
    private void setErrorMigrationStatus(final String tenantId, final UUID directoryConfigurationId) {
        // The returned future is dropped, so callers go on to throw their own exception without
        // waiting for this write. If the write fails, for example because the configuration no
        // longer exists, the failure is only logged here.
        updateDirectoryConfigurationWithMigrationStatus(tenantId, directoryConfigurationId, DirectoryConfigMigrationStatus.ERROR)
                .whenComplete((ignored, errorWriteException) -> {
                    if (errorWriteException != null) {
                        log.error("Failed to set ERROR migration status for directory configuration id {}", directoryConfigurationId, errorWriteException);
                    }
                });
    }

    /**
     * This is a read-modify-write. It fetches the configuration, sets the given status on that
     * object, and saves it through ldapDirectoryConfigDataService.update. The saved result is then
     * replaced by a completed void future, so callers learn only success or failure. A missing
     * configuration fails with LdapDirectoryConfigNotFoundException before any update is
     * attempted.
     */
    private CompletableFuture<Void> updateDirectoryConfigurationWithMigrationStatus(final String tenantId, final UUID directoryConfigurationId,
                                                                                    final DirectoryConfigMigrationStatus migrationStatus) {

        return validateAndGetLdapDirectoryConfig(tenantId, directoryConfigurationId)
                .thenCompose(ldapDirectoryConfig -> ldapDirectoryConfigDataService.update(ldapDirectoryConfig.withMigrationStatus(migrationStatus)))
                .thenCompose(updatedLdapDirectoryConfiguration -> CompletableFutures.COMPLETED_VOID_FUTURE);
    }

    /**
     * Validates and retrieve LDAP directory configuration
     *
     * @param tenantId              tenant id
     * @param directoryConfigurationId directory configuration id
     * @return CompletableFuture<LdapDirectoryConfig> return LdapDirectoryConfig
     */
    private CompletableFuture<LdapDirectoryConfig> validateAndGetLdapDirectoryConfig(final String tenantId, final UUID directoryConfigurationId) {
        // An empty Optional is turned into LdapDirectoryConfigNotFoundException carrying the
        // configuration id as a string. Callers can therefore rely on a present configuration in
        // their later stages.
        return ldapDirectoryConfigDataService.get(tenantId, directoryConfigurationId)
                .thenApply(fetchedDirectoryConfigOptional ->
                        fetchedDirectoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigurationId))));
    }
}
