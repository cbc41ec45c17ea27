/*
 * Vetter that removes from a job collection every job whose last execution outcome is success
 * clean-up, deleting that job's stored record as it goes. vet returns empty input at once and
 * otherwise runs the scan on the database executor. calculateIfJobOutcomeIsSuccessCleanUp filters
 * the jobs and returns the kept ones in a new list.
 */
package com.vmware.vidm.calculators.runtime;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.calculators.CalculationJob;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobRepository;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobCleanUpVetter implements Vetter {

    private static final Logger log = LoggerFactory.getLogger(JobCleanUpVetter.class);

    private final CalculatorType type;
    private final CalculationJobRepository repository;
    private final ContextPassingExecutor databaseExecutor;

    public JobCleanUpVetter(
        final CalculatorType type,
        final CalculationJobRepository repository,
        final ContextPassingExecutor databaseExecutor
    ) {
        this.type = type;
        this.repository = repository;
        this.databaseExecutor = databaseExecutor;
    }

    /**
     * Always enabled; nothing switches this vetter off.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public CompletableFuture<Collection<CalculationJob>> vet(
        Collection<CalculationJob> calculationJobs
    ) {

        // Empty input comes back as the same instance, with no hop to the database executor.
        if (calculationJobs.isEmpty()) {
            return CompletableFuture.completedFuture(calculationJobs);
        }

        log.debug("JobCleanUpVetter: performing scan on the calculation jobs [Count : {}]", calculationJobs.size());

        // The scan and its repository deletions run on the database executor.
        return CompletableFutures.supplyAsync(() -> calculateIfJobOutcomeIsSuccessCleanUp(calculationJobs), databaseExecutor);

    }

    @VisibleForTesting
    Collection<CalculationJob> calculateIfJobOutcomeIsSuccessCleanUp(Collection<CalculationJob> calculationJobs) {

        try {
            return calculationJobs
                .stream()
                .filter(calculationJob -> {
                    // Jobs without a last execution are kept. For a match, the record is looked up
                    // by type value and key and deleted if found, and the job is dropped from the
                    // result even when no record existed.
                    if (calculationJob.getLastExecution().isPresent() &&
                        calculationJob.getLastExecution().get().getOutcome().isSuccessCleanUp()) {
                            repository.findByTypeAndKey(type.getValue(), calculationJob.getKey()).ifPresent(repository::delete);
                        log.info("Cleaned up job with key: {}", calculationJob.getKey());
                        return false;
                    }
                    return true;
                }).collect(Collectors.toCollection(ArrayList::new));
        } catch (final Exception ex) {
            // On any failure the whole input is returned unchanged, but records already deleted
            // for earlier jobs stay deleted.
            log.error("JobCleanUpVetter: Failed to perform calculation jobs cleanUp", ex);
            return calculationJobs;
        }
    }
}
