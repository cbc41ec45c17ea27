/*
 * Declares asynchronous operations, each scoped by tenant and directory ids, that move users and
 * groups from a source directory to a target directory, update provisioning statuses to finish a
 * migration, and retry a provisioning status switch that reports its outcome in a
 * RetryMigratingStatusResponse.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetryMigratingStatusResponse;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface UserGroupProvisioningMigrationService {

    CompletableFuture<Void> updateProvisioningStatusesAndCompleteMigration(final BrokerDirectory brokerDirectory,
                                                                           final String tenantId,
                                                                           final UUID directoryId);

    /**
     * The target's domain is passed along with the target directory id; the returned future
     * carries no value.
     */
    CompletableFuture<Void> migrateUsersAndGroupsToNewDirectory(final UUID sourceDirectoryId, final String tenantId,
                                                                final UUID targetDirectoryId, final String targetDirectoryDomain);

    CompletableFuture<RetryMigratingStatusResponse> retrySwitchProvisioningStatusUpdate(final String tenantId,
                                                                                        final UUID directoryId);
}
