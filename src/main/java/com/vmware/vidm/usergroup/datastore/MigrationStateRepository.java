/*
 * Spring Data JPA repository for MigrationStateDb rows keyed by UUID, adding one derived
 * per-tenant delete, with every call run transactionally.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationStateDb;

import jakarta.transaction.Transactional;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface MigrationStateRepository extends JpaRepository<MigrationStateDb, UUID> {

    /**
     * Removes every migration state row whose tenantId matches.
     */
    void deleteByTenantId(final String tenantId);
}
