/*
 * Drives periodic job production for one calculator type on one instance. init starts a
 * self-rescheduling loop. Every producer-frequency period it checks enablement and takes a
 * distributed lock. While holding the lock, it aborts expired jobs, then fills the free in-queue
 * capacity with high-priority, retry and low-priority jobs in that order. Each batch passes
 * through the vetters in list order, and its jobs are started one at a time. One atomic state
 * governs the loop: the three active states keep it running, and DESTROYED stops it and releases
 * the lock at the end of a round.
 */
package com.vmware.vidm.calculators.runtime;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vmware.vidm.calculators.CalculationJob;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobState;
import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.CalculatorInstance;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class CalculationJobProducer implements CalculatorComponent {
	
	private static final Logger log = LoggerFactory.getLogger(CalculationJobProducer.class);
	
	/**
	 * Added to the in-queue message expiration when a job moves to IN_QUEUE, so the job's state
	 * outlives its message by five seconds.
	 */
	static final Duration IN_QUEUE_EXPIRATION_BUFFER = Duration.ofSeconds(5);
	
	/**
	 * The states in which the production loop keeps scheduling rounds and produce does its work.
	 */
	static final Set<State> ACTIVE_STATES = Sets.immutableEnumSet(
			State.ACTIVE,
			State.ACTIVE_DISABLED,
			State.ACTIVE_AWAITING_LOCK);
	
	
	
	private final Clock clock;
	private final CalculatorType type;
	private final CalculatorInstance instance;
	private final CalculatorMessagingService calculatorMessagingService;
	private final DistributedLockKeeper lockKeeper;
	private final CalculationJobService calculationJobService;
	private final CalculatorConfiguration configuration;
	private final ContextPassingExecutor executor;
	private final List<Vetter> vetters;
	/**
	 * Shared by the loop threads and the callers of init and destroy; every transition goes
	 * through changeStateIfMatch.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.NOT_INITIALIZED);
	private final CalculationExecutorService calculationExecutorService;


	
	public CalculationJobProducer(final CalculatorType type,
			final CalculatorInstance instance, final Clock clock,
			final CalculatorMessagingService calculatorMessagingService,
			final DistributedLockKeeper lockKeeper,
			final CalculationJobService calculationJobService, 
			final CalculatorConfiguration configuration,
			final ContextPassingExecutor executor,
			final List<Vetter> vetters,
			CalculationExecutorService calculationExecutorService) {
		super();
		this.type = type;
		this.instance = instance;
		this.clock = clock;
		this.calculatorMessagingService = calculatorMessagingService;
		this.calculationJobService = calculationJobService;
		this.configuration = configuration;
		this.executor = executor;
		this.vetters = vetters;
		this.lockKeeper = lockKeeper;
		this.calculationExecutorService = calculationExecutorService;		
	}

	public enum State {
		
		NOT_INITIALIZED,
		
		ACTIVE,
		
		ACTIVE_DISABLED,
		
		ACTIVE_AWAITING_LOCK,
		
		DESTROYED
		
	}

	public CompletableFuture<Void> start(
			final CalculationJobExecutionReference reference) {
		
		log.debug("Starting - {}", reference);
		
		// The message is sent only after the IN_QUEUE transition completes; a failed transition
		// fails the returned future and no message is sent.
		return	this.calculationJobService
					.transitionToInQueue(reference, 
							this.configuration.getInQueueMessageExpiration().plus(IN_QUEUE_EXPIRATION_BUFFER))
						.thenCompose(calculationJob -> this.calculatorMessagingService.
								start(reference, this.configuration.getInQueueMessageExpiration()));
	}

	public CompletableFuture<Void> startUserCalculation(CalculationJobKey calculationJobKey, Long resourceInternalId) {
		// Delegates straight to the execution service, without taking the lock or checking queue
		// capacity.
		return calculationExecutorService.calculateOneUser(calculationJobKey, resourceInternalId);
	}

	public CompletableFuture<Void> abort(
			final CalculationJobExecutionReference reference) {
		
		log.warn("Aborting - {}", reference);		
				
		return	calculatorMessagingService
					.abort(reference, this.configuration.getInQueueMessageExpiration());
	}


	@Override
	public CalculatorType getType() {
		return type;
	}

	public CalculationJobProducer init() {
		// Only a call made in NOT_INITIALIZED starts the loop, so repeated init calls never start
		// a second loop.
		if (changeStateIfMatch(State.NOT_INITIALIZED::equals, State.ACTIVE)) {
			log.info("Calculator producer initialized - {}", instance);
			keepProducing();
		}		
		return this;
	}
	
	public void destroy() {
		// Destroying before init leaves the state at NOT_INITIALIZED. The lock is not released
		// here but at the end of the next produce round.
		if (changeStateIfMatch(ACTIVE_STATES::contains, State.DESTROYED)) {
			log.info("Calculator producer destroying - {}", instance);
		}
	}

	public State getState() {
		return state.get();
	}
	
	private void keepProducing() {
		// A new DelayedExecutor is created for each round, and the next round is scheduled in
		// thenAccept once this round's future completes.
		if (ACTIVE_STATES.contains(getState())) {		
			CompletableFutures
				.supplyAsync(() -> produce(createUniqueId()), new DelayedExecutor(
						this.configuration.getProducerFrequency().toMillis(),
						TimeUnit.MILLISECONDS,
						this.executor))
				.thenComposeAsync(Function.identity(), this.executor)
				.thenAccept(ignored -> keepProducing());
		}
	}

	@VisibleForTesting
	CompletableFuture<Void> produce(String productionId) {
		return CompletableFutures
					.supplyAsync(() -> {
	
						// The state is checked again because destroy may have run during the
						// delay.
						if (ACTIVE_STATES.contains(this.getState())) {
						
							// Tags this thread's request context with the instance name, the
							// production id and the calculator user for the logs of this round.
							RequestContextThreadLocal.set(new RequestContext()
								.withClientAddress(instance.getName())
								.withRequestId(productionId)
								.withUserId(CalculatorUtils.getCalculatorUserName(type)));
		
							log.debug("Producer invoked ...");
	
							// When disabled, the producer switches to ACTIVE_DISABLED and gives up
							// the lock, but the loop keeps polling until it is enabled again.
							if (!this.instance.isEnabled() || !this.configuration.isEnabled()) {
								changeStateIfMatch(ACTIVE_STATES::contains, State.ACTIVE_DISABLED);
								return this.releaseLock();
							}								
							
							// An empty Optional moves the state to ACTIVE_AWAITING_LOCK;
							// onLockAcquisition itself yields an empty Optional when its work
							// fails.
							return lockKeeper
										// try locking
										.executeInSync(() -> this.onLockAcquisition(productionId))
										// capture lockStatus
										.thenAccept(optional -> {
											if (!optional.isPresent()) {
												changeStateIfMatch(ACTIVE_STATES::contains, State.ACTIVE_AWAITING_LOCK);
											}
										});
						} else {
							return CompletableFutures.COMPLETED_VOID_FUTURE;
						}
					}, this.executor)
					.thenComposeAsync(Function.identity(), this.executor)
					.exceptionally(exception -> {
						log.error("Calculator producer execution error.", exception);
						return null;
					})
					// release lock if destroyed
					.thenComposeAsync(ignored -> {
						// A producer destroyed during the round gives up its lock here, after the
						// round's work has finished.
						if (State.DESTROYED.equals(this.getState())) {
							return this.releaseLock();
						} else {
							return CompletableFutures.COMPLETED_VOID_FUTURE;
						}
					}, this.executor);
	}
		
	private CompletableFuture<Optional<Integer>> onLockAcquisition(String productionId) {
		return CompletableFutures
					.supplyAsync(() -> {
						
						// Holding the lock returns a disabled or waiting producer to ACTIVE, but
						// never overwrites DESTROYED.
						this.changeStateIfMatch(state -> {
							return State.ACTIVE_DISABLED == state
								|| State.ACTIVE_AWAITING_LOCK == state;
						}, State.ACTIVE);
						
						// get current expired
						return this.calculationJobService
									.getExpiredJobs()
									// abort if any
									.thenComposeAsync(
											expiredJobs -> this.abortAll(new LinkedList<>(expiredJobs)), this.executor)
									// then start if allowed
									.thenComposeAsync(ignored -> this.calculationJobService
												.getInQueueCount()
												.thenApply(actualItemsInQueue -> {														
														
														int desiredItemsInQueue = this.configuration.getInQueueJobsLimit();
		
														log.debug(
																"Getting qualified jobs [DesiredItemsInQueue: {}, ActualItemsInQueue: {}]",
																desiredItemsInQueue, actualItemsInQueue);
		
														// Free capacity is the configured limit minus the
														// jobs already queued. For example, a limit of 10
														// with 7 queued gives 3. A negative result is
														// treated by loadAndStart as no capacity.
														return desiredItemsInQueue - actualItemsInQueue;
													})
												.thenComposeAsync(limit -> { 												
													
														// High priority gets the whole capacity, the retry
														// batch gets what remains capped by
														// getLimitForMediumPriority, and low priority gets
														// the rest. For example, with a limit of 10, an
														// empty queue and 4 high-priority jobs, the cap is 5
														// of the remaining 6; if 5 retries start, low
														// priority gets 1. Counts are of vetted jobs, not of
														// fetched ones.
														return this
																.loadAndStart(
																		productionId + "-HP",
																		this.calculationJobService::getHighPriorityQualifiedJobs,
																		limit)
																.thenComposeAsync(countOfHPJobs ->
																	this.loadAndStart(
																			productionId + "-MP",
																			this.calculationJobService::getSuccessWithErrorForRetry,
																			getLimitForMediumPriority(limit - countOfHPJobs))
																	.thenComposeAsync(countOfMPJobs ->
																		this.loadAndStart(
																			productionId + "-LP",
																			this.calculationJobService::getLowPriorityQualifiedJobs,
																			limit - countOfHPJobs - countOfMPJobs),
																		this.executor),
																	this.executor);
													}, 
												this.executor),
											this.executor);
					}, this.executor)
					.thenComposeAsync(Function.identity(), this.executor)
					.thenApply(Optional::of)
					.exceptionally(exception -> {
						log.error("Calculator producer execution failed.",exception);
						return Optional.empty();
					});
	}

	@VisibleForTesting
	protected Integer getLimitForMediumPriority(int capacityLeft) {
		// The cap is half the configured limit. When capping, it returns at least 1, so a limit of
		// 1 still allows one retry job. Capacity at or below the cap, including zero or below, is
		// returned unchanged.
		int limitForMediumPriority = configuration.getInQueueJobsLimit() / 2;
		if (capacityLeft > limitForMediumPriority) {
			log.trace("Limiting capacity for MP jobs to : {}", limitForMediumPriority);
			return limitForMediumPriority > 0 ? limitForMediumPriority : 1;
		} else {
			// rest of the capacity
			return capacityLeft;
		}
	}

	private CompletableFuture<Void> releaseLock() {
		return this.lockKeeper
		.release()
		.thenAccept(released -> log.info("Calculator producer lock released - {}", getState()));
	}

	private CompletableFuture<Integer> loadAndStart(
			final String executionIdPrefix, 
			final IntFunction<CompletableFuture<List<CalculationJob>>> supplier,
			final Integer limit) {

		// A non-positive limit skips the supplier call entirely and reports zero started jobs.
		if (limit <= 0) {
			log.debug("No capacity, skipping execution for {}", executionIdPrefix);
			return CompletableFuture.completedFuture(0);
		}
		return
			supplier
				.apply(limit)
				.thenApply(jobs -> {
					log.trace(
							" Found qualified jobs [Production: {} , Limit: {}, Count : {}]",
							executionIdPrefix, limit, jobs.size());
					return jobs;
				})
				.thenComposeAsync(
						jobs -> this.vet(jobs, new LinkedList<>(this.vetters)), this.executor)
				.thenApply(
						jobs -> this
								.startAll(executionIdPrefix, new LinkedList<>(jobs))
								.thenApply(ignored -> jobs.size()))
				.thenComposeAsync(Function.identity(), this.executor);
	}

	/**
	 * Starts jobs one after another by polling the queue; each start waits for the previous one,
	 * and a failed start fails the rest. Each job gets its own id of the form prefix-XXXX.
	 */
	private CompletableFuture<Void> startAll(final String executionIdPrefix, final Queue<CalculationJob> queue) {
		return	Optional.ofNullable(queue.poll())
					.map(endedJob -> 
						new CalculationJobExecutionReference(
								endedJob.getKey(), createExecutionId(executionIdPrefix)))
					.map(reference -> this.start(reference)
								.thenComposeAsync(ignored -> this.startAll(executionIdPrefix, queue), this.executor))
					.orElse(CompletableFutures.COMPLETED_VOID_FUTURE);
	}

	/**
	 * Handles expired jobs one at a time. It sends the abort message first, then may force the
	 * EXPIRED transition, then recurses on the rest of the queue.
	 */
	private CompletableFuture<Void> abortAll(final Queue<ExpiredCalculationJob> queue) {
		return	Optional.ofNullable(queue.poll())
					.map(expiredJob -> {
						CalculationJobExecutionReference reference = new CalculationJobExecutionReference(expiredJob.getKey(), expiredJob.getExecutionId());
						return this.abort(reference)
									.thenComposeAsync(ignored -> {
										LocalDateTime now = LocalDateTime.now(clock);										
										// Forcing applies to any job still IN_QUEUE, or to a job
										// whose expiration plus the configured delay has passed.
										// For example, with expiry 10:00, a 5-minute delay and now
										// 10:06, the job is forced.
										boolean isForcedTransitionRequired = 
												CalculationJobState.IN_QUEUE.equals(expiredJob.getState()) ||
												expiredJob.getStateExpirationTime().plus(configuration.getExpiredStateTransitionDelay()).isBefore(now);
										// force to expired if possible - if up for long-time 
										if (isForcedTransitionRequired) {
											return this.calculationJobService
														.transitionToExpired(reference)
														.thenAccept(updatedJob -> 
															log.warn(
																	"Forced transitioned to EXPIRED state  - {} - [State, {}, Expiration:{}, Now: {}]",
																	reference,
																	expiredJob.getState(),
																	expiredJob.getStateExpirationTime(),
																	now));
										}
										return CompletableFutures.COMPLETED_VOID_FUTURE;
									}, this.executor)
									.thenComposeAsync(ignored -> this.abortAll(queue), this.executor);
					})
					.orElse(CompletableFutures.COMPLETED_VOID_FUTURE);
	}

	private CompletableFuture<Collection<CalculationJob>> vet(
			final Collection<CalculationJob> jobs,
			final Queue<Vetter> queue) {
		
		// Vetters are applied in queue order, each to the previous vetter's output; an empty queue
		// returns the jobs unchanged.
		return Optional.ofNullable(queue.poll())
					.map(vetter -> this
								.applyVetter(jobs, vetter)
								.thenComposeAsync(vettedJobs -> this.vet(vettedJobs, queue), this.executor))
					.orElseGet(() -> CompletableFuture.completedFuture(jobs));
	}

	private CompletableFuture<Collection<CalculationJob>> applyVetter(
			final Collection<CalculationJob> jobs,
			Vetter vetter) {
		// A disabled vetter passes the jobs through unchanged. An enabled one runs on the
		// executor, and the future it returns is flattened.
		if (vetter.isEnabled()) {
			return CompletableFutures
						.supplyAsync(() -> vetter.vet(jobs), this.executor)
						.thenComposeAsync(vettedJobs -> {
							log.trace("Vetter[Enabled ] : {} - {}", vetter, vettedJobs);
							return vettedJobs;
						}, this.executor);
		} else {
			log.trace("Vetter[Disabled] : {}", vetter);
			return CompletableFuture.completedFuture(jobs);
		}
	}
	
	private boolean changeStateIfMatch(Predicate<State> matcher, final State newState) {
		// getAndUpdate may rerun the lambda under contention, so the returned previous value is
		// tested again to learn whether a replacement happened. The method returns false when the
		// state already equals newState.
		final State previousState = this.state.getAndUpdate(existingState -> matcher.test(existingState) ? newState : existingState);
		// only a matching previous state is actually replaced
		boolean isStateChanged = matcher.test(previousState) && !previousState.equals(newState);
		if (isStateChanged) {
			log.info("Calculator producer state changed [{} -> {}]", previousState, newState);
		}		
		return isStateChanged;
	}
	
	private String createExecutionId(final String executionIdPrefix) {
		return new StringBuilder(executionIdPrefix).append('-').append(createUniqueId()).toString();
	}

	static String createUniqueId() {
		// Four random letters or digits, upper-cased; used as the production id and as the suffix
		// of each execution id.
		return RandomStringUtils.randomAlphanumeric(4).toUpperCase();
	}

}
