/*
 * Spring Data JPA repository for metadata rows keyed by UUID, with a derived lookup by run id.
 */
package com.vmware.vidm.migration.datastore.repository;

import com.vmware.vidm.migration.datastore.entity.MetaDataDb;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MetaDataRepository extends JpaRepository<MetaDataDb, UUID> {
    MetaDataDb findByRunId(UUID runId);
}
