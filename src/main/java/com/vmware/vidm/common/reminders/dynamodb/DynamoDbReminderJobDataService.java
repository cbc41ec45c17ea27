/*
 * Stores one reminder job row per use case and reads, saves and deletes it asynchronously. Both
 * writing calls start with getReminderJob, which loads the row by its use case key on the shared
 * executor. createOrUpdateReminderJob then calls update when a row exists and add when it does
 * not. deleteReminderJob deletes the loaded row, or completes at once when there is none. Each
 * stage logs the use case on failure and passes the cause to dynamoDBOperations.convertAndThrow.
 */
package com.vmware.vidm.common.reminders.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDBOperations;
import com.vmware.vidm.common.reminders.ReminderJob;
import com.vmware.vidm.common.reminders.ReminderJobDataService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamoDb implementation of <code>ReminderJobDataService</code>
 * <p>
 * Handles all reminder job related tasks for fetch, create (update) and delete
 *
 * @see ReminderJobDataService
 */
public class DynamoDbReminderJobDataService implements ReminderJobDataService {
    private static final Logger log = LoggerFactory.getLogger(DynamoDbReminderJobDataService.class);

    /**
     * All three collaborators are set once in the constructor and shared by every call; the
     * executor runs the loads.
     */
    private DynamoDBOperations dynamoDBOperations;
    private DynamoDBMapper mapper;
    private ContextPassingExecutor executor;

    /**
     * Creates data service for reminder job for DynamoDb implementation of ReminderDataservice
     *
     * @param dynamoDBOperations
     *            DynamoDbOperation object for performing OPs on the table
     * @param mapper
     *            DynamoDbMapper object for fetching model class info from DynamoDb table
     * @param executor
     *            ContextPassingExecutor object for running the data store calls
     */

    public DynamoDbReminderJobDataService(DynamoDBOperations dynamoDBOperations, DynamoDBMapper mapper,
            ContextPassingExecutor executor) {
        this.dynamoDBOperations = dynamoDBOperations;
        this.mapper = mapper;
        this.executor = executor;
    }

    public ReminderJob aReminderJob() {
        return new DynamoDbReminderJob();
    }

    /**
     * The loaded job only chooses the branch; in both branches the caller's object is what gets
     * written and returned.
     */
    public CompletableFuture<ReminderJob> createOrUpdateReminderJob(ReminderJob reminderJob) {
        String useCase = reminderJob.getUseCase();
        // No executor is passed to thenComposeAsync here, so this step runs on the common
        // fork-join pool, while deleteReminderJob passes executor.
        return getReminderJob(useCase).thenComposeAsync(optionalReminderJob -> optionalReminderJob.map(ignore -> update(reminderJob))
                .orElseGet(() -> add(reminderJob)))
                .exceptionally(e -> {
                    // Only the use case is logged; the cause goes to convertAndThrow instead of
                    // the log.
                    log.error("Failed to save reminder job information for usecase {}", useCase);
                    return dynamoDBOperations.convertAndThrow(e);
                });
    }

    public CompletableFuture<Void> deleteReminderJob(ReminderJob reminderJob) {
        String useCase = reminderJob.getUseCase();
        // Deletes the row as loaded from the table, not the caller's object, so the stored fields
        // and version are what delete receives; a missing row ends with the shared completed void
        // future.
        return getReminderJob(useCase)
                .thenComposeAsync(optionalReminderJob -> optionalReminderJob
                        .map(dynamoDBOperations::delete)
                        .orElse(CompletableFutures.COMPLETED_VOID_FUTURE),
                        executor).exceptionally(e -> {
                            log.error("Failed to delete reminder job for usecase {}", useCase);
                            return dynamoDBOperations.convertAndThrow(e);
                        });
    }

    /**
     * mapper.load returns null when no row has this key, which becomes an empty Optional. With the
     * mapper from the auto-configuration, reads are eventually consistent, so a job written just
     * before may not be seen yet.
     */
    public CompletableFuture<Optional<ReminderJob>> getReminderJob(String useCase) {
        return CompletableFuture.supplyAsync(
                () -> Optional.ofNullable((ReminderJob) mapper.load(DynamoDbReminderJob.class, useCase)),
                executor)
                .exceptionally(e -> {
                    log.error("Failed to fetch reminder job information for usecase {}", useCase);
                    return dynamoDBOperations.convertAndThrow(e);
                });
    }

    /**
     * Passes reminderJob.withCreatedDateAndModifiedDate() to add, then discards add's result so
     * the future yields the original reminderJob reference.
     */
    private CompletableFuture<ReminderJob> add(ReminderJob reminderJob) {
        return dynamoDBOperations.add(reminderJob.withCreatedDateAndModifiedDate()).thenApply(ignore -> reminderJob);
    }

    /**
     * Same shape as add, but uses withModifiedDate and update for a row that already exists.
     */
    private CompletableFuture<ReminderJob> update(ReminderJob reminderJob) {
        return dynamoDBOperations.update(reminderJob.withModifiedDate()).thenApply(ignore -> reminderJob);
    }

}
