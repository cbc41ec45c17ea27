/*
 * Derived read queries for reporting state rows keyed by UUID, all filtered by tenant.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.ReportingStateDb;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Data access object for reporting state.
 */
@Repository
@ParametersAreNonnullByDefault
@Transactional
public interface ReportingStateReadOnlyRepository extends ReadOnlyRepository<ReportingStateDb, UUID> {
    /**
     * Returns states of one tenant and configuration whose status is in the given set, newest
     * created first, so the first element is the latest matching report.
     */
    List<ReportingStateDb> getAllByTenantIdAndConfigIdAndReportingStatusInOrderByCreatedTimeDesc(
            String tenantId, Integer configId, Set<ReportingStatus> reportingStatuses);

    /**
     * Pages through every reporting state of a tenant, in whatever order the Pageable's sort sets.
     */
    Page<ReportingStateDb> getAllByTenantId(String tenantId, Pageable pageable);
}
