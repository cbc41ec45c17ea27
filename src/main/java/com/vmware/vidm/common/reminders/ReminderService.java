/*
 * Forwards create, read, update and delete calls for reminder events to ReminderDataService,
 * starting each call on the supplied executor and flattening the nested future it returns. Create
 * and update reject a null due date before any work is submitted, and update creates the event
 * when none exists for the key.
 */
package com.vmware.vidm.common.reminders;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.concurrent.CompletableFuture.supplyAsync;

/**
 * Facade class to allow CRUD operations for reminder events. This class serves
 * as facade to manage invocation to underlying data service. Further additional
 * pre and post processing logic can be added here as per use case. This class
 * abstract data services directly exposed to business logic.
 */
public class ReminderService {

    private static final Logger log = LoggerFactory.getLogger(ReminderService.class);

    private final ReminderDataService reminderDataService;
    private final ContextPassingExecutor executor;

    public ReminderService(ReminderDataService reminderDataService, ContextPassingExecutor executor) {
        this.reminderDataService = reminderDataService;
        this.executor = executor;
    }

    public CompletableFuture<ReminderEvent> createReminderEvent(ReminderEventKey reminderEventKey,
                                                                LocalDateTime dueDate) {
        // The check runs on the caller's thread, so a null due date throws
        // IllegalArgumentException directly instead of returning a failed future.
        checkDueDateNotNull(dueDate, "Create of the reminder event failed due to a null due date.");
        // supplyAsync yields a future of a future; thenCompose with identity flattens it, and an
        // exception thrown by the data service call becomes a failed future.
        return supplyAsync(() -> {
            log.debug("Creating the reminder event {}", reminderEventKey);
            return reminderDataService.createReminderEvent(reminderEventKey, dueDate);
        }, executor).thenCompose(Function.identity());
    }

    public CompletableFuture<ReminderEvent> updateReminderEvent(ReminderEventKey reminderEventKey,
                                                                LocalDateTime dueDate) {
        checkDueDateNotNull(dueDate, "Update of the reminder event failed due to a null due date.");
        // Reads the event first, through getReminderEvent, which makes its own hop to the
        // executor. A present event is updated and an absent one is created, so callers get upsert
        // behaviour.
        return supplyAsync(() ->
                getReminderEvent(reminderEventKey)
                        .thenCompose(optionalReminderEvent ->
                                optionalReminderEvent
                                        .map(reminderEvent -> {
                                            log.debug("Updating the reminder event {}", reminderEventKey);
                                            return reminderDataService.updateReminderEvent(reminderEventKey, dueDate);
                                        })
                                        .orElseGet(() -> {
                                            log.info("Creating a new reminder event during the update operation as the existing reminder event is not found.");
                                            return reminderDataService.createReminderEvent(reminderEventKey, dueDate);
                                        })
                        ), executor)
                .thenCompose(Function.identity());
    }

    public CompletableFuture<Optional<ReminderEvent>> getReminderEvent(ReminderEventKey reminderEventKey) {
        return supplyAsync(() -> {
            log.debug("Fetching the reminder event {}", reminderEventKey);
            return reminderDataService.getReminderEvent(reminderEventKey);
        }, executor).thenCompose(Function.identity());
    }

    public CompletableFuture<Void> deleteReminderEvent(ReminderEventKey reminderEventKey) {
        return supplyAsync(() -> {
            log.debug("Deleting the reminder event {}", reminderEventKey);
            return reminderDataService.deleteReminderEvent(reminderEventKey);
        }, executor).thenCompose(Function.identity());
    }

    /**
     * Hands out the data service's error builder so callers can build errors without depending on
     * the data service.
     */
    public ReminderEventError aReminderEventError() {
        return reminderDataService.aReminderEventError();
    }

    /**
     * Logs the caller-specific message and throws a generic IllegalArgumentException, so the
     * exception text does not say which operation failed.
     */
    private static void checkDueDateNotNull(LocalDateTime dueDate, String logMessage) {
        if (dueDate == null) {
            log.error(logMessage);
            throw new IllegalArgumentException("Due date can not be null");
        }
    }

}
