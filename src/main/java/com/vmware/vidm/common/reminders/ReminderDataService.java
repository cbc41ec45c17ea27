package com.vmware.vidm.common.reminders;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

// Interface for interacting with reminder event data
public interface ReminderDataService {
    // Creates a reminder event with the given key and due date.
    CompletableFuture<ReminderEvent> createReminderEvent(ReminderEventKey reminderEventKey, LocalDateTime dueDate);

    // Updates a reminder event with the given key and due date.
    CompletableFuture<ReminderEvent> updateReminderEvent(ReminderEventKey reminderEventKey, LocalDateTime dueDate);

    // Bulk update processed reminder events.
    CompletableFuture<Void> updateProcessedReminderEvents(Map<ReminderEventKey, ProcessedReminderEvent> processedReminderEvents);

    // Deletes a reminder event with the given key
    CompletableFuture<Void> deleteReminderEvent(ReminderEventKey reminderEventKey);

    // Gets a reminder event at the given key.
    CompletableFuture<Optional<ReminderEvent>> getReminderEvent(ReminderEventKey reminderEventKey);

    // Get a page of reminder events for a use case with due dates in the given range.
    CompletableFuture<ReminderEventResult> getReminderEventsForUseCase(String useCase, LocalDateTime startDueDate,
                                                                       LocalDateTime endDueDate, int pageSize, Optional<PreviousPageReference> pageReference);

    // Get a page of failed reminder events for a use case.
    CompletableFuture<ReminderEventResult> getFailedReminderEventsForUseCase(String useCase, int pageSize,
                                                                             Optional<PreviousPageReference> pageReference);

    /**
     * ReminderEvent is an interface and cannot be instantiated, so the implementation supplies its
     * own concrete event for callers to fill in through the with* methods.
     */
    ReminderEvent aReminderEvent();

    /**
     * Same for ReminderEventError, the implementation's concrete error type.
     */
    ReminderEventError aReminderEventError();
}
