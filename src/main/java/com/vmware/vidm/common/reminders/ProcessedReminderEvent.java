/*
 * Records the outcome of processing one reminder event. ReminderEventProcessor.processReminders
 * returns these, and ReminderDataService.updateProcessedReminderEvents takes them in a map keyed
 * by ReminderEventKey. The fields are private with no setters, so an instance keeps the field
 * combination its factory chose.
 */
package com.vmware.vidm.common.reminders;

import java.time.LocalDateTime;
import java.util.Optional;

public class ProcessedReminderEvent {
    private ReminderEventKey reminderEventKey;
    private LocalDateTime processedTime;
    private LocalDateTime lastFailure;
    private boolean successfullyProcessed;
    /**
     * The factories never leave this null: it is empty on the success and reset outcomes and holds
     * a value only on failure.
     */
    private Optional<ReminderEventError> error;
    private Object data;

    /**
     * Private, so the three factories below are the only way to build an instance.
     */
    private ProcessedReminderEvent(ReminderEventKey reminderEventKey,
                                   LocalDateTime processedTime,
                                   LocalDateTime lastFailure,
                                   boolean successfullyProcessed,
                                   Optional<ReminderEventError> error,
                                   Object data) {
        this.reminderEventKey = reminderEventKey;
        this.processedTime = processedTime;
        this.lastFailure = lastFailure;
        this.successfullyProcessed = successfullyProcessed;
        this.error = error;
        this.data = data;
    }

    /**
     * Success sets processedTime and data, leaves lastFailure null, and gives an empty error.
     */
    public static ProcessedReminderEvent successfulProcessedEvent(ReminderEventKey reminderEventKey,
                                                                  LocalDateTime processedTime,
                                                                  Object data) {
        return new ProcessedReminderEvent(
                reminderEventKey, processedTime, null, true, Optional.empty(), data);
    }

    /**
     * Failure sets lastFailure and error, leaves processedTime and data null, and sets
     * successfullyProcessed to false. Optional.of throws NullPointerException when error is null.
     */
    public static ProcessedReminderEvent failedProcessedEvent(ReminderEventKey reminderEventKey,
                                                              LocalDateTime lastFailure,
                                                              ReminderEventError error) {
        return new ProcessedReminderEvent(
                reminderEventKey, null, lastFailure, false, Optional.of(error), null);
    }

    /**
     * Package-private. It is flagged as successful, yet processedTime, lastFailure and data are
     * all null and the error is empty.
     */
    static ProcessedReminderEvent resetProcessedEvent(ReminderEventKey reminderEventKey) {
        return new ProcessedReminderEvent(
                reminderEventKey, null, null, true, Optional.empty(), null);
    }

    public ReminderEventKey getReminderEventKey() {
        return reminderEventKey;
    }

    public LocalDateTime getProcessedTime() {
        return processedTime;
    }

    public boolean getSuccessfullyProcessed() {
        return successfullyProcessed;
    }

    public Optional<ReminderEventError> getError() {
        return error;
    }

    public LocalDateTime getLastFailure() {
        return lastFailure;
    }

    public Object getData() {
        return data;
    }

}
