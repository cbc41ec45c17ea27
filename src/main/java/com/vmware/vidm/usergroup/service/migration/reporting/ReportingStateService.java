/*
 * A Spring component that passes reporting-state storage calls straight to
 * ReportingStateDataService. Each method returns that service's CompletableFuture as is, so
 * completion, failure and results all come from the data service.
 */
package com.vmware.vidm.usergroup.service.migration.reporting;

import com.vmware.vidm.usergroup.datastore.migration.reporting.ReportingStateDataService;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class communicates with datastore service to store/modify the reporting state.
 */
@Component
public class ReportingStateService {

    private final ReportingStateDataService reportingStateDataService;

    @Autowired
    public ReportingStateService(final ReportingStateDataService reportingStateDataService) {
        this.reportingStateDataService = reportingStateDataService;
    }

    /**
     * Stores a new state; the returned future carries the state as the data service gives it back.
     */
    public CompletableFuture<ReportingState> createReportingState(final ReportingState reportingState) {
        return reportingStateDataService.save(reportingState);
    }

    /**
     * Updates an existing state through the data service's update rather than save.
     */
    public CompletableFuture<ReportingState> updateReportingState(final ReportingState reportingState) {
        return reportingStateDataService.update(reportingState);
    }

    /**
     * Passes tenant, config id and status set through unchanged; filtering and ordering are done
     * entirely by the data service.
     */
    public CompletableFuture<List<ReportingState>> getAllByReportingStatusesOrderedByLatestCreatedTime(
            final String tenantId,
            final Integer configId,
            final Set<ReportingStatus> reportingStatuses) {
        return reportingStateDataService.getAllByReportingStatusesOrderedByLatestCreatedTime(
                tenantId, configId, reportingStatuses);
    }
}
