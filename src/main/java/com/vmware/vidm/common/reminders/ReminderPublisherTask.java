/*
 * Runs a recurring background scan that sends reminders for one use case. init parses the two
 * duration settings, builds a distributed lock keeper named after the service prefix and use case,
 * and schedules the first run after the initial delay. Each run loads the use case's config. Under
 * the lock it first retries failed events page by page, then scans each cadence's due-date window
 * since the last successful run and hands each batch to ReminderEventProcessor. It writes the
 * results back, records the run start time, publishes a failure count and schedules the next run.
 * lockKeeper is set by init and the isShutdown flag is set by preDestroy, so init must run before
 * any scheduled run.
 */
package com.vmware.vidm.common.reminders;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.reminders.provider.RemindersConfigProvider;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

import static com.vmware.vidm.common.async.CompletableFutures.COMPLETED_VOID_FUTURE;
import static com.vmware.vidm.common.async.CompletableFutures.supplyAsync;
import static com.vmware.vidm.common.exception.util.ExceptionUtils.cleanse;
import static java.time.Clock.systemUTC;
import static java.time.LocalDateTime.now;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.delayedExecutor;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * This class will coordinate between {@link ReminderEventProcessor} and data service
 * to perform the recurrent reminder tasks for the specific use case.
 */
public class ReminderPublisherTask {

    private static final Logger log = LoggerFactory.getLogger(ReminderPublisherTask.class);
    /**
     * Passed to the lock keeper's withFaultToleranceFactor when the lock is built in
     * initializeDistributedLock.
     */
    private static final int FAULT_TOLERANCE_FACTOR = 2;
    private static final String REMINDER_PUBLISHER_LOCK_NAME_SEPARATOR = "_";
    private static final String REMINDER_PUBLISHER_LOCK_NAME_SUFFIX = "ReminderPublisherLock";
    /**
     * This message, the key below and the status -1 fill the error recorded for an event the
     * processor returned no result for, in matchReminderEventsWithProcessedEvents.
     */
    public static final String ERROR_MESSAGE_FOR_REMINDER_EVENT_MISSING_RESPONSE =
            "Unexpected missing response from processor";
    public static final String ERROR_KEY_FOR_REMINDER_EVENT_MISSING_RESPONSE =
            "reminder.event.missing.response";
    public static final int ERROR_STATUS_FOR_REMINDER_EVENT_MISSING_RESPONSE = -1;
    /**
     * Used by getReminderPageLimit whenever the configured page limit is zero or negative.
     */
    private static final int DEFAULT_PAGE_LIMIT = 20;

    private final String useCase;
    private final ReminderEventProcessor reminderEventProcessor;
    /**
     * Null until init calls initializeDistributedLock; preDestroy checks for null before releasing
     * it.
     */
    private DistributedLockKeeper lockKeeper;
    /**
     * Volatile because preDestroy writes it on the container's thread while scheduled runs read it
     * on executor threads; once true, the next run returns without scheduling another, which ends
     * the chain of runs.
     */
    private volatile boolean isShutdown = false;

    // Constants representing the number of failures encountered during normal and failure callbacks.
    static final int ONE_FAILURE = 1;
    static final int ZERO_FAILURE = 0;

    @Autowired
    private ReminderMetricsPublisherService reminderMetricsPublisherService;
    @Autowired
    private ReminderDataService reminderDataService;
    @Autowired
    private ReminderJobDataService reminderJobDataService;
    @Autowired
    private DistributedLockService distributedLockService;
    @Autowired
    @Qualifier("remindersConfigProvider")
    private RemindersConfigProvider remindersConfigProvider;
    @Autowired
    @Qualifier("remindersBusinessOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * ISO-8601 text, default two minutes; init parses it and the lock keeper is given a supplier
     * that always returns that fixed value.
     */
    @Value("${reminder.background.job.lockExtensionDuration:PT2M}")
    protected String lockExtensionDuration;

    /**
     * ISO-8601 text, default thirty minutes; it sets the delay before the first run and is parsed
     * again as the retry delay whenever a run ends without a config.
     */
    @Value("${reminder.background.job.initialDelayDuration:PT30M}")
    protected String initialDelayDuration;

    @Value("${reminders.service.prefix}")
    private String servicePrefix;

    /**
     * Sets every collaborator directly instead of relying on field injection; lockKeeper still
     * stays null until init or initializeDistributedLock is called.
     */
    @VisibleForTesting
    protected ReminderPublisherTask(String servicePrefix,
                                  String useCase,
                                  DistributedLockService distributedLockService,
                                  ReminderDataService reminderDataService,
                                  ReminderJobDataService reminderJobDataService,
                                  ReminderEventProcessor reminderEventProcessor,
                                  RemindersConfigProvider remindersConfigProvider,
                                  ReminderMetricsPublisherService reminderMetricsPublisherService,
                                  String lockExtensionDuration,
                                  String initialDelayDuration,
                                  ContextPassingExecutor executor) {
        this.servicePrefix = servicePrefix;
        this.useCase = useCase;
        this.reminderDataService = reminderDataService;
        this.reminderJobDataService = reminderJobDataService;
        this.reminderEventProcessor = reminderEventProcessor;
        this.remindersConfigProvider = remindersConfigProvider;
        this.distributedLockService = distributedLockService;
        this.reminderMetricsPublisherService = reminderMetricsPublisherService;
        this.lockExtensionDuration = lockExtensionDuration;
        this.initialDelayDuration = initialDelayDuration;
        this.executor = executor;
    }

    /**
     * Note: Usecase will be the field to differentiate between
     * multiple reminder use cases if we have more than one use case which
     * will be the part of constructor to pass unique per-service.
     * <p>
     * For example, we can have two reminder use-case inside a service -
     * 1) Send user reminders (like sending mails to user)
     * 2) Check compliance
     * For cadence 1) we will send mails and
     * For cadence 2) we will check entitlement complaince conditions
     * <p>
     * Useprefix will be the field to differentiate between
     * multiple reminder usecases across services like uem,identity and so on.
     *
     * @param usecase
     * @param processor - {@link ReminderEventProcessor}
     */
    public ReminderPublisherTask(String usecase, ReminderEventProcessor processor) {

        // Only the two final fields are set here; the service prefix, data services, executor and
        // duration strings arrive afterwards through Spring field injection, so init must not run
        // before injection.
        this.useCase = usecase;
        this.reminderEventProcessor = processor;
    }

    /**
     * Method to get the usecase value
     */
    public String getUseCase() {
        return useCase;
    }

    /**
     * Use-prefix_usecase_ReminderPublisherLock is per the usecase per use-prefix lock
     *
     * @param servicePrefix
     * @return - Lock name
     */
    private String getRemindersDistributedLockName(String servicePrefix) {
        // For example, prefix "uem" and use case "mail" give "uem_mail_ReminderPublisherLock", so
        // every instance sharing that prefix and use case contends for the same lock, while
        // different use cases scan independently.
        return servicePrefix + REMINDER_PUBLISHER_LOCK_NAME_SEPARATOR +
                useCase + REMINDER_PUBLISHER_LOCK_NAME_SEPARATOR + REMINDER_PUBLISHER_LOCK_NAME_SUFFIX;
    }

    public RemindersConfigProvider getRemindersConfigProvider() {
        return remindersConfigProvider;
    }

    @VisibleForTesting
    protected ReminderEventProcessor getReminderEventProcessor() {
        return reminderEventProcessor;
    }

    @PostConstruct
    public void init() {
        // Both strings are parsed before anything else, so a malformed value throws
        // IllegalArgumentException out of init, failing bean creation before any lock is built or
        // run is scheduled.
        Duration lockExtension = parseDuration(lockExtensionDuration);
        Duration initialDelay = parseDuration(initialDelayDuration);
        initializeDistributedLock(lockExtension);
        scheduleNextTask(initialDelay);
    }

    @VisibleForTesting
    protected void initializeDistributedLock(Duration lockExtension) {
        lockKeeper = distributedLockService
                .getLockKeeper(getRemindersDistributedLockName(servicePrefix), () -> lockExtension)
                .withFaultToleranceFactor(FAULT_TOLERANCE_FACTOR);
    }

    /**
     * This method will perform the recurrent background job scan
     * for events after reminderScanFrequency period.
     *
     * @param reminderScanFrequency - per usecase
     */
    @VisibleForTesting
    protected void scheduleNextTask(Duration reminderScanFrequency) {
        // Computed only for the log line; the actual wait comes from the delayed executor below.
        LocalDateTime nextRunStartTime = getCurrentTimeInSecondsPrecision().plus(reminderScanFrequency);
        log.info("Scheduling the reminders background job scan, Next Run Start Time: {}", nextRunStartTime);
        // The returned future is dropped, and so is the future of the run itself; the recurrence
        // works because each run's final handle stage calls this method again, so the runs form a
        // self-renewing chain on the executor.
        CompletableFuture.runAsync(
                this::executePublisherTaskIfNeeded,
                delayedExecutor(reminderScanFrequency.toMillis(), TimeUnit.MILLISECONDS, executor)
        );
    }

    /**
     * This is the main driver method of this class.
     * The responsibility of this method is to executes the recurrent scan
     * and process the events which are to be considered for processing.
     * <p>
     * The main step's are -
     * Step 1: Process the failed reminder events.
     * Step 2: Perform the recurrent scan
     */
    @VisibleForTesting
    protected CompletableFuture<Void> executePublisherTaskIfNeeded() {
        // Returning here without calling scheduleNextTask is what stops the recurrence after
        // preDestroy.
        if (isShutdown) {
            log.info("Reminder event processing is marked for shutdown. Skipping the " +
                    "scanning of reminder events for usecase {}", useCase);
            return COMPLETED_VOID_FUTURE;
        }

        // getReminderConfig turns any fetch error into an empty Optional, so a missing or failed
        // config surfaces as the IllegalArgumentException thrown inside the next stage.
        return getReminderConfig(useCase)
                .thenComposeAsync(optionalRemindersConfig -> {
                    RemindersConfig remindersConfig = optionalRemindersConfig.orElseThrow(
                            () -> new IllegalArgumentException("RemindersConfig is not present"));
                    // A disabled config still completes with the config, so handle keeps polling
                    // at the configured scan frequency and a re-enabled config takes effect on the
                    // next run without a restart.
                    if (remindersConfig.isDisabled()) {
                        log.info("The reminders configuration is currently turned off. Skipping the " +
                                "scanning of reminder events for usecase {}", useCase);
                        return completedFuture(remindersConfig);
                    }

                    return runPublisherTask(remindersConfig);
                }, executor)
                .handle((remindersConfig, exception) -> {
                    // The config is null whenever an earlier stage failed: no config, or a failure
                    // coming out of runPublisherTask. The retry then waits the initial delay,
                    // because no scan frequency is known.
                    if (remindersConfig == null) {
                        log.error("Reminders configuration is not present. ", exception);
                        // Initialize Next Reminder Event Scan if remindersConfig is null
                        scheduleNextTask(Duration.parse(initialDelayDuration));
                    } else {
                        // Schedule the next scan using the configured scan frequency.
                        scheduleNextTask(remindersConfig.getReminderScanFrequency());
                    }
                    // Only exceptions that reach this stage publish a failure here; failures
                    // inside the two scan phases are already turned into counts and published
                    // within runPublisherTask.
                    if (exception != null) {
                        reminderMetricsPublisherService.publishMetricsOnBackgroundTaskCompletion(servicePrefix,
                                ONE_FAILURE);
                    }
                    return null;
                });
    }

    private CompletableFuture<RemindersConfig> runPublisherTask(RemindersConfig remindersConfig) {
        // Both phases run inside the distributed lock, failed events first and then the regular
        // scan. Each phase's exception is turned into ONE_FAILURE, so the scan still runs after
        // the failure phase fails. The count carries through: failure phase fails and scan
        // succeeds gives 1, both fail gives 1, neither fails gives 0. The result is mapped back to
        // the config so the caller schedules by its scan frequency.
        return lockKeeper.executeInSync(() -> processFailureReminderEvents(remindersConfig)
                .thenApply(ignore -> ZERO_FAILURE)
                .exceptionally(exception -> {
                    log.error("Exception occurred during processing failed reminders ", exception);
                    return ONE_FAILURE;
                })
                .thenComposeAsync(countOfFailures ->
                                scanAndProcessReminderEvents(remindersConfig)
                                        .thenApply(ignore -> countOfFailures)
                                        .exceptionally(exception -> {
                                            log.error("Exception occurred during processing reminders background job scan ", exception);
                                            return ONE_FAILURE;
                                        })
                        , executor)
                .whenComplete((countOfFailures, exception) ->
                        reminderMetricsPublisherService.publishMetricsOnBackgroundTaskCompletion(servicePrefix, countOfFailures))
        ).thenApply(ignore -> remindersConfig);
    }

    /**
     * This method will scan and process the reminder events that failed earlier
     */
    private CompletableFuture<Void> processFailureReminderEvents(RemindersConfig remindersConfig) {
        log.debug("Scanning for failed reminder events for the useCase: {}", useCase);

        // Starts from the first page; failureProcessingSinglePageReminderEvents recurses for the
        // later pages.
        return failureProcessingSinglePageReminderEvents(remindersConfig, Optional.empty());
    }

    /**
     * This method will scan and process the reminder events occurring after the last successful run.
     * Details
     * 1) Get the reminder job for the respective use case.
     * 2) Read the sorted sending cadences associated with the reminder use case.
     * 3) Scan and process the reminder events in each cadence.
     * 4) Initialize the lastSuccessfulStartTime
     * 5) Update the reminder job table with the latest last successful run start time
     */
    private CompletableFuture<Void> scanAndProcessReminderEvents(RemindersConfig remindersConfig) {
        // The job record is read once and the same Optional is used both for the window start and
        // for the final create-or-update.
        return reminderJobDataService.getReminderJob(useCase)
                .thenCompose(optionalReminderJob -> {
                    final List<Duration> cadenceValues = getSortedReminderCadence(remindersConfig);
                    final int reminderPageLimit = getReminderPageLimit(remindersConfig);
                    // With no job yet, the window starts at the current time, so the first run
                    // covers an almost empty range and mainly records a start time for the next
                    // run to begin from.
                    final LocalDateTime lastSuccessfulRunStartTime = getLastSuccessfulRunStartTime(optionalReminderJob);
                    // This value becomes the next run's lower bound, so consecutive windows meet
                    // with no gap. For example, a run starting at 10:00:00 scans due dates up to
                    // 10:00:00 plus the cadence, and the next run starts from exactly that point.
                    final LocalDateTime currentRunStartTime = getCurrentTimeInSecondsPrecision();

                    CompletableFuture<Void> future = COMPLETED_VOID_FUTURE;
                    log.info(
                            "Start scanning reminder events with the following parameters - useCase: {}, Cadence: {}," +
                                    " Last Successful Run Start Time: {}, Current Run Start Time: {}, Reminder Page Limit: {}",
                            useCase,
                            cadenceValues,
                            lastSuccessfulRunStartTime,
                            currentRunStartTime,
                            reminderPageLimit
                    );

                    // Cadences are chained in ascending order and each one finishes all its pages
                    // before the next starts. A failure in any cadence skips the remaining
                    // cadences and the job update, so the next run rescans the same window.
                    for (Duration cadence : cadenceValues) {
                        future = future.thenCompose(none ->
                                normalProcessingSinglePageReminderEvents(
                                        cadence,
                                        lastSuccessfulRunStartTime,
                                        currentRunStartTime,
                                        reminderPageLimit,
                                        Optional.empty()
                                )
                        );
                    }

                    // The job's start time moves forward only after every cadence has completed
                    // without error.
                    return future.thenCompose(none ->
                            // Update the last successful run start time in the reminder jobs table
                            createOrUpdateReminderJobLastSuccessfulRunStartTime(optionalReminderJob, currentRunStartTime)
                    );
                });
    }

    @VisibleForTesting
    protected CompletableFuture<Void> failureProcessingSinglePageReminderEvents(RemindersConfig remindersConfig,
                                                                                Optional<PreviousPageReference> optionalPreviousPageReference) {
        // Fetches one page of failed events for the use case, using the same page limit as the
        // regular scan.
        return reminderDataService
                .getFailedReminderEventsForUseCase(useCase, getReminderPageLimit(remindersConfig), optionalPreviousPageReference)
                .thenComposeAsync(reminderEventResult -> {
                    final List<ReminderEvent> failedReminderEvents = reminderEventResult.getReminderEvents();
                    log.info("Found {} failed reminder events for processing for usecase {}",
                            failedReminderEvents.size(), useCase);
                    // The LinkedHashMap keeps groups in the order each cadence is first met among
                    // this page's events, and that order decides the processing sequence below.
                    final HashMap<Duration, List<ReminderEvent>> cadenceGroupedFailedReminderEvents = new LinkedHashMap<>();
                    // Collects events that fit no cadence; they are written back as reset records
                    // in one batch after the grouped events are processed.
                    final Map<ReminderEventKey, ProcessedReminderEvent> resetProcessedEvents = new HashMap<>();
                    final List<Duration> sortedReminderCadenceList = getSortedReminderCadence(remindersConfig);

                    // Categorizing the reminder events based on the cadence
                    for (ReminderEvent reminderEvent : failedReminderEvents) {
                        // Picks the smallest cadence whose reminder point has already passed; see
                        // findSatisfyingCadence.
                        Optional<Duration> optionalCadence = findSatisfyingCadence(sortedReminderCadenceList, reminderEvent);
                        if (optionalCadence.isEmpty()) {
                            final ReminderEventKey reminderEventKey = ReminderEventKey.fromReminderEvent(reminderEvent);
                            log.warn("Preparing to reset the failed reminder event: {} since failure date does not match cadence", reminderEventKey);
                            resetProcessedEvents.put(reminderEventKey, ProcessedReminderEvent.resetProcessedEvent(reminderEventKey));
                            continue;
                        }
                        cadenceGroupedFailedReminderEvents
                                .computeIfAbsent(optionalCadence.get(), key -> new ArrayList<>())
                                .add(reminderEvent);
                    }

                    CompletableFuture<Void> future = COMPLETED_VOID_FUTURE;

                    // Process the cadence categorized reminder events in the ascending order
                    for (Map.Entry<Duration, List<ReminderEvent>> cadenceReminderEventsPair :
                            cadenceGroupedFailedReminderEvents.entrySet()) {
                        final List<ReminderEvent> reminderEventsToProcess = cadenceReminderEventsPair.getValue();
                        final Duration cadence = cadenceReminderEventsPair.getKey();
                        // Groups are processed one after another; a failure in any group skips the
                        // later groups, the resets and the remaining pages.
                        future = future.thenCompose(none -> {
                            log.info("Processing {} failed reminder events for usecase {} under the cadence {}",
                                    reminderEventsToProcess.size(), useCase, cadence);
                            return processReminderEventsAndUpdateResults(
                                    cadence,
                                    reminderEventsToProcess
                            );
                        });
                    }
                    return future
                            // Reset the previously failed reminder events that does not fall under any cadence
                            .thenCompose(ignore -> {
                                if (resetProcessedEvents.isEmpty()) {
                                    return COMPLETED_VOID_FUTURE;
                                }
                                log.info("Resetting {} previously failed reminder events",
                                        resetProcessedEvents.size());
                                return reminderDataService.updateProcessedReminderEvents(
                                        resetProcessedEvents
                                );
                            })
                            // Progress to the next page if available
                            .thenCompose(ignore -> {
                                // The next page is requested with this page's reference, so pages
                                // are handled strictly one at a time through recursion on futures.
                                if (reminderEventResult.getPreviousPageReference().hasNextPage()) {
                                    return failureProcessingSinglePageReminderEvents(remindersConfig,
                                            Optional.of(reminderEventResult.getPreviousPageReference()));
                                }
                                return COMPLETED_VOID_FUTURE;
                            });
                }, executor);
    }

    private Optional<Duration> findSatisfyingCadence(List<Duration> sortedReminderCadenceList, ReminderEvent reminderEvent) {
        // Returns the first cadence c, in ascending order, for which the current UTC time is not
        // before dueDate minus c. For example, with cadences of 1, 3 and 7 days and a due date two
        // days away, 1 day fails and 3 days matches. With a due date ten days away, none match and
        // the result is empty. The current clock is used here, not the run start time.
        return sortedReminderCadenceList.stream()
                .filter(cadence -> !LocalDateTime.now(systemUTC()).isBefore(reminderEvent.getDueDate().minus(cadence)))
                .findFirst();
    }

    /**
     * This method will scan and process the reminder events occurring after the last successful run
     * for each cadence.
     * Details
     * 1) Scan for reminder events falling under each cadence from the last successful run.
     * 2) Process the reminder events and update the results in the reminder store.
     * 3) Maintain the scan pagination state.
     */
    @VisibleForTesting
    protected CompletableFuture<Void> normalProcessingSinglePageReminderEvents(Duration cadence,
                                                                               LocalDateTime lastSuccessfulRunStartTime,
                                                                               LocalDateTime currentRunStartTime,
                                                                               int limit,
                                                                               Optional<PreviousPageReference> optionalPreviousPageReference) {
        log.info("Scanning reminder events for the useCase: {}, Cadence: {}", useCase, cadence);

        // The window shifts the run interval forward by the cadence. For example, with a 3-day
        // cadence, a last run at 09:00 and a current run at 10:00 on day D, events due between D+3
        // 09:00 and D+3 10:00 are fetched, which are the ones whose reminder point fell between
        // the two runs.
        return reminderDataService
                .getReminderEventsForUseCase(
                        useCase,
                        lastSuccessfulRunStartTime.plus(cadence),
                        currentRunStartTime.plus(cadence),
                        limit,
                        optionalPreviousPageReference
                )
                .thenComposeAsync(reminderEventResult -> {
                    final List<ReminderEvent> reminderEventsInCadence = reminderEventResult.getReminderEvents();
                    // Keeps events not yet reminded for this cadence and with no recorded failure,
                    // since failed events are left to the failure phase. For example, with a due
                    // date of D+3 10:00 and a 3-day cadence, a last reminder at D 09:30 is before
                    // D 10:00 and the event is kept, while a reminder at D 10:00 skips it.
                    final List<ReminderEvent> reminderEventsToProcess = reminderEventsInCadence
                            .stream()
                            .filter(reminderEvent ->
                                    reminderEvent.getLastReminderSent() == null
                                            || reminderEvent.getLastReminderSent().isBefore(reminderEvent.getDueDate().minus(cadence))
                            )
                            .filter(reminderEvent -> reminderEvent.getLastFailure() == null)
                            .collect(toList());

                    // Even when filtering removes every event on this page, later pages may still
                    // hold matches, so the pagination continues.
                    if (reminderEventsToProcess.isEmpty()) {
                        log.info("Scanned, but no reminder events were found for processing for usecase {} under the cadence {}",
                                useCase, cadence);
                        if (reminderEventResult.getPreviousPageReference().hasNextPage()) {
                            return normalProcessingSinglePageReminderEvents(cadence, lastSuccessfulRunStartTime,
                                    currentRunStartTime, limit, Optional.of(reminderEventResult.getPreviousPageReference()));
                        }
                        return COMPLETED_VOID_FUTURE;
                    }

                    log.info("Found {} reminder events and selected {} reminder events for processing for usecase {} under the cadence {}",
                            reminderEventsInCadence.size(), reminderEventsToProcess.size(), useCase, cadence);

                    return processReminderEventsAndUpdateResults(cadence, reminderEventsToProcess)
                            // Progress to the next page if available
                            .thenCompose(ignore -> {
                                if (reminderEventResult.getPreviousPageReference().hasNextPage()) {
                                    return normalProcessingSinglePageReminderEvents(
                                            cadence,
                                            lastSuccessfulRunStartTime,
                                            currentRunStartTime,
                                            limit,
                                            Optional.of(reminderEventResult.getPreviousPageReference())
                                    );
                                }
                                return COMPLETED_VOID_FUTURE;
                            });
                }, executor);
    }

    private CompletableFuture<Void> processReminderEventsAndUpdateResults(Duration cadence,
                                                                          List<ReminderEvent> reminderEventsToProcess) {
        // The processor's results are matched against the requested events, and the whole map is
        // then saved in one update call.
        return reminderEventProcessor
                .processReminders(cadence, reminderEventsToProcess)
                .thenApply(processedReminderEvents ->
                        matchReminderEventsWithProcessedEvents(
                                reminderEventsToProcess,
                                processedReminderEvents
                        ))
                .thenCompose(reminderDataService::updateProcessedReminderEvents);
    }

    /**
     * This method is to verify whether the requested reminder event(s) to process
     * returns the same value as response from the service.
     * <p>
     * Missing Response Handling - This will return the {@link ProcessedReminderEvent}
     * with the error message from {@link #ERROR_MESSAGE_FOR_REMINDER_EVENT_MISSING_RESPONSE}
     * represented as API error.
     */
    private Map<ReminderEventKey, ProcessedReminderEvent> matchReminderEventsWithProcessedEvents(
            List<ReminderEvent> reminderEvents,
            List<ProcessedReminderEvent> processedReminderEvents) {

        // The result holds one entry per requested event; results whose keys were not requested
        // are dropped.
        Map<ReminderEventKey, ProcessedReminderEvent> matchingResults = new HashMap<>();

        // Collectors.toMap throws IllegalStateException if two results share a key, which fails
        // this batch's future.
        Map<ReminderEventKey, ProcessedReminderEvent> processedReminderEventsFromService =
                processedReminderEvents.stream().collect(
                        toMap(ProcessedReminderEvent::getReminderEventKey,
                                processedReminderEvent -> processedReminderEvent));


        for (ReminderEvent reminderEvent : reminderEvents) {
            // The lookup depends on ReminderEventKey equality with the keys the processor
            // returned.
            ReminderEventKey reminderEventKey = new ReminderEventKey(
                    reminderEvent.getUseCase(),
                    reminderEvent.getTenantId(),
                    reminderEvent.getReminderId()
            );

            ProcessedReminderEvent processedReminderEvent = processedReminderEventsFromService.get(reminderEventKey);
            if (processedReminderEvent != null) {
                if (processedReminderEvent.getSuccessfullyProcessed()) {
                    log.debug("Successfully processed reminder event {}", reminderEventKey);
                } else {
                    log.warn("Failed to process reminder event {}", reminderEventKey);
                }
                matchingResults.put(processedReminderEvent.getReminderEventKey(), processedReminderEvent);
            } else {
                log.error("Missing reminder event {}, Hence, considering the reminder event to be " +
                        "failed in processing.", reminderEventKey);
                // An event the processor gave no result for is stored as a failed event with
                // status -1 and the fixed key and message, stamped with the current UTC time.
                ReminderEventError reminderEventError = reminderDataService
                        .aReminderEventError()
                        .withHttpStatusCode(ERROR_STATUS_FOR_REMINDER_EVENT_MISSING_RESPONSE)
                        .withKey(ERROR_KEY_FOR_REMINDER_EVENT_MISSING_RESPONSE)
                        .withMessage(ERROR_MESSAGE_FOR_REMINDER_EVENT_MISSING_RESPONSE);

                ProcessedReminderEvent failedReminderEvent = ProcessedReminderEvent.failedProcessedEvent(
                        reminderEventKey, now(systemUTC()), reminderEventError);
                matchingResults.put(reminderEventKey, failedReminderEvent);
            }
        }

        return matchingResults;
    }

    private static LocalDateTime getLastSuccessfulRunStartTime(Optional<ReminderJob> optionalReminderJob) {
        // With no job record, the current time truncated to seconds is used.
        return optionalReminderJob
                .map(ReminderJob::getLastSuccessfulRunStartTime)
                .orElseGet(ReminderPublisherTask::getCurrentTimeInSecondsPrecision);
    }

    private static LocalDateTime getCurrentTimeInSecondsPrecision() {
        // Truncating to seconds keeps stored run start times and window bounds free of sub-second
        // parts.
        return now(systemUTC()).truncatedTo(ChronoUnit.SECONDS);
    }

    private CompletableFuture<Void> createOrUpdateReminderJobLastSuccessfulRunStartTime(Optional<ReminderJob> optionalReminderJob,
                                                                                        LocalDateTime currentRunStartTime) {
        // Builds a new job for this use case when none exists; either way the run start time is
        // set before saving.
        return reminderJobDataService
                .createOrUpdateReminderJob(
                        optionalReminderJob.orElseGet(() -> reminderJobDataService.aReminderJob().withUseCase(useCase))
                                .withLastSuccessfulRunStartTime(currentRunStartTime)
                )
                .thenApply(ignore -> null);
    }

    private List<Duration> getSortedReminderCadence(RemindersConfig remindersConfig) {
        final List<Duration> reminderSendingCadence = remindersConfig.getReminderSendingCadence();
        // Sorts a copy so the list held by the config is not reordered; Duration's natural order
        // is shortest first.
        final List<Duration> copiedCadenceList = new ArrayList<>(reminderSendingCadence);
        Collections.sort(copiedCadenceList);
        return copiedCadenceList;
    }

    private int getReminderPageLimit(RemindersConfig remindersConfig) {
        // For example, a page limit of 0 or -5 gives 20, and 50 stays 50.
        return remindersConfig.getPageLimit() > 0 ? remindersConfig.getPageLimit() : DEFAULT_PAGE_LIMIT;
    }


    private CompletableFuture<Optional<RemindersConfig>> getReminderConfig(String useCase) {
        // The provider call itself runs on the executor. The nested future is flattened by
        // thenCompose, a null config becomes an empty Optional, and any failure, thrown directly
        // or from the future, is logged through cleanse and also becomes empty.
        return supplyAsync(() ->
                remindersConfigProvider.getRemindersConfig(useCase)
                        .thenApply(Optional::ofNullable), executor)
                .thenCompose(Function.identity())
                .exceptionally(exception -> {
                    log.error("Error fetching reminder configuration for use case {}", useCase, cleanse(exception));
                    return Optional.empty();
                });
    }

    @PreDestroy
    public void preDestroy() {
        // The flag is set before the lock is released, so a scheduled run starting afterwards
        // exits at once; a run already in progress is not interrupted by this method.
        isShutdown = true;
        // lockKeeper is null if init never ran or failed before building the lock.
        if (lockKeeper != null) {
            log.info("Releasing the lock previously held by the ReminderPublisherTask for {} and " +
                    "initiating the shutdown of any additional reminder processing.", getRemindersDistributedLockName(servicePrefix));
            lockKeeper.release();
        }
    }

    /**
     * Changes the delay used by a later init and by the retry scheduling after a run without a
     * config.
     */
    @VisibleForTesting
    protected void setInitialDelayDuration(String initialDelayDuration) {
        this.initialDelayDuration = initialDelayDuration;
    }

    /**
     * Takes effect only when init next builds the lock keeper.
     */
    @VisibleForTesting
    protected void setLockExtensionDuration(String lockExtensionDuration) {
        this.lockExtensionDuration = lockExtensionDuration;
    }

    /**
     * @param durationString - duration Expected to be in ISO 8601 format. For e.g., PT1H, P2DT2H, P1M, P1Y, PT0.1S etc
     * @return Duration
     * @throws IllegalArgumentException if the Duration format is incorrect
     */
    private Duration parseDuration(String durationString) {
        try {
            // A DateTimeParseException becomes an IllegalArgumentException; a null string is not
            // caught here, since Duration.parse throws NullPointerException for it.
            return Duration.parse(durationString);
        } catch (DateTimeParseException exception) {
            log.error("Failed to parse the string {} in to a Duration object.", durationString);
            throw new IllegalArgumentException("Invalid duration string: " + durationString);
        }
    }
}
