/*
 * Asynchronous store contract for MigrationState records: create and update yield the stored
 * state, lookup is by tenant and target system name and resolves to an empty Optional when nothing
 * matches, and one call removes a tenant's states.
 */
package com.vmware.vidm.usergroup.datastore.migration;

import com.vmware.vidm.usergroup.model.migration.state.MigrationState;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface MigrationStateDataService {
    CompletableFuture<MigrationState> create(MigrationState migrationState);

    CompletableFuture<MigrationState> update(MigrationState migrationState);

    CompletableFuture<Optional<MigrationState>> getByTargetSystemName(final String tenantId, String targetSystemName);

    CompletableFuture<Void> deleteByTenantId(final String tenantId);
}
