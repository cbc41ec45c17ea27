package com.vmware.vidm.usergroup.service.migration.reporting;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Moves a directory's migration report run between phases. All parameters are non-null by default,
 * and every result arrives asynchronously through a CompletableFuture, so callers must not assume
 * the transition has happened when a method returns.
 */
@ParametersAreNonnullByDefault
public interface ReportingRunManager {

   /**
    * Moves migration report to Failed phase.
    * @param reportingState The migration run object that needs to be moved to failed
    * @param directoryConfig the directory configuration for which the migration run is needed.
    * @return A Completable future that will be completed when the operation completes.
    */
   CompletableFuture<ReportingState> fail(ReportingState reportingState, ProvisioningConfig directoryConfig);

   /**
    * Moves the migration run to completed phase.
    * @param reportingState The migration run object that needs to be moved to completed.
    * @param directoryConfig The directory configuration for which the migration run is needed.
    * @return A Completable future that captures the status of the operation.
    */
   CompletableFuture<ReportingState> complete(ReportingState reportingState, ProvisioningConfig directoryConfig);

   /**
    * Retrieves the in progress migration run if any, after validating it.
    * @param directoryConfig the directory configuration for which the migration run is needed.
    * @return A Completable future that captures the status of the operation, completed with
    * {@link Optional#empty()} when no valid in progress migration run is available.
    */
   CompletableFuture<Optional<ReportingState>> validateAndGetInProgressReport(ProvisioningConfig directoryConfig);
}
