/*
 * Manages the lifecycle of calculation jobs for one calculator type, storing them through a
 * repository. Every repository call runs on a context-passing executor and comes back as a future.
 * Jobs move through IN_QUEUE, EXECUTING, COMPLETED and EXPIRED via the transition methods. Each
 * transition loads the job, checks its current state and state expiration, and for executing,
 * heartbeat and completion also checks the caller's execution id and instance name against the
 * job's current execution. It then saves the changed entity. Lookups return jobs that qualify for
 * scheduling or retry, each wrapped in an inner read-only view over the entity.
 */
package com.vmware.vidm.calculators.runtime.rds;

import static com.vmware.vidm.calculators.runtime.CalculationJobIllegalStateException.forExecutionIdMismatch;
import static com.vmware.vidm.calculators.runtime.CalculationJobIllegalStateException.forExecutionNotPresent;
import static com.vmware.vidm.calculators.runtime.CalculationJobIllegalStateException.forInstanceMismatch;
import static com.vmware.vidm.calculators.runtime.CalculationJobIllegalStateException.forNotFound;
import static com.vmware.vidm.calculators.runtime.CalculationJobIllegalStateException.forStateExpirationMismatch;
import static com.vmware.vidm.calculators.runtime.CalculationJobIllegalStateException.forStateMismatch;
import static java.util.Optional.ofNullable;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.calculators.CalculationJob;
import com.vmware.vidm.calculators.CalculationJobExecution;
import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobLastExecution;
import com.vmware.vidm.calculators.CalculationJobState;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.CalculatorInstance;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorUtils;
import com.vmware.vidm.calculators.runtime.ExpiredCalculationJob;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculationJobDb;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobRepository;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;

/**
 * An implementation of CalculationJobService.
 */
public class CalculationJobServiceImpl implements CalculationJobService {
    /**
     * Upper bound, exclusive, for a configured retry wait on successful-with-errors jobs; a
     * configured value of one day or more falls back to the default.
     */
    @VisibleForTesting
    protected static final Duration MAX_WAIT_TIME_FOR_SUCCESS_ERRORS = Duration.ofDays(1);
    /**
     * Cause stored on the suspension of a job created suspended; that suspension has no
     * expiration, so it never lapses in transitionToInQueue.
     */
    private static final String SUSPENSION_CAUSE = "Created job in suspended state";
    private static final Logger log = LoggerFactory.getLogger(CalculationJobServiceImpl.class);

    /**
     * Every repository query and every new entity is scoped to this type's value, so one service
     * instance never sees jobs of another type.
     */
    private final CalculatorType type;
    private final CalculatorInstance instance;
    /**
     * Source of now() for state expirations, queries and execution times; replacing it controls
     * every time-based decision except the creation date.
     */
    private final Clock clock;
    private final ContextPassingExecutor executor;
    private final CalculatorConfiguration configuration;
    private final CalculationJobRepository repository;

    public CalculationJobServiceImpl(
            final CalculatorType type,
            final CalculatorInstance instance,
            final Clock clock,
            final CalculatorConfiguration configuration,
            final CalculationJobRepository respository,
            final ContextPassingExecutor executor) {
        this.type = type;
        this.instance = instance;
        this.clock = clock;
        this.configuration = configuration;
        this.repository = respository;
        this.executor = executor;
    }

    @Override
    public CalculatorType getType() {
        return type;
    }

    @Override
    public CompletableFuture<CalculationJob> create(final CalculationJobKey key, final boolean createInSuspendedState) {
        return CompletableFutures.supplyAsync(() -> {
            CalculationJobDb calculationJobDb =
                    new CalculationJobDb()
                            .withType(type.getValue())
                            .withCreatedDate(LocalDateTime.now(Clock.systemUTC()))
                            .withKey(key);
            if (createInSuspendedState) {
                calculationJobDb.setSuspension(new CalculationJobSuspension(SUSPENSION_CAUSE, null));
            }
            return calculationJobDb;
        }, executor)
                .thenApplyAsync(repository::save, executor)
                .thenApply(job -> {
                    log.info("CalculationJob created - ({}) - {}", getType(), job.getKey());
                    return new CalculationJobImpl(job);
                });
    }

    @Override
    public CompletableFuture<Void> delete(final String tenantId) {
        // Loads every job of this type for the tenant and deletes them one by one; if the tenant
        // has none, the future still completes and logs the deletion.
        return CompletableFutures.runAsync(() ->
                repository.findByTypeAndTenantId(type.getValue(), tenantId).forEach(repository::delete), executor)
                .thenAccept(ignored -> log.info("CalculationJobs deleted - ({}) - {}", getType(), tenantId));
    }

    @Override
    public CompletableFuture<Optional<CalculationJob>> get(final CalculationJobKey key) {
        return CompletableFutures
                .supplyAsync(() -> repository.findByTypeAndKey(type.getValue(), key).map(jobDb -> new CalculationJobImpl(jobDb)), executor);
    }

    @Override
    public CompletableFuture<List<CalculationJob>> findByTenantId(final String tenantId) {
        return CompletableFutures.supplyAsync(() -> repository.findByTypeAndTenantId(type.getValue(), tenantId), executor)
                .thenApply((jobs) -> jobs.stream().map(jobDb -> new CalculationJobImpl(jobDb)).collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<List<ExpiredCalculationJob>> getExpiredJobs() {
        return CompletableFutures.supplyAsync(() -> repository.findExpiredJobs(type.getValue(), now()), executor);
    }

    @Override
    public CompletableFuture<Integer> getInQueueCount() {
        return CompletableFutures.supplyAsync(() -> repository.getInQueueCount(type.getValue(), now()), executor);
    }

    @Override
    public CompletableFuture<List<CalculationJob>> getHighPriorityQualifiedJobs(int limit) {
        // A limit of zero or less returns an empty list without querying the repository.
        return CompletableFutures.supplyAsync(() -> (limit > 0) ?
                repository.getHighPriorityQualifiedJobs(type.getValue(), now(), Pageable.ofSize(limit)).stream().map(jobDb -> new CalculationJobImpl(jobDb)).collect(Collectors.toList()) : Collections.emptyList(), executor);
    }

    @Override
    public CompletableFuture<List<CalculationJob>> getSuccessWithErrorForRetry(int limit) {
        // The retry window runs from now minus a jittered wait up to now. For example, a one-hour
        // wait with 2 minutes of jitter at 10:00 queries from 08:58 to 10:00. The jitter is drawn
        // fresh on each call.
        return CompletableFutures.supplyAsync(() -> (limit > 0) ?
                repository.getSuccessWithErrorsForRetry(type.getValue(), now().minus(getWaitTimeWithJitterForSuccessWithErrors()), now(), Pageable.ofSize(limit)).stream().map(jobDb -> new CalculationJobImpl(jobDb)).collect(Collectors.toList()) : Collections.emptyList(), executor);
    }

    @Override
    public CompletableFuture<List<CalculationJob>> getLowPriorityQualifiedJobs(int limit) {
        return CompletableFutures.supplyAsync(() -> (limit > 0)
                        ? repository
                        .getLowPriorityQualifiedJobs(type.getValue(), now(),
                                now().minus(configuration.getMaxLastProcessedTimeThreshold()),
                                Pageable.ofSize(limit)).stream()
                        .map(jobDb -> new CalculationJobImpl(jobDb)).collect(Collectors.toList())
                        : Collections.emptyList(),
                executor);
    }

    @Override
    public CompletableFuture<CalculationJob> transitionToInQueue(final CalculationJobExecutionReference reference, final Duration stateValidity) {
        // Accepts a job in any state, but if that state expires it must already have expired,
        // because the flag passed below is true. The job gets a new execution with the caller's id
        // and a fresh expiration. For example, a five-minute validity at 10:00 expires at 10:05.
        return CompletableFutures.supplyAsync(() -> {
            final LocalDateTime now = now();

            final CalculationJobDb job = getJobWithExpirationVerifiedStates(reference, true, CalculationJobState.values());
            final CalculationJobSuspension suspension = job.getSuspension();
            // Only a suspension whose expiration has already passed is cleared; one with no
            // expiration stays on the job.
            if (suspension != null && job.getSuspension().getExpiration() != null && job.getSuspension().getExpiration().isBefore(now)) {
                job.withSuspension(null);
            }

            return update(
                    job.withExecution(new CalculationJobExecution(reference.getExecutionId(), now))
                            .withState(CalculationJobState.IN_QUEUE)
                            .withStateExpirationTime(now.plus(stateValidity)));
        }, executor);
    }


    @Override
    public CompletableFuture<CalculationJob> transitionToExpired(final CalculationJobExecutionReference reference) {
        return CompletableFutures.supplyAsync(() -> {
            // Only IN_QUEUE or EXECUTING jobs can expire, and the job must already have an
            // execution.
            final CalculationJobDb job = getJobWithVerifiedStates(reference, CalculationJobState.IN_QUEUE, CalculationJobState.EXECUTING);
            final CalculationJobExecution execution = getExecution(job);

            // Either condition is enough. An owner whose execution id matches may expire the job
            // early, and anyone may expire a job whose state time has run out.
            if (isExpired(job) || reference.getExecutionId().equals(execution.getId())) {
                return update(job.withState(CalculationJobState.EXPIRED).withStateExpirationTime(null));
            }

            throw forExecutionIdMismatch(reference.getExecutionId(), execution.getId(), reference);
        }, executor);
    }

    @Override
    public CompletableFuture<CalculationJob> transitionToExecuting(final CalculationJobExecutionReference reference, final Duration stateValidity) {
        return CompletableFutures.supplyAsync(() -> {
            final LocalDateTime now = now();
            // Requires an unexpired IN_QUEUE job whose execution id matches the caller's. The
            // instance-name check passes while no instance has been recorded yet.
            final CalculationJobDb job = getJobWithVerifiedStatesAndExecution(reference, CalculationJobState.IN_QUEUE);
            // Writes the start time and this instance's name onto the job's current execution
            // before saving. From then on, only this instance passes the instance check.
            getExecution(job).withStartedAt(now).withExecutedAt(instance.getName());
            return update(
                    job.withState(CalculationJobState.EXECUTING)
                            .withStateExpirationTime(now.plus(stateValidity)));
        }, executor);
    }

    @Override
    public CompletableFuture<CalculationJob> sendExecutionHeartbeat(final CalculationJobExecutionReference reference, final Duration stateValidity, final CalculationJobExecutionStatus status) {
        return CompletableFutures.supplyAsync(() -> {
            final LocalDateTime now = now();
            // Heartbeats are accepted only while EXECUTING and unexpired, from the owning
            // execution and instance. Each one pushes the expiration to now plus the validity.
            final CalculationJobDb job = getJobWithVerifiedStatesAndExecution(reference, CalculationJobState.EXECUTING);

            // A checkpoint in the status moves the job's last processed time forward even before
            // completion.
            status.getCheckpoint()
                    .ifPresent(job::withLastProcessedTime);

            return update(
                    job.withExecution(getExecution(job).withStatus(status))
                            .withState(CalculationJobState.EXECUTING)
                            .withStateExpirationTime(now.plus(stateValidity)));
        }, executor);
    }


    @Override
    public CompletableFuture<CalculationJob> transitionToCompleted(final CalculationJobExecutionReference reference,
                                                                   final CalculationJobExecutionStatus status,
                                                                   final CalculationJobExecutionResult result) {
        return CompletableFutures.supplyAsync(() -> {
            // This runs before the job is loaded, so the caller's status object is changed even if
            // a state check below throws.
            if (result.getOutcome().isSuccess() && !status.getCheckpoint().isPresent()) {
                // a successful execution without checkpoint is checkpointed at the end of its time window.
                status.withCheckpoint(status.getTimeWindow().getUntil());
            }

            final LocalDateTime now = now();
            final CalculationJobExecutionOutcome outcome = result.getOutcome();
            final CalculationJobDb job = getJobWithVerifiedStatesAndExecution(reference, CalculationJobState.EXECUTING);

            final CalculationJobSuspension existingSuspension = job.getSuspension();
            // A suspension from the result is merged with the current one instead of replacing it.
            final CalculationJobSuspension suspension = pickLongestSuspension(existingSuspension,
                    result.getSuspension());

            final CalculationJobExecution completedExecution = getExecution(job).withEndedAt(now).withOutcome(outcome);
            // The start time is set by transitionToExecuting, so a job that reaches completion
            // normally has one. The end time was set on the line above.
            final LocalDateTime startedAt = ofNullable(completedExecution.getStartedAt()).orElseThrow(() ->
                    new RuntimeException("A completed execution must have start time"));
            final LocalDateTime endedAt = ofNullable(completedExecution.getEndedAt()).orElseThrow(() ->
                    new RuntimeException("A completed execution must have end time"));
            final int failureCount = getFailureCount(outcome, job);
            // The checkpoint is kept only for a successful outcome; otherwise the previous last
            // processed time stays. For example, a failed run with checkpoint 09:00 leaves an
            // existing 08:00 unchanged.
            final LocalDateTime lastProcessedTime = status.getCheckpoint()
                    .filter(value -> outcome.isSuccess())
                    .orElseGet(job::getLastProcessedTime);

            // A COMPLETED job has no state expiration, and the finished run is copied into the
            // last-execution record.
            return update(
                    job.withExecution(completedExecution.withStatus(status))
                            .withFailureCount(failureCount)
                            .withLastProcessedTime(lastProcessedTime)
                            .withLastExecution(new CalculationJobLastExecution(completedExecution.getId(), startedAt, endedAt, outcome, status.getAttributes()))
                            .withSuspension(suspension)
                            .withState(CalculationJobState.COMPLETED)
                            .withStateExpirationTime(null));
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> isCalculationCaughtUp(final CalculationJobKey calculationJobKey,
                                                            final LocalDateTime caughtUpUntilTime) {
        // A missing job counts as not caught up.
        return get(calculationJobKey)
                .thenApply(calculationJobOpt -> calculationJobOpt
                        .map(calculationJob -> isCalculationCompletedUntil(calculationJob, caughtUpUntilTime))
                        .orElse(false));
    }
    /**
     * Calculates the wait time to use when reprocessing a job that was previously successful but
     * with errors.
     * @return Duration configured (if below the maximum) or default, amended by randomisation up to 10% of the duration.
     */
    @VisibleForTesting
    protected Duration getWaitTimeWithJitterForSuccessWithErrors() {
        // A null configured wait, or one of one day or more, uses the default. The jitter adds 0
        // up to just under a tenth of the wait, counted in whole seconds. For example, one hour is
        // 3,600,000 ms, so up to 359,999 ms is added.
        final Duration waitTime = ofNullable(configuration.getWaitIntervalForSuccessWithErrors())
            .filter(duration -> MAX_WAIT_TIME_FOR_SUCCESS_ERRORS.compareTo(duration) > 0)
            .orElse(CalculatorConfiguration.DEFAULT_WAIT_FOR_RETRY_SUCCESS_WITH_ERRORS);
        return waitTime.plusMillis(RandomUtils.nextInt(0, (int) ((waitTime.getSeconds()*1000)/10)));
    }

    private Boolean isCalculationCompletedUntil(final CalculationJob calculationJob,
                                                final LocalDateTime caughtUpUntilTime) {
        final LocalDateTime latestDataChangeTime = calculationJob.getLatestDataChangeTime();

        // A job with no last processed time is never caught up.
        return calculationJob.getLastProcessedTime().map(lastProcessedTime -> {
            // without a registered data change, the created date of the calc job is used instead
            if (latestDataChangeTime == null) {
                // Caught up when processing passed the requested time or passed the job's
                // creation. For example, last processed 10:05 with a request for 11:00 and
                // creation at 09:00 gives true.
                return lastProcessedTime.isAfter(caughtUpUntilTime) || lastProcessedTime.isAfter(calculationJob.getCreatedDate());
            } else {
                return lastProcessedTime.isAfter(caughtUpUntilTime) || lastProcessedTime.isAfter(latestDataChangeTime);
            }
        }).orElse(false);
    }

    /**
     * A suspension with no expiration counts as the longest; otherwise the later expiration wins.
     * With existing 12:00 and new 14:00 the new one is returned. With equal expirations, or an
     * existing one without expiration facing a new one with expiration, the existing one is kept.
     */
    private CalculationJobSuspension pickLongestSuspension(final CalculationJobSuspension existingSuspension,
                                                           final Optional<CalculationJobSuspension> optionalNewSuspension) {
        if (!optionalNewSuspension.isPresent()) {
            return existingSuspension;
        }

        final CalculationJobSuspension newSuspension = optionalNewSuspension.get();
        if (existingSuspension == null) {
            return newSuspension;
        }

        // If any of the suspensions has no expiration, then return that one.
        if (newSuspension.getExpiration() == null) {
            return newSuspension;
        }

        if (existingSuspension.getExpiration() != null && existingSuspension.getExpiration().isBefore(newSuspension.getExpiration())) {
            return newSuspension;
        }

        return existingSuspension;
    }

    /**
     * Success resets the count to zero and FAILURE adds one. Any other unsuccessful outcome leaves
     * the count as it was.
     */
    private int getFailureCount(final CalculationJobExecutionOutcome outcome, final CalculationJobDb job) {
        if (outcome.isSuccess()) {
            return 0;
        }

        if (outcome == CalculationJobExecutionOutcome.FAILURE) {
            return job.getFailureCount() + 1;
        }

        return job.getFailureCount();
    }

    /**
     * Saves and wraps the entity returned by save; the debug line logs the entity that was passed
     * in.
     */
    private CalculationJob update(final CalculationJobDb calculationJobDb) {
        final CalculationJobDb updatedJob = repository.save(calculationJobDb);
        if (log.isDebugEnabled()) {
            log.debug("{} updated [State: {}][Expiry: {}]",
                    calculationJobDb,
                    calculationJobDb.getState(),
                    calculationJobDb.getStateExpirationTime());
        }

        return new CalculationJobImpl(updatedJob);
    }

    /**
     * Rejects a caller whose execution id differs from the job's current execution. It also
     * rejects one whose instance differs from the instance recorded on that execution. The job's
     * state must not have expired.
     */
    private CalculationJobDb getJobWithVerifiedStatesAndExecution(final CalculationJobExecutionReference reference, final CalculationJobState... expectedStates) {
        final CalculationJobDb job = getJobWithExpirationVerifiedStates(reference, false, expectedStates);
        final CalculationJobExecution execution = getExecution(job);

        if (!execution.getId().equals(reference.getExecutionId())) {
            throw forExecutionIdMismatch(reference.getExecutionId(), execution.getId(), reference);
        }

        final String instanceNameOfCalculator = execution.getExecutedAt();
        if (instanceNameOfCalculator != null && !instance.getName().equals(instanceNameOfCalculator)) {
            throw forInstanceMismatch(instance.getName(), execution.getExecutedAt(), reference);
        }

        return job;
    }

    /**
     * Only states whose isExpires is true are checked. For them, the job's expiration status must
     * equal the flag: true for transitionToInQueue and false for the other callers.
     */
    private CalculationJobDb getJobWithExpirationVerifiedStates(final CalculationJobExecutionReference reference, boolean isExpiredStateExpected, final CalculationJobState... expectedStates) {
        final CalculationJobDb job = getJobWithVerifiedStates(reference, expectedStates);
        final boolean isStateExpired = isExpired(job);
        if (job.getState().isExpires() && isExpiredStateExpected != isStateExpired) {
            throw forStateExpirationMismatch(job.getState(), isExpiredStateExpected, isStateExpired, reference);
        }

        return job;
    }

    private CalculationJobDb getJobWithVerifiedStates(final CalculationJobExecutionReference reference, final CalculationJobState... expectedStates) {
        final CalculationJobDb job = load(reference.getKey());
        // The job's state must be one of the expected states, or an illegal-state exception naming
        // them is thrown.
        if (Stream.of(expectedStates).noneMatch(job.getState()::equals)) {
            throw forStateMismatch(expectedStates, job.getState(), reference);
        }

        return job;
    }

    private CalculationJobDb load(final CalculationJobKey key) {
        // Throws a not-found illegal-state exception when no job of this type has the key.
        return repository.findByTypeAndKey(type.getValue(), key)
                .orElseThrow(() -> forNotFound(type.getValue(), key));
    }

    private CalculationJobExecution getExecution(CalculationJobDb job) {
        // Throws when the job has no current execution; jobs get one in transitionToInQueue.
        return ofNullable(job.getExecution()).orElseThrow(() -> forExecutionNotPresent(job));
    }

    private boolean isExpired(final CalculationJobDb job) {
        return CalculatorUtils.isExpired(job.getState(), ofNullable(job.getStateExpirationTime()), clock);
    }

    private LocalDateTime now() {
        return LocalDateTime.now(clock);
    }


    /**
     * Read-only view of a stored job. It holds the entity it was built from and turns nullable
     * fields into Optionals.
     */
    class CalculationJobImpl implements CalculationJob {
        final CalculationJobDb job;

        CalculationJobImpl(CalculationJobDb job) {
            this.job = job;
        }

        @Override
        public CalculationJobKey getKey() {
            return job.getKey();
        }

        @Override
        public Optional<CalculationJobSuspension> getSuspension() {
            return ofNullable(job.getSuspension());
        }

        @Override
        public CalculationJobState getState() {
            return job.getState();
        }

        @Override
        public Optional<LocalDateTime> getStateExpirationTime() {
            return ofNullable(job.getStateExpirationTime());
        }

        @Override
        public int getFailureCount() {
            return job.getFailureCount();
        }

        @Override
        public Optional<LocalDateTime> getLastProcessedTime() {
            return ofNullable(job.getLastProcessedTime());
        }

        @Override
        public Optional<CalculationJobExecution> getExecution() {
            return ofNullable(job.getExecution());
        }

        @Override
        public Optional<CalculationJobLastExecution> getLastExecution() {
            return ofNullable(job.getLastExecution());
        }

        @Override
        public LocalDateTime getLatestDataChangeTime() {
            return job.getLatestDataChangeTime();
        }

        public boolean isStateExpired() {
            // Uses the enclosing service's clock, so it agrees with the service's own expiration
            // checks.
            return CalculatorUtils.isExpired(getState(), getStateExpirationTime(), CalculationJobServiceImpl.this.clock);
        }

        @Override
        public LocalDateTime getCreatedDate() {
            return job.getCreatedDate();
        }

        @Override
        public String toString() {
            return job.toString();
        }
    }


}
