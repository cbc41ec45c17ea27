/*
 * Declares the asynchronous API-level operations for a directory configuration's reporting run:
 * creating a run from a request, which yields its ReportingState, and cancelling the run.
 */
package com.vmware.vidm.usergroup.service.migration.reporting;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.CreateMigrationReport;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;

import java.util.concurrent.CompletableFuture;

public interface ReportingRunApiManager {

    CompletableFuture<ReportingState> create(ProvisioningConfig directoryConfig, CreateMigrationReport createRequest);

    CompletableFuture<Void> cancel(ProvisioningConfig byDirectoryId);
}
