/*
 * Reads one tenant's migration state toward a named target system, with each call inside a
 * transaction.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationStateDb;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;

import jakarta.transaction.Transactional;

import java.util.Optional;
import java.util.UUID;

@Transactional
public interface MigrationStateReadOnlyRepository extends ReadOnlyRepository<MigrationStateDb, UUID> {
    /**
     * Returns MigrationState, not the entity type. An Optional result means the derived query
     * expects at most one matching row.
     */
    Optional<MigrationState> findByTenantIdAndTargetSystemName(final String tenantId,
            final String targetSystemName);
}
