/*
 * Manages the stored calculation jobs of one calculator type: it suspends, deletes, resumes,
 * starts and resets them. Each operation first loads the job row by the type's value and the job
 * key on the database executor, and fails with a not-found error when no row exists. It then
 * updates the row, signals the job producer, or does both. Suspending saves the suspension, then
 * asks the producer to abort the current execution, and can then poll the row until its state
 * reports it deletable. Delete runs suspend-and-wait first, ignores a not-found failure from it,
 * and then removes the row if it is still there.
 */
package com.vmware.vidm.calculators.management.service;

import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.management.exception.CalculatorConflictException;
import com.vmware.vidm.calculators.management.exception.CalculatorManagementOperationException;
import com.vmware.vidm.calculators.management.exception.CalculatorNotFoundException;
import com.vmware.vidm.calculators.runtime.CalculationJobProducer;
import com.vmware.vidm.calculators.runtime.CalculatorJobManagement;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculationJobDb;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobRepository;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.OptimisticLockingFailureException;

public class CalculatorJobManagementImpl implements CalculatorJobManagement {
    /**
     * Prefix for execution ids created by start, followed by four random alphanumeric characters,
     * so an id is "OnDemand-" plus four characters.
     */
    public static final String ON_DEMAND_EXECUTION_ID_PREFIX = "OnDemand-";
    /**
     * Suspension that delete records before removing the job, with the reason "delete" and a null
     * second argument.
     */
    public static final CalculationJobSuspension SUSPENSION_REASON_DELETE =
            new CalculationJobSuspension("delete", null);
    /**
     * Null value used to complete a Void stage normally when delete recovers from a not-found
     * failure.
     */
    public static final Void DONE = null;
    /**
     * Passed by delete so that the job has actually stopped before its row is removed.
     */
    public static final boolean WAIT_FOR_SUSPENSION = true;
    private static final Logger log = LoggerFactory.getLogger(CalculatorJobManagementImpl.class);

    /**
     * Retry attempts for suspension failures due to optimistic locking error.
     */
    private static final int MAX_RETRY_COUNT = 2;

    private final CalculationJobProducer calculationJobProducer;
    private final ContextPassingExecutor databaseExecutor;
    private final CalculatorType type;
    private final CalculationJobRepository repository;
    /**
     * Number of times waitForSuspension re-checks whether the job has stopped.
     */
    private final int suspensionCheckMaxRetries;
    /**
     * Delay between suspension checks in milliseconds, because Duration.ofMillis(...).toMillis()
     * returns the value unchanged.
     */
    private final long suspensionCheckRetryDelay;

    public CalculatorJobManagementImpl(
            CalculatorType type,
            CalculationJobProducer calculationJobProducer,
            CalculationJobRepository repository,
            ContextPassingExecutor databaseExecutor,
            int suspensionCheckMaxRetries,
            long suspensionCheckRetryDelay
    ) {
        this.calculationJobProducer = calculationJobProducer;
        this.databaseExecutor = databaseExecutor;
        this.repository = repository;
        this.type = type;
        this.suspensionCheckMaxRetries = suspensionCheckMaxRetries;
        this.suspensionCheckRetryDelay = suspensionCheckRetryDelay;
    }

    @Override
    public CompletableFuture<Void> suspend(@Nonnull final CalculationJobKey calculationJobKey,
                                           @Nonnull final CalculationJobSuspension calculationJobSuspension) {
        log.info("suspend existing calculation job {}", calculationJobKey);
        // Each attempt re-reads the row before setting the suspension, so a retry works on the
        // latest stored version. Only an OptimisticLockingFailureException causes a retry, with a
        // delay of 2^attempt * 100 (200 for attempt 1, 400 for attempt 2). A not-found error or
        // any other error ends the operation at once.
        return RetryCompletableFuture.<Void>retryFuture(
                () -> fetchCalculatorJob(calculationJobKey)
                        .thenComposeAsync(calculationJobDb ->
                                suspendAndAbort(calculationJobKey, calculationJobSuspension, calculationJobDb), this.databaseExecutor),
                MAX_RETRY_COUNT,
                attempt -> (int) (Math.pow(2, attempt) * 100),
                (Void, throwable) -> {
                    Throwable exception = ExceptionUtils.cleanseTop(throwable);
                    boolean retry = exception instanceof OptimisticLockingFailureException;
                    if (retry) {
                        log.warn("Run into exception = {}, and try to suspend again.", exception.toString());
                    }
                    return retry;
                },
                this.databaseExecutor);
    }

    @Override
    public CompletableFuture<Void> suspend(@Nonnull final CalculationJobKey calculationJobKey,
                                    @Nonnull final CalculationJobSuspension calculationJobSuspension,
                                    final boolean waitForSuspension) {
        log.info("suspend calculation job {} with waitForSuspension {}", calculationJobKey, waitForSuspension);
        // Failures from the suspend stage and from the wait stage both reach the exceptionally
        // block. Throwing there makes the returned future fail with the suspension-failure
        // exception.
        return suspend(calculationJobKey, calculationJobSuspension)
                .thenCompose((ignored) ->
                        waitForSuspension
                                ? waitAndVerifySuspension(calculationJobKey)
                                : CompletableFutures.COMPLETED_VOID_FUTURE
                ).exceptionally(t -> {
                    Throwable throwable = ExceptionUtils.cleanseTop(t);
                    throw CalculatorManagementOperationException.forSuspensionFailure(throwable);
                });
    }

    @Override
    public CompletableFuture<Void> delete(@Nonnull final CalculationJobKey calculationJobKey) {
        // The suspend overload wraps every failure in a suspension-failure exception, so a missing
        // job shows up as the cause of the cleansed throwable and not as the throwable itself.
        return suspend(calculationJobKey, SUSPENSION_REASON_DELETE, WAIT_FOR_SUSPENSION)
                .exceptionally(t -> {
                    Throwable throwable = ExceptionUtils.cleanseTop(t);
                    // this is a not found error, continue with delete
                    if (throwable.getCause() instanceof CalculatorNotFoundException) {
                        return DONE;
                    } else {
                        // Rethrowing inside exceptionally skips the later stages, so the row is
                        // not deleted and the returned future fails.
                        throw new CompletionException(throwable);
                    }
                })
                .thenCompose((ignored) -> findCalculatorJob(calculationJobKey))
                .thenAccept(calculationJobDbOpt -> {
                    if (calculationJobDbOpt.isEmpty()) {
                        log.info("No calculation job was found, skipping delete");
                    } else {
                        log.info("Deleting calculation job: [{}]", calculationJobKey);
                        calculationJobDbOpt.ifPresent(repository::delete);
                    }
                });
    }

    @Override
    public CompletableFuture<Void> resume(@Nonnull final CalculationJobKey key) {
        log.info("resume existing calculation job {}", key);
        // Clears a stored suspension and saves the row. A job without a suspension is left
        // untouched, and a missing job fails the future with not-found.
        return fetchCalculatorJob(key)
                .thenComposeAsync(calculationJobDb -> {
                    if (calculationJobDb.getSuspension() != null) {
                        log.info("found valid suspension {} for calculation job {}", calculationJobDb.getSuspension(), key);
                        calculationJobDb.setSuspension(null);
                        repository.save(calculationJobDb);
                    } else {
                        log.info("no valid suspension found for calculation job {}", key);
                    }
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                }, this.databaseExecutor)
                .thenCompose(ignore -> CompletableFutures.COMPLETED_VOID_FUTURE);
    }

    @Override
    public CompletableFuture<Void> start(final @Nonnull CalculationJobKey key) {
        // A new execution is started only for a job that is not suspended. A suspended job fails
        // the returned future with a conflict exception, and the producer is not called.
        return fetchCalculatorJob(key)
                .thenCompose(calculationJobDb -> {
                    if (calculationJobDb.getSuspension() == null) {
                        return calculationJobProducer.start(
                                new CalculationJobExecutionReference(
                                        key,
                                        ON_DEMAND_EXECUTION_ID_PREFIX + RandomStringUtils.randomAlphanumeric(4)
                                )
                        );
                    } else {
                        log.warn("Calculator is suspended. Clear suspension before starting the calculation job.");
                        throw CalculatorConflictException.withDisallowStartJobSuspended();
                    }
                });
    }

    @Override
    public CompletableFuture<Void> reset(final @Nonnull CalculationJobKey key, final @Nonnull LocalDateTime lastProcessedTime) {
        // Reset is allowed only on a suspended job. It clears the suspension and moves the last
        // processed time back in a single save, so the job resumes from the given time.
        return fetchCalculatorJob(key)
                .thenCompose(calculationJobDb -> {
                    if (calculationJobDb.getSuspension() != null) {
                        calculationJobDb.setSuspension(null);
                        calculationJobDb.setLastProcessedTime(lastProcessedTime);
                        repository.save(calculationJobDb);
                    } else {
                        log.warn("Unable to Reset a calculator job that is not suspended");
                        throw CalculatorConflictException.withDisallowResetJobNotSuspended();
                    }
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                });
    }

    @Override
    public CalculatorType getType() {
        return type;
    }

    private CompletableFuture<Void> waitAndVerifySuspension(final CalculationJobKey calculationJobKey) {
        return waitForSuspension(calculationJobKey)
                .thenAccept(suspensionSuccessful -> {
                    // Only an explicit false counts as a timeout, so a null result passes as
                    // success.
                    if (Boolean.FALSE.equals(suspensionSuccessful)) {
                        log.warn("Failed to suspend calculator in the stipulated time [{}]", calculationJobKey);
                        throw CalculatorManagementOperationException
                                .forOperationTimedOut();
                    }
                    log.info("Completed suspending calculation job {} after waiting for suspension", calculationJobKey);
                });
    }

    private CompletableFuture<CalculationJobDb> fetchCalculatorJob(CalculationJobKey key) {
        return findCalculatorJob(key)
                .thenCompose((optionalCalculationJobDb) -> {
                    // Throwing inside thenCompose fails the returned future with the not-found
                    // exception, wrapped in a CompletionException.
                    if (optionalCalculationJobDb.isEmpty()) {
                        log.error("Calculator job for specified key is not found");
                        throw CalculatorNotFoundException.withCalculationJobNotFound();
                    }
                    return CompletableFuture.completedFuture(optionalCalculationJobDb.get());
                });
    }

    private CompletableFuture<Optional<CalculationJobDb>> findCalculatorJob(final CalculationJobKey key) {
        // The lookup always filters by this instance's calculator type, so jobs of other types are
        // never seen.
        return CompletableFutures.supplyAsync(() -> repository.findByTypeAndKey(type.getValue(), key), this.databaseExecutor);
    }

    private CompletableFuture<Void> suspendAndAbort(
            CalculationJobKey calculationJobKey,
            CalculationJobSuspension calculationJobSuspension,
            CalculationJobDb calculationJobDb
    ) {
        // The suspension is stored before the abort is sent. The abort then uses the entity
        // returned by save.
        return CompletableFutures.supplyAsync(
                () -> {
                    log.debug("Setting suspension ");
                    calculationJobDb.setSuspension(calculationJobSuspension);
                    return repository.save(calculationJobDb);
                }, this.databaseExecutor)
                .thenCompose((updatedCalculationJobDb) -> abort(calculationJobKey, updatedCalculationJobDb));
    }

    /**
     * @return true once the job is stopped, false if it failed to wait for the job to suspend
     */
    private CompletableFuture<Boolean> waitForSuspension(final CalculationJobKey calculationJobKey) {
        // Re-runs isCalculatorStopped up to suspensionCheckMaxRetries times with a fixed delay
        // between checks.
        log.info("Waiting for suspension");
        final BiPredicate<Boolean, Throwable> failureDecider = (suspended, throwable) -> {
            if (throwable != null) {
                log.error("An error occurred when checking for suspension: {}",
                        ExceptionUtils.cleanseTop(throwable).getMessage());
            }
            // A check is retried when it failed or when the job is not yet stopped.
            return throwable != null || !suspended;
        };

        return RetryCompletableFuture.<Boolean>retryFuture(
                () -> isCalculatorStopped(calculationJobKey),
                suspensionCheckMaxRetries,
                retryAttempt -> Duration.ofMillis(suspensionCheckRetryDelay).toMillis(),
                failureDecider,
                this.databaseExecutor
        );
    }

    private CompletableFuture<Boolean> isCalculatorStopped(final CalculationJobKey calculationJobKey) {
        // A job whose row no longer exists counts as stopped. Otherwise the state's isDeletable
        // flag decides.
        return findCalculatorJob(calculationJobKey)
                .thenApply(calculationJobDb ->
                        calculationJobDb
                                .map(job -> job.getState().isDeletable())
                                .orElse(true)
                );
    }

    private CompletableFuture<Void> abort(CalculationJobKey calculationJobKey, CalculationJobDb calculationJobDb) {
        // An abort is sent only when the row records a running execution, using that execution's
        // id. Otherwise the method completes at once.
        if (calculationJobDb.getExecution() != null) {
            return calculationJobProducer.abort(
                    new CalculationJobExecutionReference(calculationJobKey, calculationJobDb.getExecution().getId())
            ).thenAccept((__) -> log.info("abort signal sent for calculation job {} with execution reference {}",
                    calculationJobKey,
                    calculationJobDb.getExecution().getId()));
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }
}
