/*
 * Spring Data JPA repository for migration runs keyed by UUID, whose finder names are parsed into
 * queries.
 */
package com.vmware.vidm.migration.datastore.repository;

import com.vmware.vidm.migration.datastore.entity.MigrationRunDb;
import com.vmware.vidm.migration.datastore.model.MigrationStatus;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MigrationRunRepository extends JpaRepository<MigrationRunDb, UUID> {
    MigrationRunDb findByRunId(UUID runId);

    /**
     * Latest-started run, or null when no runs exist.
     */
    MigrationRunDb findFirstByOrderByStartTimeDesc();

    MigrationRunDb findFirstByStatusOrderByLastModifiedTimeDesc(MigrationStatus status);

    /**
     * Runs started strictly after the given time, newest first.
     */
    List<MigrationRunDb> findByStartTimeAfterOrderByStartTimeDesc(LocalDateTime startTime);
}
