/*
 * Runs a clean-up job for one directory, named by the job key's tenant id and id, and deletes its
 * entities only when the directory is found (pending deletes included) and is marked for deletion.
 * The calculate method chains the lookup, the deletion and the checkpoint update. It reports
 * SUCCESS_CLEAN_UP both when deletion finishes and when there is nothing to delete. Failures in
 * the chain are turned into a result by the shared calculator helper, tagged as a directory-delete
 * calculation.
 */
package com.vmware.vidm.usergroup.calculator;

import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.Calculator;
import com.vmware.vidm.usergroup.CalculatorTypes;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.service.DirectoryDeletionService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryDeletionCalculator implements Calculator {

  private static final Logger log = LoggerFactory.getLogger(DirectoryDeletionCalculator.class);
  private DirectoryDeletionService directoryDeletionService;
  private UserGroupCalculatorHelper userGroupCalculatorHelper;

  /**
   * The properties map is only logged and configures nothing in this calculator.
   */
  protected DirectoryDeletionCalculator(
      Map<String, String> properties,
      DirectoryDeletionService directoryDeletionService,
      UserGroupCalculatorHelper userGroupCalculatorHelper) {
    log.debug("Starting calculator instance with properties: {}", properties);

    this.directoryDeletionService = directoryDeletionService;
    this.userGroupCalculatorHelper = userGroupCalculatorHelper;
  }

  @Override
  public CompletableFuture<CalculationJobExecutionResult> calculate(
      final CalculationJobExecutionReference calculationJobExecutionReference,
      final CalculationJobExecutionStatus calculationJobExecutionStatus) {
    // A supplier is passed rather than a boolean, so each call reads the job's abort state at that
    // moment instead of a snapshot taken at start.
    final Supplier<Boolean> isAborted = calculationJobExecutionStatus::isAborted;
    // When the lookup future or the deletion future fails, the error goes to the exceptionally
    // handler, which builds the job result so the returned future does not fail.
    return getDirectoryForDeletion(calculationJobExecutionReference)
        .thenCompose(
            directoryOpt -> {
              if (directoryOpt.isPresent()) {
                // The checkpoint moves to the end of the time window only after the deletion
                // future completes. A failed deletion skips that step and leaves the checkpoint
                // unchanged.
                return directoryDeletionService
                    .deleteDirectoryEntities(directoryOpt.get(), true, true, isAborted).thenApply(
                        ig -> {
                          calculationJobExecutionStatus.withCheckpoint(
                              calculationJobExecutionStatus.getTimeWindow().getUntil());
                          return new CalculationJobExecutionResult(
                              CalculationJobExecutionOutcome.SUCCESS_CLEAN_UP);
                        });
              } else {
                // still update checkpoint when there is no directory to delete
                calculationJobExecutionStatus.withCheckpoint(
                    calculationJobExecutionStatus.getTimeWindow().getUntil());
                return CompletableFuture.completedFuture(
                    new CalculationJobExecutionResult(
                        CalculationJobExecutionOutcome.SUCCESS_CLEAN_UP));
              }
            })
        .exceptionally(
            e -> userGroupCalculatorHelper.handleExceptionsDuringCalculatorJobExecution(
                calculationJobExecutionReference, e, CalculatorTypes.DIRECTORY_DELETE));
  }

  /** Retrieve calculator key details and scope the search to directory for deletion. */
  private CompletableFuture<Optional<Directory>> getDirectoryForDeletion(
      CalculationJobExecutionReference reference) {
    // The key's id must be a UUID string, or UUID.fromString throws IllegalArgumentException while
    // the lookup is being set up.
    final CalculationJobKey key = reference.getKey();
    return directoryDeletionService
        .getIncludingPendingDelete(key.getTenantId(), UUID.fromString(key.getId()))
        .thenApply(
            directoryOpt -> {
              if (!directoryOpt.isPresent()) {
                return Optional.empty();
              } else {
                // A directory that exists but is not flagged for deletion is treated like a
                // missing one. In that case calculate skips deletion but still advances the
                // checkpoint.
                if (!directoryOpt.get().isMarkedForDeletion()) {
                  log.warn("Directory is not marked for deletion for {}", reference);
                  return Optional.empty();
                }
                log.info("Directory found, beginning deletion for {}", reference);
                return directoryOpt;
              }
            });
  }
}
