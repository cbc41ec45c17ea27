/*
 * Asynchronous store contract for ReportingState records, each call returning a CompletableFuture.
 * Callers filter a tenant's states by directory and a set of statuses, save or update single
 * states, page through a tenant's states with a Spring Pageable, and delete a list of states.
 */
package com.vmware.vidm.usergroup.datastore.migration.reporting;

import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ReportingStateDataService {

    /**
     * The statuses are passed as a Set, so a status listed twice still counts as one filter value.
     */
    CompletableFuture<List<ReportingState>> getAllByReportingStatusesOrderedByLatestCreatedTime(
            String tenantId, Integer directoryId, Set<ReportingStatus> reportingStatuses);

    CompletableFuture<ReportingState> save(ReportingState reportingState);

    CompletableFuture<ReportingState> update(ReportingState reportingState);

    /**
     * The returned Spring Page reports total elements and pages besides the current content.
     */
    CompletableFuture<Page<ReportingState>> getAllByTenantId(final String tenantId, final Pageable pageable);

    CompletableFuture<Void> delete(final List<ReportingState> reportingStates);
}
