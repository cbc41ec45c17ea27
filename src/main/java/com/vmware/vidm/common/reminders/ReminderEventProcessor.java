package com.vmware.vidm.common.reminders;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for the ReminderEventProcessor
 * Generic interface consumer apps can implement to process custom ReminderEvents and send reminders.
 * The processor should process each reminder event accordingly and return the processed events,
 * successful or failed.
 * */

public interface ReminderEventProcessor {

  /** Processes a list of reminder events and returns a future containing the processed reminder events.
   *  @param batchProcessingTimeout the maximum duration the processor can run.
   *  @param reminderEvents a list of reminders due to be processed.
   *  @return a future containing the list of ProcessedReminderEvents
  */
  public CompletableFuture<List<ProcessedReminderEvent>> processReminders(Duration batchProcessingTimeout,
                                                                          List<ReminderEvent> reminderEvents);

  /**  The use case corresponding to the processor
   *   @return the use case for the reminder processor.
   */

  public String getUseCase();
}
