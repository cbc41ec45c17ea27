/*
 * Runs calculation jobs for one calculator type on one instance, driven by start and abort
 * messages from the messaging service. init registers a listener behind a Valve and starts a
 * flow-control loop that reschedules itself through a one-second DelayedExecutor, opening the
 * valve while the instance and calculator are enabled and capacity remains, and closing it once
 * destroy sets the flag. A start moves the job to executing, builds a calculator and registers the
 * execution in a concurrent map keyed by reference. Heartbeats repeat until the calculation future
 * is done; completion removes the entry, moves the job to completed, runs optional post processing
 * and rechecks flow control.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.calculators.CalculationJob;
import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.Calculator;
import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.CalculatorFactory;
import com.vmware.vidm.calculators.CalculatorInstance;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.messaging.Valve;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the execution of {@code CalculationJob} for a single {@code CalculatorType}.
 *
 * The {@code CalculationExecutorService} is handling the execution of calculations
 * in a non-blocking manner using an asynchronous {@code CompletableFuture}.
 *
 * The {@code CalculationExecutorService} service will send periodical heartbeats
 * to indicate that an execution is active.
 *
 */
public class CalculationExecutorService implements CalculatorComponent {

    private static final Logger log = LoggerFactory.getLogger(CalculationExecutorService.class);

    /**
     * Multiplier from heartbeat frequency to the TTL passed on the executing transition and on
     * every heartbeat; a 30-second frequency gives a 300-second TTL.
     */
    static final int FAULT_TOLERANCE_FACTOR = 10;
    static final int MAX_WAIT_FOR_LOCK_MILLIS = 10;
    /**
     * Boolean results handed back to the message listener: ACKNOWLEDGE when a start or abort
     * message has been handled, REJECT when a start could not be taken on.
     */
    static final boolean ACKNOWLEDGE = true;
    static final boolean REJECT = false;
    static final LocalDateTime NO_CHECKPOINT = null;

    /**
     * Given to the messaging service in init and opened or closed only by flowControlCheck, so it
     * gates delivery of start and abort messages on capacity and the destroyed flag.
     */
    private final Valve valve = new Valve();

    private final Clock clock;

    private final CalculatorType type;

    private final CalculatorInstance instance;

    private final ContextPassingExecutor executor;
    private final CalculationJobService calculationJobService;
    private final CalculatorConfiguration configuration;
    private final CalculatorMessagingService calculatorMessagingService;
    private final CalculatorFactory calculatorFactory;

    /**
     * Holds each running execution from its registration in startCalculatorExecution until
     * onExecutionCompletion removes it; its size is the active count compared with capacity, and
     * abort looks executions up here.
     */
    private final Map<CalculationJobExecutionReference, ActiveCalculationJobExecution> activeCalculationJobExecutionReferences =
            new ConcurrentHashMap<>();

    /**
     * Bundles the reference, the mutable status that carries the abort flag and calculator
     * attributes, and the future of the calculator's result; heartbeats stop once that future is
     * done.
     */
    private record ActiveCalculationJobExecution(
            CalculationJobExecutionReference reference,
            CalculationJobExecutionStatus status,
            CompletableFuture<CalculationJobExecutionResult> executionFuture) {
    }

    /**
     * Volatile because destroy writes it while flowControlCheck reads it on executor threads; once
     * set, the next check closes the valve and ends the periodic loop.
     */
    private volatile boolean destroyed;

    public CalculationExecutorService(final CalculatorType type, final CalculatorInstance instance,
                                      final Clock clock, final ContextPassingExecutor executor,
                                      final CalculationJobService calculationJobService,
                                      final CalculatorConfiguration configuration,
                                      final CalculatorMessagingService calculatorMessagingService,
                                      final CalculatorFactory calculatorFactory) {
        this.clock = clock;
        this.type = type;
        this.instance = instance;
        this.executor = executor;
        this.calculationJobService = calculationJobService;
        this.configuration = configuration;
        this.calculatorMessagingService = calculatorMessagingService;
        this.calculatorFactory = calculatorFactory;
    }

    @Override
    public CalculatorType getType() {
        return type;
    }

    /**
     * Read-only view over the live key set, so it reflects executions that start or finish after
     * the call.
     */
    public Set<CalculationJobExecutionReference> getActiveReferences() {
        return Collections.unmodifiableSet(activeCalculationJobExecutionReferences.keySet());
    }

    /**
     * Must run before any message can reach start or abort, since it registers the listener; it
     * also starts the only self-rescheduling flow-control loop, which keeps running until destroy
     * is called.
     */
    public void init() {
        calculatorMessagingService.listen(
                new CalculatorMessagingService.MessageListener() {

                    @Override
                    public CompletableFuture<Boolean> onStart(
                            final CalculationJobExecutionReference reference) {
                        return start(reference);
                    }

                    @Override
                    public CompletableFuture<Boolean> onAbort(
                            final CalculationJobExecutionReference reference) {
                        return abort(reference);
                    }

                }
                ,valve);
        // Kick off the flow control logic
        flowControlCheck(Optional.of(new DelayedExecutor(1, TimeUnit.SECONDS, executor)));

        log.info("CalculatorExecutorService[{}:{}] initialzed ...", type, instance);
    }

    /**
     * Only sets the flag: running calculations and their heartbeats are not cancelled, and the
     * valve closes on the next flow-control check.
     */
    public void destroy() {
        destroyed = true;
        log.info("CalculatorExecutorService[{}:{}] destroyed ...", type, instance);
    }

    /**
     * Bypasses the valve, capacity check, job transitions and active map; it builds a fresh
     * calculator and a reference whose execution id is "JIT" followed by four random characters.
     */
    public CompletableFuture<Void> calculateOneUser(CalculationJobKey calculationJobKey, Long userInternalId){
        Calculator calculator = calculatorFactory.getInstance(type, configuration.getConfiguration());
        return calculator.calculateOneUser(new CalculationJobExecutionReference(calculationJobKey, "JIT" + RandomStringUtils.random(4)), userInternalId);
    }

    /**
     * Accepts only when both enable flags hold and the active count is below capacity; with
     * capacity 5 it accepts at 4 active and refuses at 5, and a capacity of 0 never accepts.
     */
    private boolean canAcceptExecutions() {
        final int capacity = configuration.getCapacity();
        final int activeCount = activeCalculationJobExecutionReferences.size();
        final boolean isInstanceEnabled = instance.isEnabled();
        final boolean isCalculatorEnabled = configuration.isEnabled();

        log.trace("Flow Control Enabled[Instance: {}, Global: {}][Capacity: {}, " +
                        "ActiveCount: {}]",
                isInstanceEnabled, isCalculatorEnabled, capacity, activeCount);
        return isInstanceEnabled && isCalculatorEnabled && (capacity > activeCount);
    }

    /**
     * The supplier runs on the executor and returns a future, which thenComposeAsync with identity
     * flattens; the job is transitioned with the safe heartbeat TTL before the calculation starts,
     * and the flow-control recheck runs whether the start was acknowledged, rejected or failed.
     */
    private CompletableFuture<Boolean> start(
            final CalculationJobExecutionReference reference) {
        return CompletableFutures.supplyAsync(() -> {
            // Need to set up the RequestContext
            setLoggingAndAuditContext(reference);
            // We need to ensure that messages are only processed if the service is capable of
            // handling the potential execution.
            if (canAcceptExecutions()) {
                return calculationJobService.transitionToExecuting(reference,
                                getSafeHeartbeatTtl())
                        .thenApply(calculationJob -> {

                            log.debug("Transitioned to EXECUTING.");
                            startCalculatorExecution(reference, calculationJob);
                            return ACKNOWLEDGE;
                        });
            }
            log.info("Start message REJECTED");
            return CompletableFuture.completedFuture(REJECT);
        }, executor).thenComposeAsync(Function.identity(), executor)
                .exceptionally(exception -> {
                    // An illegal job state is acknowledged because the job cannot run from this
                    // message; any other failure, including one thrown while starting the
                    // calculation, rejects the message.
                    if (asCalculationJobIllegalStateException(exception).isPresent()) {
                        // Illegal job state -> Ack
                        log.error("Failed to transition to EXECUTING - caused by illegal state", exception);
                        return ACKNOWLEDGE;
                    }
                    log.error("Failed to transition to EXECUTING. - Unexpected exception.", exception);
                    return REJECT;
                }).whenComplete((acknowledgement, exception) -> {
                    // Just because we might have failed this entry, there are probably more elements in the queue,
                    // let's check if we are still going.
                    flowControlCheck(Optional.empty());
                });

    }

    /**
     * Only sets the abort flag on the active execution's status, so the calculator has to observe
     * it; an unknown reference and any exception are still acknowledged, so abort messages are
     * never rejected.
     */
    private CompletableFuture<Boolean> abort(
            final CalculationJobExecutionReference reference) {
        return CompletableFutures.supplyAsync(() -> {
            setLoggingAndAuditContext(reference);
            Optional.ofNullable(activeCalculationJobExecutionReferences.get(reference))
                    .ifPresent(activeReference -> {
                        log.info("Aborting {} - {}", reference, activeReference.status);
                        activeReference.status.abort();
                    });
            return ACKNOWLEDGE;
        }, executor).exceptionally(exception -> {
            log.info("Unexpected exception while aborting.", exception);
            return ACKNOWLEDGE;
        });
    }

    /**
     * Called only after the job was moved to executing; it seeds the status with the previous
     * execution's saved state so a calculator can carry data between runs, then registers the
     * execution before heartbeats start.
     */
    private void startCalculatorExecution(
            final CalculationJobExecutionReference reference,
            final CalculationJob calculationJob) {
        final Calculator calculator = calculatorFactory.getInstance(type,
                configuration.getConfiguration());
        // The window is derived from the job's last processed time, the configured drift time and
        // the clock.
        final TimeWindow timeWindow = TimeWindow.create(calculationJob.getLastProcessedTime(),
                configuration.getDriftTime(), clock);
        final CalculationJobExecutionStatus status =
                new CalculationJobExecutionStatus(timeWindow);
        // We provide a way for a calculator to persist arbitrary data between invocations
        calculationJob.getLastExecution().ifPresent(lastExecution -> status
                .withAttributes(lastExecution.getExecutionState()));
        // calculate returns a future, so the async supply is flattened with thenComposeAsync to
        // yield the calculator's own result.
        final ActiveCalculationJobExecution activeCalculationJobExecution
                =
                new ActiveCalculationJobExecution(reference, status,
                        CompletableFutures.supplyAsync(() -> calculator
                                        .calculate(reference,
                                                status), executor)
                                .thenComposeAsync(Function.identity(), executor));
        // Register our Active Calculation
        activeCalculationJobExecutionReferences.put(
                reference,
                activeCalculationJobExecution);

        // Heartbeats are spaced by the configured heartbeat frequency, one tenth of the TTL they
        // send.
        scheduleHeartbeats(activeCalculationJobExecution, new DelayedExecutor(
                configuration.getHeartbeatFrequency().toMillis(),
                TimeUnit.MILLISECONDS, executor));

        log.debug("Execution and Heartbeat is successfully started.");

        // A failed calculation is turned into an ABORTED or FAILURE result, so the completion
        // transition runs for success and failure alike, and flow control is rechecked afterwards
        // even if that transition or post processing fails.
        activeCalculationJobExecution.executionFuture
                .exceptionally(exception -> asCalculationJobExecutionResult(reference, calculationJob, status, exception))
                    .thenComposeAsync(result -> onExecutionCompletion(activeCalculationJobExecution, result), executor)
                    .whenCompleteAsync((none, exception) -> {
                        // Just because we might have completed an execution, there are probably more elements in the queue,
                        // let's check if we are still going.
                        flowControlCheck(Optional.empty());
                    }, executor);
    }

    /**
     * A present DelayedExecutor means the periodic loop from init; calls after a start or a
     * completion pass empty so they check once without spawning extra loops. RuntimeExceptions are
     * caught so a failed check still reschedules.
     */
    private void flowControlCheck(Optional<DelayedExecutor> optional) {
        // Check if we can accept more executions and
        // lock/unlock the valve mutex accordingly.
        try {
            // Check if the service is being destroyed.
            if (destroyed) {
                // Will block executions
                this.valve.close();
                // Returning here skips the reschedule, which ends the periodic loop after destroy.
                return;
            }

            // Valve Check
            if (canAcceptExecutions()) {
                this.valve.open();
            }
            else {
                this.valve.close();
            }
        } catch (RuntimeException e) {
            // Catch all to ensure that the periodic checks are not all stopped.
            log.error("Flow control check has failed.", e);
        }

        // Schedule the next execution, if needed.
        optional.ifPresent(delayedExecutor -> CompletableFutures.runAsync(() -> flowControlCheck(optional), delayedExecutor));
    }

    /**
     * Removes the entry before the completed transition so capacity frees even if that transition
     * fails; a failed transition is logged and mapped to null, which skips post processing and
     * completes with null.
     */
    private CompletionStage<CalculationJob> onExecutionCompletion(final ActiveCalculationJobExecution activeCalculationJobExecution,
                                                                  final CalculationJobExecutionResult result) {
        final CalculationJobExecutionReference reference = activeCalculationJobExecution
                .reference;

        // Execution is done, removing our reference.
        activeCalculationJobExecutionReferences.remove(reference);

        log.debug("Execution completed - transitioning to COMPLETED - {}", result.getOutcome());
        return
            calculationJobService.transitionToCompleted(reference,
                activeCalculationJobExecution.status, result)
                        .exceptionally(exception -> {
                            log.error("Failed to transition to COMPLETED.", exception);
                            return null;
                        }).thenComposeAsync(updatedCalculationJob -> {
                            if (updatedCalculationJob == null) {
                                return CompletableFuture.completedFuture(null);
                            }
                            // Post processing
                            return postProcess(reference, updatedCalculationJob)
                                    .thenApply(none -> updatedCalculationJob);
                        }, executor);
    }

    /**
     * Returns a completed future when the reference has no post-processing function; otherwise the
     * function runs on the executor, and a failure is logged while the returned future still
     * completes exceptionally.
     */
    private CompletableFuture<Void> postProcess(final CalculationJobExecutionReference reference,
                                                final CalculationJob updatedCalculationJob) {

        if (reference.getPostProcessingFunction() == null){
            if (log.isDebugEnabled()){
                log.debug("No post processing function configured for calculationJobExecutionReference: [{}]", reference);
            }
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return CompletableFuture.runAsync(
                () -> reference.getPostProcessingFunction().apply(updatedCalculationJob) , executor)
            .whenCompleteAsync((none, exception) -> {
                        if (exception != null) {
                            log.error("Exception during post processing for calculationJobExecutionReference: [{}]", reference, exception);
                        } else {
                            if (log.isDebugEnabled()){
                                log.debug("Post processing completed for calculationJobExecutionReference: [{}]", reference);
                            }
                        }
                    });
    }

    /**
     * Outcome is ABORTED when the abort flag was set and FAILURE otherwise, with a suspension
     * until now plus a delay from the job's failure count; a job with one prior failure is
     * suspended for 4 minutes.
     */
    private CalculationJobExecutionResult asCalculationJobExecutionResult(
            final CalculationJobExecutionReference reference,
            final CalculationJob calculationJob,
            final CalculationJobExecutionStatus status,
            final Throwable exception) {
        log.error("Execution failed - (isAborted:{})", status.isAborted(), exception);
        // if the execution is aborted we use the abort policy
        // Throttle the next execution based on the failure count.
        final CalculationJobSuspension suspension =
                new CalculationJobSuspension("Unexpected error [Ref:" + reference
                        .getExecutionId()
                        + "]",
                        LocalDateTime.now(clock)
                        .plus(getThrottleDelay(calculationJob.getFailureCount())));

        return
            new CalculationJobExecutionResult(status.isAborted() ? CalculationJobExecutionOutcome.ABORTED
                    : CalculationJobExecutionOutcome.FAILURE)
                        .withSuspension(suspension);
    }

    /**
     * Doubles from 2 minutes for 0 failures to 8 minutes for 2; three or more failures, and any
     * negative count, give 15 minutes.
     */
    private Duration getThrottleDelay(final int failureCount) {
        switch (failureCount) {
        case 0:
            return Duration.ofMinutes(2);
        case 1:
            return Duration.ofMinutes(4);
        case 2:
            return Duration.ofMinutes(8);
        default:
            return Duration.ofMinutes(15);
        }
    }

    // Heartbeat
    private void scheduleHeartbeats(ActiveCalculationJobExecution activeCalculationJobExecution,
            DelayedExecutor delayedExecutor) {

        // Each run waits one heartbeat interval, returns once the calculation future is done, and
        // otherwise sends a heartbeat with the safe TTL and current status, scheduling the next
        // one only after that send completes, so each execution keeps a single heartbeat chain.
        log.trace("Scheduling heartbeat [Delay:{}]", configuration.getHeartbeatFrequency());
        CompletableFutures.runAsync(() -> {
            if (activeCalculationJobExecution.executionFuture.isDone()) {
                if (log.isTraceEnabled()){
                    log.trace("Execution is done. Stopping heartbeats [Cancelled: {} ,Done: {}]",
                            activeCalculationJobExecution.executionFuture.isCancelled(),
                            activeCalculationJobExecution.executionFuture.isDone());
                }
                return;
            }
            log.trace("Sending Heartbeat completed, scheduling next heartbeat.");
            calculationJobService
                .sendExecutionHeartbeat(activeCalculationJobExecution.reference,
                            getSafeHeartbeatTtl(), activeCalculationJobExecution.status)
                        .whenComplete((updatedCalculationJob, exception) -> {
                            if (exception != null) {
                                log.warn("Heartbeat update failed.", exception);
                                // A heartbeat refused for illegal job state sets the abort flag;
                                // rescheduling still happens and stops when the calculator's
                                // future finishes.
                                asCalculationJobIllegalStateException(exception).ifPresent(none -> {
                                    log.warn("Heartbeat failed because of illegal job state, "
                                            + "trying to abort calculation .");
                                    activeCalculationJobExecution.status.abort();
                                });
                            }
                            scheduleHeartbeats(activeCalculationJobExecution, delayedExecutor);
                        });
        }, delayedExecutor );
    }

    /**
     * Heartbeat frequency times FAULT_TOLERANCE_FACTOR; a 5-second frequency gives 50 seconds.
     */
    private Duration getSafeHeartbeatTtl() {
        return configuration.getHeartbeatFrequency().multipliedBy(FAULT_TOLERANCE_FACTOR);
    }

    /**
     * Both contexts are per-thread, so start and abort call this inside their async suppliers on
     * the executor thread; the request id joins the job key id and execution id with a colon.
     */
    private void setLoggingAndAuditContext(final CalculationJobExecutionReference reference) {
        final String userName = CalculatorUtils.getCalculatorUserName(type);

        RequestContextThreadLocal
                .set(new RequestContext(reference.getKey().getTenantId(), instance.getName(),
                        reference.getKey().getId() + ":" + reference.getExecutionId(), userName));

        AuditContext.set(new AuditContext()
                .withClientId(instance.getName())
                .withUserName(userName)
                .withTenantId(reference.getKey().getTenantId()));
    }

    /**
     * Empty when the cleansed exception is null or of another type, so callers can branch with
     * isPresent or ifPresent.
     */
    private Optional<CalculationJobIllegalStateException> asCalculationJobIllegalStateException(
            Throwable exception) {
        return Optional.ofNullable(ExceptionUtils.cleanse(exception))
                .filter(CalculationJobIllegalStateException.class::isInstance)
                .map(CalculationJobIllegalStateException.class::cast);
    }

}
