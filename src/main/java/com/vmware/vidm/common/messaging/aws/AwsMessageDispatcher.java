/*
 * Receives messages from one SQS queue, wraps each as an envelope and hands it to a single
 * listener, then acknowledges or rejects it. When a buffer is configured, poller tasks long-poll
 * SQS on their own executor and push envelopes into a bounded queue that dispatch tasks drain.
 * Without a buffer, each dispatch task receives a single message itself. A valve, when given,
 * gates every receive and forces no buffer and one dispatch task. The lifecycle runs INITIALIZED
 * to STARTED through start(), then SHUTDOWN_REQUESTED and SHUTDOWN through shutdown(), and every
 * loop checks the shared state to decide whether to continue.
 */
package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.ContextHolder;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.ContextPassingThreadPoolExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextForward;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.Valve;
import com.vmware.vidm.common.messaging.health.MessagingState;
import com.vmware.vidm.common.tracing.IdmXRay;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AwsMessageDispatcher {

    static final Logger log = LoggerFactory.getLogger(AwsMessageDispatcher.class);
    /**
     * Poll id passed to receive when a dispatch task reads SQS directly without a buffer; it only
     * shows up in log lines and in onReceiveException.
     */
    static final int NO_POLL_ID = -1;
    /**
     * Each offer attempt waits this long for room in the buffer, while take waits this value plus
     * 100, so 200 ms, before returning empty.
     */
    static final long BUFFER_WAIT_MILLIS = Duration.ofMillis(100L).toMillis();
    static final long VALVE_WAIT_MILLIS = Duration.ofMillis(100L).toMillis();
    static final int DEFAULT_PARALLELISM = 1;
    static final int DEFAULT_AUTO_INVISIBILITY_EXTENSION_DELAY = 60;
    /**
     * With the defaults, the visibility timeout requested is 60 * 5 = 300 seconds, refreshed every
     * 60 seconds while extension runs.
     */
    static final int DEFAULT_AUTO_INVISIBILITY_EXTENSION_RETRY = 5;
    private static final String[] SQS_ATTRIBUTE_NAMES = { "SenderId", "SentTimestamp" };
    /**
     * 20 seconds is the longest long-poll wait SQS accepts, so an empty queue costs one request
     * per poller every 20 seconds.
     */
    private static final int SQS_WAIT_TIME_SECONDS = 20; // long polling
    private final String id; /* Dispatch ID - poller and dispatchers inherit the id */
    final AwsQueue queue;
    private final AmazonSQSAsync sqsClient;
    private final MessageListener listener;
    private final Optional<Valve> optionalValve;
    /**
     * Shared by pollers, dispatch tasks and visibility extensions; transitions out of INITIALIZED
     * and STARTED use compareAndSet, so only one caller wins start or shutdown.
     */
    private final AtomicReference<State> state;
    private final AtomicLong messageCount = new AtomicLong(0);
    /**
     * Reset to zero whenever onMessage returns without throwing and incremented only when it
     * throws synchronously, so a returned future that fails later does not count here.
     */
    private final AtomicLong errorsInARow = new AtomicLong(0);
    final boolean autoMessageInvisibilityExtensionEnabled;
    final int visibilityTimeoutSeconds;
    final int readLimit;
    final int dispatchParallelism;
    /**
     * Number of doDispatch loops currently owning a slot; dispatch() never lets it exceed
     * dispatchParallelism.
     */
    private final AtomicInteger dispatchTasksInProgress;

    /* Dispatch optionalBuffer */
    private final Optional<BlockingQueue<AwsMessageEnvelope>> optionalBuffer;
    /**
     * Number of concurrent poller loops; forced to 0 when there is no buffer because dispatch
     * tasks then receive directly.
     */
    final int pollingFactor;
    private final Optional<ContextPassingThreadPoolExecutor> optionalPollingExecutor;
    final ContextPassingThreadPoolExecutor dispatchingExecutor;
    private final ContextPassingThreadPoolExecutor envelopeExecutor;
    private final ContextPassingExecutor delayedEnvelopeExecutor;
    /**
     * Counts poller loops that have started and not yet stopped; the last one to stop completes
     * optionalPollingShutdownFuture.
     */
    private final AtomicInteger activePolls;
    private final Optional<CompletableFuture<Void>> optionalPollingShutdownFuture;
    /**
     * Completed by the first dispatch loop that sees SHUTDOWN_REQUESTED after finishing its
     * message.
     */
    private final CompletableFuture<Void> dispatchShutdownFuture;

    private final IdmXRayMessagingInstrumentor idmXRayMessagingInstrumentor;

    private final IdmXRay idmXRay = IdmXRay.getInstance();

    /**
     * Captured once per dispatcher and used to snapshot and restore thread context around each
     * listener call.
     */
    private final Set<ContextHolder<?>> contextHolders = ContextHolder.getContextHolders();


    /**
     * Derives the effective configuration from the arguments. A valve disables the buffer and pins
     * parallelism to 1. Otherwise bufferSize 0 means no buffer. With a buffer, the SQS read limit
     * and polling factor are kept and a polling executor is created. Without one, each receive
     * reads one message and no pollers run.
     */
    AwsMessageDispatcher(final AwsQueue queue,
                         final AmazonSQSAsync sqs,
                         final MessageListener listener,
                         Valve valve,
                         int sqsReadLimit,
                         int bufferSize,
                         final int pollingFactor,
                         final int dispatchParallelism,
                         final boolean autoMessageInvisibilityExtensionEnabled,
                         // The extension delay is in seconds
                         final int autoMessageInvisibilityExtensionDelay,
                         final int autoMessageInvisibilityExtensionRetry,
                         final IdmXRayMessagingInstrumentor idmXRayMessagingInstrumentor,
                         Function<String, ContextPassingThreadPoolExecutor> executorFactory) {
        // Short random id used to tag logs, executor thread names and every envelope created here.
        this.id = RandomStringUtils.randomAlphanumeric(4);
        this.state = new AtomicReference<>(State.INITIALIZED);
        this.sqsClient = sqs;
        this.queue = queue;
        this.listener = listener;

        this.activePolls = new AtomicInteger();
        this.dispatchTasksInProgress = new AtomicInteger();
        this.dispatchingExecutor = executorFactory.apply("AWS-Messaging-Dispatcher#" + this.id);
        this.dispatchShutdownFuture = new CompletableFuture<>();
        this.envelopeExecutor = executorFactory.apply("AWS-Message-Envelope#" + this.id);
        // Visibility extensions are submitted here so they run on the envelope executor after the
        // configured delay in seconds.
        this.delayedEnvelopeExecutor = new ContextPassingExecutor(new DelayedExecutor(autoMessageInvisibilityExtensionDelay, TimeUnit.SECONDS, envelopeExecutor));

        this.idmXRayMessagingInstrumentor = idmXRayMessagingInstrumentor;

        /* Checked on receive to see if removal should be postponed */
        this.autoMessageInvisibilityExtensionEnabled = autoMessageInvisibilityExtensionEnabled;
        // Total hidden time requested per receive or extension, for example a 60 second delay with
        // 5 retries gives 300 seconds, so a message stays invisible through several missed
        // extensions.
        this.visibilityTimeoutSeconds = autoMessageInvisibilityExtensionDelay * autoMessageInvisibilityExtensionRetry;

        // Null valve becomes empty, which makes receive skip the valve check entirely.
        this.optionalValve = Optional.ofNullable(valve);
        if (this.optionalValve.isPresent()) {
            this.optionalBuffer = Optional.empty();
            this.dispatchParallelism = 1;
            log.info("[{}] Valve is used, disabled buffer and  overridden dispatcher parallelism ({} -> {})",
                    this.id, dispatchParallelism, this.dispatchParallelism);
        } else {
            // An ArrayBlockingQueue rejects a negative capacity, so only 0 or a positive
            // bufferSize works here.
            this.optionalBuffer = bufferSize == 0 ? Optional.empty() : Optional.of(new ArrayBlockingQueue<>(bufferSize));
            this.dispatchParallelism = dispatchParallelism;
        }

        /* Buffer Configuration */
        if (this.optionalBuffer.isPresent()) {
            // Throws IllegalArgumentException at construction when buffering is on but no poller
            // would ever fill the buffer.
            Preconditions.checkArgument(pollingFactor > 0, "When buffering is enabled, Polling factor must at least be 1");
            this.readLimit = sqsReadLimit;
            this.pollingFactor = pollingFactor;
            this.optionalPollingExecutor = Optional.of(executorFactory.apply("AWS-Messaging-Poller#" + this.id));
            this.optionalPollingShutdownFuture = Optional.of(new CompletableFuture<>());
        } else {
            // Reading a single message matches doDispatch, which takes one envelope from each
            // direct receive.
            this.readLimit = 1;
            log.info("[{}] Buffer is disabled, overriding SQS read limit ({} -> {})", this.id, sqsReadLimit, this.readLimit);
            this.pollingFactor = 0;
            this.optionalPollingExecutor = Optional.empty();
            this.optionalPollingShutdownFuture = Optional.empty();
            log.info("[{}] Polling is disabled, overriding Polling factor ({} -> {})", this.id, pollingFactor, this.pollingFactor);
        }
    }

    /* Life Cycle */

    void start() {
        /* Initialized -> Started */
        if (state.compareAndSet(State.INITIALIZED, State.STARTED)) {
            /* Start pollers */
            this.optionalPollingExecutor.ifPresent(pollingExecutor -> {
                // Launches pollingFactor independent poller loops, for example ids 0, 1 and 2 for
                // a factor of 3, each re-arming itself through poll.
                IntStream.range(0, pollingFactor).forEach(pollId -> {
                    log.info("[Poll#{}] Polling Scheduling...", pollId);
                    CompletableFuture.runAsync(() -> {
                        log.info("[Poll#{}] Polling Started...", pollId);
                        // Incremented inside the task, so the count only covers pollers that
                        // actually began running.
                        activePolls.incrementAndGet();
                        poll(pollId);
                    }, pollingExecutor);
                });
            });
            /* Start dispatcher */
            CompletableFuture.runAsync(this::dispatch, dispatchingExecutor);
            // The dispatch bootstrap above only claims the first slot; doDispatch itself then
            // fills the remaining slots up to dispatchParallelism.
            log.info("Initialized {} - {}", this.id, queue);
        } else {
            // A second start, or a start after shutdown, throws instead of launching duplicate
            // loops.
            throw new IllegalStateException("State : " + getState());
        }
    }

    /**
     * Also invoked internally by onReceiveException and checkInterruption. Only the call that
     * moves STARTED to SHUTDOWN_REQUESTED does the work; any other call returns an already failed
     * future.
     */
    CompletableFuture<Collection<AwsMessageEnvelope>> shutdown() {
        if (state.compareAndSet(State.STARTED, State.SHUTDOWN_REQUESTED)) {
            log.info("Dispatcher shutdown requested [Id:{}] [Inflight:{}]", this.id,
                    this.optionalBuffer.map(Collection::size).orElse(0));

            // Without a buffer there are no pollers, so a completed future stands in for the
            // polling side and only the dispatch loop must stop.
            return CompletableFuture.allOf(optionalPollingShutdownFuture.orElse(CompletableFutures.COMPLETED_VOID_FUTURE), dispatchShutdownFuture)
                    /* Reject/Release in Flight Message */
                    .thenCompose(ignored -> CompletableFuture.allOf(getBufferAsStream().map(AwsMessageEnvelope::reject)
                            .map(future -> future.thenAccept(envelope -> log.info("[In-Flight] - {}", envelope)))
                            .toArray(CompletableFuture[]::new)))
                    /* Stop  Executors */
                    .thenApply(ignored -> {
                        // Runs after every buffered envelope's reject future completes, so the
                        // count reflects the final envelope states.
                        log.info("Shutdown Completed [Id: {}, Rejected Messages : {}]", this.id,
                                getBufferAsStream().map(AwsMessageEnvelope::getState)
                                        .filter(AwsMessageEnvelope.State.REJECTED::equals)
                                        .count());
                        /* Shutdown Executors */
                        state.set(State.SHUTDOWN);
                        // shutdownNow interrupts running tasks, including pending visibility
                        // extensions and stuck receives.
                        envelopeExecutor.shutdownNow();
                        optionalPollingExecutor.ifPresent(ExecutorService::shutdownNow);
                        dispatchingExecutor.shutdownNow();
                        // The buffer is not drained, so the returned list holds the same envelopes
                        // that were just rejected.
                        return getBufferAsStream().toList();
                    });
        } else {
            return CompletableFutures.failed(new IllegalStateException("State : " + getState()));
        }
    }

    /* Dispatch Buffer */

    boolean isBufferEnabled() {
        return optionalBuffer.isPresent();
    }

    private Stream<AwsMessageEnvelope> getBufferAsStream() {
        return this.optionalBuffer.map(Collection::stream).orElseGet(Stream::empty);
    }

    private int getBufferSize() {
        return this.optionalBuffer.map(Collection::size).orElse(0);
    }

    /* Polling  */

    private void poll(int pollId) {
        // One round per call: receive, offer each envelope to the buffer, then either stop or
        // schedule the next round.
        this.optionalPollingExecutor.ifPresent(pollingExecutor -> {
            /* Receive -> Offer to dispatching buffer -> Repeat */
            receive(pollId, pollingExecutor)
                    .exceptionally(exception -> {
                        /* Log and continue - cant reject if error is before conversion */
                        log.error("[Poll#{}] Failed to receive message : {}", pollId, exception);
                        // A failed receive becomes an empty batch so the loop keeps going; no
                        // envelope exists yet that could be rejected.
                        return Collections.emptyList();
                    })
                    .thenAcceptAsync(envelopes -> envelopes.forEach(this::offer), pollingExecutor)
                    .thenAcceptAsync(ignored -> {
                        // State is checked only between rounds, so a poller finishes its current
                        // receive, up to the 20 second long poll, before stopping.
                        if (State.SHUTDOWN_REQUESTED.equals(getState())) {
                            log.info("[Poll#{}] Polling stopped... [InFlight: {}]", pollId, getBufferSize());
                            this.activePolls.decrementAndGet();
                            // The last poller to stop signals shutdown, which lets shutdown
                            // proceed to rejecting the buffered envelopes.
                            if(this.activePolls.get() == 0) {
                                this.optionalPollingShutdownFuture.ifPresent(future -> future.complete(null));
                            }
                        } else {
                            // The next round is started from an async stage on the polling
                            // executor, so the stack does not grow with each iteration.
                            poll(pollId); /* Self invocation */
                        }
                    }, pollingExecutor);
        });
    }

    private CompletableFuture<List<AwsMessageEnvelope>> receive(int pollId, Executor receivingExecutor) {
        // Reads only while STARTED and, when a valve exists, only if it opens within 100 ms; with
        // no valve the check defaults to true.
        if (getState().equals(State.STARTED) && optionalValve.map(valve -> valve.awaitOpen(Duration.ofMillis(VALVE_WAIT_MILLIS))).orElse(true)) {
            log.debug("[Poll#{}] [Active:{}] [Queue:{}] Receiving ...", pollId, activePolls.get(), queue.getQueueArn());

            // The visibility timeout is 12 hours for fanout queues, delay times retry when
            // extension is on, and null otherwise, which leaves the field unset so the queue
            // default applies. Each message is converted into an envelope and may get an extension
            // scheduled.
            return new AwsCallbackHandler<ReceiveMessageRequest, ReceiveMessageResult>()
                    .withExecutor(receivingExecutor)
                    .execute(callback -> sqsClient.receiveMessageAsync(
                                    new ReceiveMessageRequest(this.queue.getQueueUrl())
                                            .withWaitTimeSeconds(SQS_WAIT_TIME_SECONDS)
                                            .withMaxNumberOfMessages(this.readLimit)
                                            .withAttributeNames(SQS_ATTRIBUTE_NAMES)
                                            .withVisibilityTimeout(getVisibilityTimeoutSeconds()), callback))
                    /* SQS Messages -> Envelopes -> Invisibility Extensions  */
                    .thenApply(result -> result.getMessages()
                            .stream()
                            .map(message -> new AwsMessageEnvelope(this.id, this.queue, this.sqsClient, message,
                                    this.envelopeExecutor, this::convert))
                            .map(this::scheduleVisibilityTimeoutUpdate)
                            .toList())
                    .exceptionally(exception -> this.onReceiveException(pollId, exception));
        } else {
            if (log.isTraceEnabled())
                log.trace("[Poll#{}] Receiving skipped ... Listener Flow Control {}", pollId, this.optionalValve.orElse(null));
            // A skipped read yields an empty batch at once; the caller's loop then checks the
            // state and tries again.
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
    }

    /* Dispatch SQS messages to listener  */

    private void dispatch() {
        // Claims a slot atomically only while under the cap and returns the old count. With
        // parallelism 2, counts 0 and 1 submit a task and count 2 does nothing.
        final int numberOfDispatchTasksInProgress = dispatchTasksInProgress.getAndUpdate(
                current -> current < dispatchParallelism ? current + 1 : current);
        if (numberOfDispatchTasksInProgress < dispatchParallelism) {
            log.trace("Submit a dispatch task. Including the new task, the total number is {}", numberOfDispatchTasksInProgress + 1);
            // The slot claimed above is released by the finished doDispatch chain before it calls
            // dispatch again.
            dispatchingExecutor.execute(() -> doDispatch());
        } else {
            log.trace("Reached the dispatchParallelism configured: {}. Do nothing.", numberOfDispatchTasksInProgress);
        }


    }

    /**
     * Gets at most one envelope, runs the listener, acknowledges, then frees its slot and calls
     * dispatch again. The returned future completes once the envelope is obtained, not when
     * processing ends.
     */
    private CompletableFuture<Void> doDispatch() {
        CompletableFuture<Optional<AwsMessageEnvelope>> messageFuture;
        if (isBufferEnabled()) {
            // take returns empty after a 200 ms timeout, so an idle loop still cycles and notices
            // shutdown.
            messageFuture = CompletableFuture.supplyAsync(this::take, dispatchingExecutor);
        } else {
            // Direct read with readLimit 1, so findAny yields the single message or empty.
            messageFuture = receive(NO_POLL_ID, dispatchingExecutor)
                    .thenApply(Collection::stream)
                    .thenApplyAsync(Stream::findAny, dispatchingExecutor);
        }

        CompletableFuture<Void> future = messageFuture
                .thenAccept(takenOptionalEnvelope -> {
                    // A present envelope goes through the listener and is re-wrapped. An empty
                    // result flows through as empty so the completion step below still runs and
                    // re-arms the loop.
                    takenOptionalEnvelope.map(envelope ->
                                    /* Listener Completes -> Acknowledge Message -> Complete  */
                                    dispatchOneMessage(envelope)
                                            .thenApplyAsync(ignored -> Optional.of(envelope), envelopeExecutor))
                            .orElseGet(() -> async(CompletableFuture.completedFuture(Optional.empty()), envelopeExecutor))
                            .exceptionally(exception -> onListenerException(takenOptionalEnvelope, exception))
                            .thenComposeAsync(
                                    optionalEnvelope -> optionalEnvelope.map(envelope -> acknowledge(envelope).thenApply(Optional::of))
                                            .orElseGet(() -> async(CompletableFuture.completedFuture(Optional.empty()), envelopeExecutor)),
                                    envelopeExecutor
                            )
                            .whenCompleteAsync((ignored, e) -> {
                                // Errors that escape the acknowledge stage are logged only and do
                                // not stop the loop.
                                if (e != null) {
                                    log.error("Exception occurred during dispatching a message.", ExceptionUtils.cleanse(e));
                                }
                                // On shutdown the slot is not released and dispatch is not called,
                                // so each loop ends here after completing the shared shutdown
                                // future.
                                if (State.SHUTDOWN_REQUESTED.equals(getState())) {
                                    log.info("Dispatching stopped [InFlight:{}]", this.getBufferSize());
                                    this.dispatchShutdownFuture.complete(null);
                                } else {
                                    // Frees this loop's slot before dispatch() so the next call
                                    // can claim it again.
                                    int numberOfDispatchTasksNow = dispatchTasksInProgress.decrementAndGet();
                                    log.trace("Number of dispatch tasks now: {}", numberOfDispatchTasksNow);
                                    dispatch();; /* Self invocation */
                                }
                            }, dispatchingExecutor);
                });

        // We need to submit the next task immediately to make use of multiple threads. Putting the whenComplete
        // above would make the next task only be submitted after the current onMessage invocation is completed
        dispatch();

        // Callers ignore this future; the chain above keeps itself alive through dispatch().
        return future;
    }

    /* Dispatch Message to Listener */

    private CompletableFuture<Void> dispatchOneMessage(AwsMessageEnvelope envelope) {
        // Snapshots the thread's current context, then installs the request and audit context
        // carried by the message and opens a tracing segment.
        return CompletableFuture.supplyAsync(() -> {
                    Map<ContextHolder<Object>, Object> currentContext = ContextHolder.getContext(contextHolders);
                    setCarriedOverContextFromMessage(envelope.getContent());
                    idmXRayMessagingInstrumentor.beginXRaySegmentIfRequired(envelope.getContent());
                    return currentContext;
                }, dispatchingExecutor)
                .thenComposeAsync(previousContext -> {
                    // Runs on the dispatching executor. The snapshot taken in the previous stage
                    // is passed in so it can be put back afterwards.
                    CompletableFuture<Void> completableFuture;
                    try {
                        log.trace("Dispatch a message [{}] to listener.", envelope);
                        completableFuture = listener.onMessage(envelope);
                        // Counts listener calls that returned without throwing, whether or not
                        // their returned future later succeeds.
                        messageCount.getAndIncrement();
                        errorsInARow.getAndSet(0L);
                    } catch (Exception exception) {
                        log.error("Listener exception : {}", exception.getMessage(), exception);
                        errorsInARow.getAndIncrement();
                        // A synchronous throw is turned into a failed future so
                        // onListenerException handles it the same way as an asynchronous failure.
                        completableFuture = CompletableFutures.failed(exception);
                    }
                    // Restored as soon as onMessage returns, not when its returned future
                    // completes, so later async work by the listener does not see this restore.
                    restorePreviousContext(previousContext);
                    return completableFuture;
                }, dispatchingExecutor)
                .whenComplete((result, exception) -> {
                    // Any failure, synchronous or asynchronous, is recorded on the tracing segment
                    // before the segment is ended.
                    Throwable cleansedException = exception != null ? ExceptionUtils.cleanse(exception) : null;
                    if (cleansedException != null) {
                        idmXRay.addException(cleansedException);
                    }
                    idmXRayMessagingInstrumentor.endXRaySegmentIfRequired();
                });
    }

    @VisibleForTesting
    void setCarriedOverContextFromMessage(com.vmware.vidm.common.messaging.Message message) {
        // A message whose content is null leaves the thread's context unchanged.
        if (message == null) {
            return;
        }

        // The incoming request context should be passed into workflows so that
        // the workflows can:
        // 1. Add elogs with real RequestContext values.
        // 2. Still be able to get the sourceIp from the RequestContext.
        Optional<String> requestContextForwardStrOpt = Optional.ofNullable(message.getAttributes().get("_R"));
        // Holds the decoded request context so the audit step below can fall back to its client
        // address.
        Optional<RequestContext> requestContextOpt = Optional.empty();
        if (requestContextForwardStrOpt.isPresent()) {
            try {
                RequestContextForward requestContextForward = JsonMapper.deserialize(requestContextForwardStrOpt.get(), RequestContextForward.class);
                RequestContext requestContext = new RequestContext().withForward(requestContextForward);
                requestContextOpt = Optional.of(requestContext);
                log.trace("Set request context from message {} ", requestContext);
                // Undecodable "_R" content is logged and skipped, leaving whatever request context
                // the thread already had.
                RequestContextThreadLocal.set(requestContext);
            } catch(Exception e) {
                log.warn("Cannot decode request context forward: {}", requestContextForwardStrOpt.get());
            }
        } else {
            log.debug("No request context forwarded in the message. Set one with requestId");
            // Without a forwarded context each message still gets a fresh request context carrying
            // a random UUID request id.
            RequestContextThreadLocal.set(new RequestContext().withRequestId(UUID.randomUUID().toString()));
        }

        // "_A" carries a JSON AuditContext that is installed separately from the request context.
        Optional<String> auditContextStrOpt = Optional.ofNullable(message.getAttributes().get("_A"));
        if (auditContextStrOpt.isPresent()) {
            try {
                com.vmware.vidm.audit.context.AuditContext auditContext = JsonMapper.deserialize(auditContextStrOpt.get(), com.vmware.vidm.audit.context.AuditContext.class);
                if (StringUtils.isBlank(auditContext.getSourceIp())) {
                    requestContextOpt.map(requestContext -> auditContext.withSourceIp(requestContext.getClientAddress()));
                }
                log.trace("Using forwarded AuditContext with ID: {}", auditContext.getId());
                // Undecodable "_A" content only logs a warning, and message processing continues.
                AuditContext.set(auditContext);
            } catch (Exception e) {
                log.warn("Cannot decode auth context: {}", auditContextStrOpt.get());
            }
        } else {
            log.trace("No audit context forwarded in the message");
        }
    }

    /**
     * Replaces the thread's context holders with the snapshot taken before the listener ran.
     */
    private void restorePreviousContext(Map<ContextHolder<Object>, Object> previousContext) {
        ContextHolder.setContext(previousContext);
    }

    /* Listener Callbacks */

    Optional<AwsMessageEnvelope> onListenerException(final Optional<AwsMessageEnvelope> optionalEnvelope,
                                                     final Throwable exception) {
        // Unwraps the failure and may shut down and rethrow on interruption. It returns empty so
        // the acknowledge stage skips this envelope.
        final Throwable cause = ExceptionUtils.cleanse(exception);
        checkInterruption(cause);
        log.error("Listener Exception - {}: {}", optionalEnvelope.orElse(null), cause);
        // Only an auto-acknowledged message is released here; otherwise the listener owns it.
        optionalEnvelope.filter(envelope -> listener.isAutoAcknowledge()).map(AwsMessageEnvelope::reject);
        return Optional.empty();
    }

    /**
     * Used by receive's exceptionally stage; always returns an empty batch so polling continues
     * unless a shutdown stops it.
     */
    List<AwsMessageEnvelope> onReceiveException(int id, final Throwable exception) {
        final Throwable cause = ExceptionUtils.cleanse(exception);
        checkInterruption(cause);
        if (cause instanceof QueueDoesNotExistException) {
            // If queue does not exist, must shutdown dispatcher. It's not recoverable.
            log.error("[Poll#{}] Queue does not exist, shutting down dispatcher: {}", id, cause.getMessage());
            // A missing queue triggers shutdown; if the dispatcher is no longer STARTED the failed
            // future returned here is ignored.
            this.shutdown();
        } else {
            log.error("[Poll#{}] Receive Exception : {}", id, exception);
        }
        return Collections.emptyList();
    }

    /* Exceptions */

    void checkInterruption(final Throwable cleansedThrowable) {
        // Interruption requests shutdown and then throws, which fails the current stage and ends
        // that loop iteration.
        if (cleansedThrowable instanceof OperationInterruptedException || cleansedThrowable instanceof InterruptedException) {
            this.shutdown();
            throw new OperationInterruptedException(cleansedThrowable);
        }
    }

    /* SQS Message to Api Message  */

    protected com.vmware.vidm.common.messaging.Message convert(Message message) {
        // Handed to each envelope as its converter, so the SQS body is parsed as JSON into the
        // messaging Message type.
        return JsonMapper.deserialize(message.getBody(), com.vmware.vidm.common.messaging.Message.class);
    }

    /* Buffer Offer / Read */

    private void offer(AwsMessageEnvelope envelope) {
        try {
            if (log.isTraceEnabled())
                log.trace("Offering  Buffer[Enabled:{}, Size:{}] - {}", isBufferEnabled(), getBufferSize(), envelope);
            boolean isOffered = false;
            // Retries in 100 ms steps while STARTED. Once the state changes, a full buffer ends
            // the loop after one failed attempt and the envelope is not stored.
            do {
                isOffered = this.optionalBuffer.orElseThrow(
                                () -> new IllegalStateException("Buffer is disabled, cant offer (coding bug)."))
                        .offer(envelope, BUFFER_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } while (State.STARTED.equals(getState()) && !isOffered);
            if (log.isTraceEnabled())
                log.trace("Offered  Buffer[Enabled:{}, Size:{}] - {}", isBufferEnabled(), getBufferSize(), envelope);
        } catch (InterruptedException e) {
            // Interruption of a poller thread becomes an unchecked exception that fails the poll
            // round.
            throw new OperationInterruptedException(e);
        }
    }

    private Optional<AwsMessageEnvelope> take() {
        try {
            log.trace("Taking Message ...  [BufferEnabled: {}]", isBufferEnabled());
            // The timed poll returns null on timeout, which becomes empty so doDispatch can
            // complete its loop without a message.
            Optional<AwsMessageEnvelope> taken = Optional.ofNullable(this.optionalBuffer.orElseThrow(
                            () -> new IllegalStateException("Buffer is disabled, cant poll. (coding bug)"))
                    .poll(BUFFER_WAIT_MILLIS + 100, TimeUnit.MILLISECONDS));
            if (log.isDebugEnabled() && taken.isPresent()) {
                log.debug("Taken Buffer[Enabled:{}, Size:{}] - {}", isBufferEnabled(), getBufferSize(), taken.get());
            }
            return taken;
        } catch (InterruptedException e) {
            throw new OperationInterruptedException(e);
        }
    }

    /* Receive/Acknowledge Message Envelope */

    AwsMessageEnvelope scheduleVisibilityTimeoutUpdate(final AwsMessageEnvelope envelope) {

        // Fanout queues get no automatic invisibility extension
        if (AwsQueueType.FANOUT.equals(this.queue.getAwsQueueType())) {
            // Fanout envelopes rely on the 12 hour timeout set at receive and get no scheduled
            // extension.
            return envelope;
        }

        /* Cancel if queue is not fanout and automatic invisibility extension is disabled */
        final Integer visibilityTimeoutSeconds = getVisibilityTimeoutSeconds();
        // Null here means extension is disabled for this non-fanout queue.
        if (visibilityTimeoutSeconds == null) {
            log.trace("Automatic invisibility extension disabled : {}", envelope);
            return envelope;
        }

        /* We can safely double check the state */
        if (State.STARTED.equals(getState()) &&
                (AwsMessageEnvelope.State.RECEIVED.equals(envelope.getState()) ||
                        AwsMessageEnvelope.State.DELETION_REQUIRED.equals(envelope.getState()))) {
            // Only envelopes still received or awaiting deletion are extended; acknowledged or
            // rejected ones stop the chain.
            log.trace("Automatic invisibility extension scheduled : {}", envelope);
            /* Schedule: Change  Visibility Timeout of the message -> re-Schedule. */
            scheduleDelayedExecution(
                    () -> envelope.setMessageVisibilityTimeout(visibilityTimeoutSeconds)
                            .whenComplete((updatedEnvelope, exception) -> scheduleVisibilityTimeoutUpdate(envelope))
            );
        } else {
            log.trace("Automatic invisibility extension cancelled : {}", envelope);
        }

        return envelope;
    }

    void scheduleDelayedExecution(Runnable execution) {
        // The delayed executor defers the task by the extension delay before it runs on the
        // envelope executor.
        CompletableFuture.runAsync(execution, this.delayedEnvelopeExecutor);
    }

    /* Accessors  */

    State getState() {
        return state.get();
    }

    MessagingState getMessagingState() {
        // Only STARTED counts as connected; INITIALIZED and any shutdown state report
        // NOT_CONNECTED.
        return state.get() == State.STARTED ? MessagingState.CONNECTED : MessagingState.NOT_CONNECTED;
    }

    long getMessageCount() {
        return messageCount.get();
    }

    long getErrorsInARow() {
        return errorsInARow.get();
    }

    // Support classes

    enum State {
        INITIALIZED,
        STARTED,
        /**
         * Set by the shutdown call that wins; pollers and dispatch loops stop when they next see
         * it.
         */
        SHUTDOWN_REQUESTED,
        SHUTDOWN
    }

    /* Envelope Manipulation Shortcuts */

    private CompletableFuture<AwsMessageEnvelope> acknowledge(AwsMessageEnvelope envelope) {
        log.trace("Acknowledge the message [{}] if auto acknowledge is enabled.", envelope);
        // With auto-acknowledge the envelope is acknowledged here; otherwise the listener owns
        // acknowledgement.
        if (this.listener.isAutoAcknowledge()) {
            envelope.acknowledge();
        } else if (AwsMessageEnvelope.State.RECEIVED.equals(envelope.getState())) {
            // Warns when a manual-acknowledge listener finished but left the envelope still in the
            // received state.
            log.warn("Message is not acknowledged or rejected after completion of listener. - {}", envelope);
        }
        // Returns at once without waiting on the acknowledgement, completing on the envelope
        // executor.
        return async(CompletableFuture.completedFuture(envelope), this.envelopeExecutor);
    }

    private static <T> CompletableFuture<T> async(CompletableFuture<T> future, Executor executor) {
        // Moves completion onto the given executor so dependent stages run there and not on the
        // thread that completed the source future.
        return future.thenApplyAsync(Function.identity(), executor);
    }

    /* Visibility Timeout Shortcuts */

    private Integer getVisibilityTimeoutSeconds() {
        if (AwsQueueType.FANOUT.equals(this.queue.getAwsQueueType())) {
            // 12 hours is 43200 seconds, requested on every fanout receive.
            return (int) TimeUnit.HOURS.toSeconds(12);
        } else if (this.autoMessageInvisibilityExtensionEnabled) {
            return this.visibilityTimeoutSeconds;
        } else {
            return null;
        }
    }
}
