/*
 * Stores reminder events in DynamoDB and reads them back, returning CompletableFutures whose work
 * mostly runs on the injected executor. Create and update first ask the config provider for the
 * use case's record TTL and set the row's expiry to the due date plus that TTL. Single events are
 * addressed by the use case as hash key and "tenantId#reminderId" as range key. Queries page
 * through two local secondary indexes, one by due date and one by last failure, and return a page
 * reference holding the last evaluated key. Processed events are written one after another with a
 * single retry on an optimistic locking conflict, and failures are logged and passed through
 * dynamoDBOperations.convertAndThrow.
 */
package com.vmware.vidm.common.reminders.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.QueryResultPage;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDBOperations;
import com.vmware.vidm.common.persistence.exceptions.EntityNotFoundException;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.reminders.PreviousPageReference;
import com.vmware.vidm.common.reminders.ProcessedReminderEvent;
import com.vmware.vidm.common.reminders.ReminderDataService;
import com.vmware.vidm.common.reminders.ReminderEvent;
import com.vmware.vidm.common.reminders.ReminderEventError;
import com.vmware.vidm.common.reminders.ReminderEventKey;
import com.vmware.vidm.common.reminders.ReminderEventResult;
import com.vmware.vidm.common.reminders.provider.RemindersConfigProvider;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reminder Data Service implementation's which uses Amazon DyanmoDb.
 *
 */
public class DynamoDbReminderDataService implements ReminderDataService {

  private static final Logger log = LoggerFactory.getLogger(DynamoDbReminderDataService.class);

  /**
   * Strongly consistent read settings, used only by the processed-event update path. That path
   * then starts its read-modify-write from the latest stored copy rather than a possibly stale
   * one.
   */
  private static final DynamoDBMapperConfig DB_MAPPER_CONFIG_WITH_CONSISTENT_READS =
      new DynamoDBMapperConfig.Builder().withConsistentReads(DynamoDBMapperConfig.ConsistentReads.CONSISTENT).build();

  /**
   * Performs add, update and delete and converts failures, while the mapper handles loads and
   * queries.
   */
  private final DynamoDBOperations dynamoDBOperations;
  private final DynamoDBMapper mapper;
  private final RemindersConfigProvider remindersConfigProvider;
  private final ContextPassingExecutor executor;


  /**
   * Joins tenant id and reminder id into the range key. For example, tenant "t1" and reminder "r9"
   * give "t1#r9".
   */
  private static final String REMINDER_ID_DELIMITER = "#";
  /**
   * Passed to updateProcessedReminderEvent so that an optimistic locking conflict is retried at
   * most once.
   */
  private static final boolean IS_NOT_RETRY_ATTEMPT = false;
  private static final boolean IS_RETRY_ATTEMPT = true;


  public DynamoDbReminderDataService(DynamoDBOperations dynamoDBOperations, DynamoDBMapper mapper,
                                     RemindersConfigProvider remindersConfigProvider, ContextPassingExecutor executor) {
    this.dynamoDBOperations = dynamoDBOperations;
    this.mapper = mapper;
    this.remindersConfigProvider = remindersConfigProvider;
    this.executor = executor;
  }

  /**
   * Returns the DynamoDB-specific type, which prepareForCreate relies on when it casts the result.
   */
  @Override
  public ReminderEvent aReminderEvent() {
    return new DynamoDbReminderEvent();
  }

  /**
   * Only this concrete error type is accepted by DynamoDbReminderEvent.setLastError, so errors
   * should be made here.
   */
  @Override
  public ReminderEventError aReminderEventError() {
    return new DynamoDbReminderEventError();
  }

  @Override
  public CompletableFuture<ReminderEvent> createReminderEvent(ReminderEventKey reminderEventKey,
                                                              LocalDateTime dueDate) {

    // The TTL lookup runs first. A null config or a null TTL fails the chain with an
    // IllegalArgumentException before anything is written.
    return getReminderConfigRecordTtlForUseCase(reminderEventKey.getUseCase()).thenComposeAsync(recordTtl -> {
      DynamoDbReminderEvent dynamoDbReminderEvent = prepareForCreate(reminderEventKey, dueDate, recordTtl);
      // Completes with the same in-memory instance that was added, once the add finishes.
      return dynamoDBOperations.add(dynamoDbReminderEvent).<ReminderEvent>thenApply(ignore -> dynamoDbReminderEvent);
    }, executor).exceptionally(exception -> {
      log.error("Failed to create the reminder event for {}", reminderEventKey);
      return dynamoDBOperations.convertAndThrow(exception);
    });
  }

  @Override
  public CompletableFuture<ReminderEvent> updateReminderEvent(ReminderEventKey reminderEventKey,
                                                              LocalDateTime dueDate) {

    // Loads with the default read settings. A missing event fails with EntityNotFoundException.
    // Otherwise the loaded instance gets the new due date and an expiry recomputed from that due
    // date, is written, and is then returned.
    return getReminderEvent(reminderEventKey).thenComposeAsync(optionalReminderEvent ->
        optionalReminderEvent.map(reminderEvent -> getReminderConfigRecordTtlForUseCase(reminderEventKey.getUseCase())
            .thenComposeAsync(recordTtl -> dynamoDBOperations.update(prepareForUpdate(reminderEvent, dueDate, recordTtl))
                .thenApply(none -> reminderEvent), executor))
            .orElse(CompletableFutures.failed(new EntityNotFoundException("Reminder event is not found"))), executor)
        .exceptionally(exception -> {
          log.error("Failed to update the reminder event for {}", reminderEventKey);
          return dynamoDBOperations.convertAndThrow(exception);
        });
  }

  @Override
  public CompletableFuture<Void> updateProcessedReminderEvents(Map<ReminderEventKey, ProcessedReminderEvent> processedReminderEvents) {

    // Starts from a completed future and chains one update per entry, so each write begins only
    // after the previous one succeeds. Once one fails, the later entries are skipped and the
    // combined future fails. The order follows the map's iteration order.
    CompletableFuture<Void> futureResult = CompletableFutures.COMPLETED_VOID_FUTURE;
    for (Map.Entry<ReminderEventKey, ProcessedReminderEvent> processedReminderEventEntry : processedReminderEvents.entrySet()) {
      futureResult = futureResult.thenCompose(none -> updateProcessedReminderEvent(processedReminderEventEntry.getKey(),
          processedReminderEventEntry.getValue(), IS_NOT_RETRY_ATTEMPT));
    }
    return futureResult.exceptionally(exception -> {
      log.error("Exception occurred when trying to update processed reminder events ", exception);
      return dynamoDBOperations.convertAndThrow(exception);
    });
  }

  /**
   * Reads with consistent reads, copies the processed attributes onto the loaded event and writes
   * it. The handleAsync stage returns a future of a future, which thenCompose(Function.identity())
   * flattens.
   */
  @VisibleForTesting
  protected CompletableFuture<Void> updateProcessedReminderEvent(ReminderEventKey reminderEventKey,
                                                                 ProcessedReminderEvent processedReminderEvent,
                                                                 boolean isRetryAttempt) {
    return getReminderEventWithConsistentRead(reminderEventKey).thenComposeAsync(optionalReminderEvent -> {
      // A missing event is only logged and the future completes normally, unlike
      // updateReminderEvent, which fails in this case.
      if (optionalReminderEvent.isEmpty()) {
        log.warn("Attempting to update the processed reminder event : {}. However, reminder event is not found.",
            reminderEventKey);
        return CompletableFutures.COMPLETED_VOID_FUTURE;
      }
      DynamoDbReminderEvent eventToUpdate = prepareReminderEventWithAttributesFromProcessedReminderEvent(optionalReminderEvent
          .get(), processedReminderEvent);
      return dynamoDBOperations.update(eventToUpdate).handleAsync((result, exception) -> {
        if (exception == null) {
          return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        // Only a failure whose cause is an OptimisticLockingException, on the first attempt,
        // repeats the whole read-modify-write. The repeat passes IS_RETRY_ATTEMPT, so a second
        // conflict falls through to the error branch.
        if (exception.getCause() instanceof OptimisticLockingException && isRetryAttempt == IS_NOT_RETRY_ATTEMPT) {
          log.warn("Encountered an exception {} while attempting to update the processed reminder event {}. " +
              "Will make one more retry.", exception, reminderEventKey);
          return updateProcessedReminderEvent(reminderEventKey, processedReminderEvent, IS_RETRY_ATTEMPT);
        } else {
          log.error("Failed due to exception : {}, while attempting to update the processed reminder event: {} " +
              "(Is retry attempt: {})", exception, reminderEventKey, isRetryAttempt);
          // Throwing here fails the returned future. The caller's exceptionally stage then
          // converts the error.
          throw new CompletionException(exception);
        }
      }, executor).thenCompose(Function.identity());
    }, executor);
  }

  @Override
  public CompletableFuture<Void> deleteReminderEvent(ReminderEventKey reminderEventKey) {

    // A missing event completes normally, so deleting an already deleted event is not an error.
    return getReminderEvent(reminderEventKey).thenComposeAsync(optionalReminderEvent ->
        optionalReminderEvent.map(dynamoDBOperations::delete).orElse(CompletableFutures.COMPLETED_VOID_FUTURE),
        executor).exceptionally(e -> {
      log.error("Failed to delete reminder event for {}", reminderEventKey);
      return dynamoDBOperations.convertAndThrow(e);
    });
  }

  @Override
  public CompletableFuture<Optional<ReminderEvent>> getReminderEvent(ReminderEventKey reminderEventKey) {
    // An empty config makes the load use the mapper's default settings.
    return getReminderEventWithMapperConfig(reminderEventKey, Optional.empty());
  }

  @VisibleForTesting
  protected CompletableFuture<Optional<ReminderEvent>> getReminderEventWithConsistentRead(
      ReminderEventKey reminderEventKey) {
    return getReminderEventWithMapperConfig(reminderEventKey, Optional.of(DB_MAPPER_CONFIG_WITH_CONSISTENT_READS));
  }

  private CompletableFuture<Optional<ReminderEvent>> getReminderEventWithMapperConfig(ReminderEventKey reminderEventKey,
                                                                                      Optional<DynamoDBMapperConfig> optionalDynamoDBMapperConfig) {
    // Loads by use case as hash key and "tenantId#reminderId" as range key, passing null when no
    // config is given. A null result from the mapper becomes Optional.empty.
    return CompletableFuture.supplyAsync(() -> Optional.ofNullable((ReminderEvent) this.mapper.load(DynamoDbReminderEvent.class,
        reminderEventKey.getUseCase(), getTenantIdAndReminderId(reminderEventKey),
        optionalDynamoDBMapperConfig.orElse(null))), executor).exceptionally(e -> {
      log.error("Failed to fetch reminder event for {}", reminderEventKey);
      return dynamoDBOperations.convertAndThrow(e);
    });
  }

  @Override
  public CompletableFuture<ReminderEventResult> getReminderEventsForUseCase(String useCase, LocalDateTime fromDueDate,
                                                                            LocalDateTime toDueDate, int limit,
                                                                            Optional<PreviousPageReference> previousPageReference) {
    return CompletableFuture.supplyAsync(() -> {
      // The dates are read as UTC wall-clock times. For example, 1970-01-01T01:00 gives 3600
      // whatever the server's zone.
      long fromDueDateSecond = fromDueDate.toEpochSecond(ZoneOffset.UTC);
      long toDueDateSecond = toDueDate.toEpochSecond(ZoneOffset.UTC);

      DynamoDBQueryExpression<DynamoDbReminderEvent> queryExpression = new DynamoDBQueryExpression<>();
      // DynamoDB's BETWEEN includes both bounds. The "#" placeholders stand for the stored names
      // "usc" and "dd" of the UseCaseAndDueDate index.
      queryExpression.withKeyConditionExpression("#useCase=:useCase AND #dueDate BETWEEN " +
          ":fromDueDateSecond AND :toDueDateSecond")
          .withExpressionAttributeNames(Map.of("#useCase", "usc", "#dueDate", "dd"))
          .withIndexName("UseCaseAndDueDate")
          .withExpressionAttributeValues(Map.of(":useCase", new AttributeValue(useCase),
              ":fromDueDateSecond", new AttributeValue().withN(String.valueOf(fromDueDateSecond)),
              ":toDueDateSecond", new AttributeValue().withN(String.valueOf(toDueDateSecond))))
          .withLimit(limit).withExclusiveStartKey(previousPageReference.map(pageReference ->
              ((DynamoDbPreviousPageReference) pageReference).getLastEvaluatedKey()).orElse(null));

      // queryPage fetches exactly one page. Its last evaluated key is null when no more results
      // exist.
      QueryResultPage<DynamoDbReminderEvent> dynamoDbReminderEventQueryResultPage =
          mapper.queryPage(DynamoDbReminderEvent.class, queryExpression);
      // The key is wrapped even when it is null, and the caller checks hasNextPage to know whether
      // to ask again.
      return new ReminderEventResult(dynamoDbReminderEventQueryResultPage.getResults().stream().map(ReminderEvent.class::cast)
          .collect(Collectors.toList()), new DynamoDbPreviousPageReference(dynamoDbReminderEventQueryResultPage.getLastEvaluatedKey()));

    }, executor).exceptionally(e -> {
      log.error("Failed to fetch reminder events for usecase {} and due dates between {} and {} ",
          useCase, fromDueDate, toDueDate);
      return dynamoDBOperations.convertAndThrow(e);
    });
  }

  @Override
  public CompletableFuture<ReminderEventResult> getFailedReminderEventsForUseCase(String useCase, int limit,
                                                                                  Optional<PreviousPageReference> previousPageReference) {
    return CompletableFuture.supplyAsync(() -> {

      DynamoDBQueryExpression<DynamoDbReminderEvent> queryExpression = new DynamoDBQueryExpression<>();
      // Only the hash key is matched. Because a local secondary index contains only items that
      // have its range key attribute, this returns only events whose last failure is set.
      queryExpression.withKeyConditionExpression("#useCase=:useCase")
          .withExpressionAttributeNames(Map.of("#useCase", "usc"))
          .withIndexName("UseCaseAndLastFailure")
          .withExpressionAttributeValues(Map.of(":useCase", new AttributeValue(useCase)))
          .withLimit(limit).withExclusiveStartKey(previousPageReference.map(pageReference ->
              ((DynamoDbPreviousPageReference) pageReference).getLastEvaluatedKey()).orElse(null));

      QueryResultPage<DynamoDbReminderEvent> dynamoDbReminderEventQueryResultPage =
          mapper.queryPage(DynamoDbReminderEvent.class, queryExpression);
      return new ReminderEventResult(dynamoDbReminderEventQueryResultPage.getResults().stream().map(ReminderEvent.class::cast)
          .collect(Collectors.toList()), new DynamoDbPreviousPageReference(dynamoDbReminderEventQueryResultPage.getLastEvaluatedKey()));

    }, executor).exceptionally(e -> {
      log.error("Failed to fetch failed reminder events for usecase {} ", useCase);
      return dynamoDBOperations.convertAndThrow(e);
    });
  }

  private String getTenantIdAndReminderId(ReminderEventKey reminderEventKey) {
    // Must match the format that prepareForCreate stores in the range key, or loads will miss the
    // row.
    return reminderEventKey.getTenantId() + REMINDER_ID_DELIMITER + reminderEventKey.getReminderId();
  }

  private DynamoDbReminderEvent prepareForCreate(ReminderEventKey reminderEventKey,
                                                 LocalDateTime dueDate, Duration recordTtl) {
    // The cast holds because aReminderEvent always returns a DynamoDbReminderEvent. The builder
    // chain is typed as ReminderEvent, so the range key is set after the cast.
    DynamoDbReminderEvent dynamoDbReminderEvent = (DynamoDbReminderEvent) aReminderEvent()
        .withDueDate(dueDate)
        .withRecordTtl(calculateRecordTtl(dueDate, recordTtl))
        .withCreatedDateAndModifiedDate()
        .withUseCase(reminderEventKey.getUseCase())
        .withReminderId(reminderEventKey.getReminderId())
        .withTenantId(reminderEventKey.getTenantId());
    dynamoDbReminderEvent.setTenantIdAndReminderId(getTenantIdAndReminderId(reminderEventKey));
    return dynamoDbReminderEvent;
  }

  private DynamoDbReminderEvent prepareForUpdate(ReminderEvent reminderEvent,
                                                 LocalDateTime dueDate, Duration recordTtl) {
    // Mutates the loaded instance in place. Its keys are left unchanged, so the update targets the
    // same row.
    return (DynamoDbReminderEvent) reminderEvent
        .withDueDate(dueDate)
        .withRecordTtl(calculateRecordTtl(dueDate, recordTtl))
        .withModifiedDate();

  }

  private LocalDateTime calculateRecordTtl(LocalDateTime dueDate, Duration duration) {
    // For example, a 30-day TTL gives an expiry 30 days after the due date.
    return dueDate.plus(duration);
  }

  private CompletableFuture<Duration> getReminderConfigRecordTtlForUseCase(String useCase) {
    return remindersConfigProvider.getRemindersConfig(useCase)
        .thenApply(remindersConfig -> {
          // Throwing inside thenApply fails the returned future rather than throwing to the
          // caller.
          if (remindersConfig == null) {
            throw new IllegalArgumentException("Failed to fetch reminder configuration. Provided ReminderConfig is null.");
          }
          if (remindersConfig.getRecordTtl() == null) {
            throw new IllegalArgumentException("Failed to fetch record ttl from ReminderConfig. Provided record ttl is null.");
          }
          return remindersConfig.getRecordTtl();
        });

  }

  private DynamoDbReminderEvent prepareReminderEventWithAttributesFromProcessedReminderEvent(ReminderEvent reminderEvent,
                                                                                             ProcessedReminderEvent processedReminderEvent) {
    // An absent processed error becomes null, which clears the stored error through setLastError.
    // The processed time is stored as the last reminder sent.
    return (DynamoDbReminderEvent) reminderEvent
        .withData(processedReminderEvent.getData())
        .withLastError(processedReminderEvent.getError().orElse(null))
        .withLastFailure(processedReminderEvent.getLastFailure())
        .withLastReminderSent(processedReminderEvent.getProcessedTime())
        .withModifiedDate();
  }
}
