package com.vmware.vidm.common.reminders;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface ReminderJobDataService {
  // Creates or updates the reminderJob.
  CompletableFuture<ReminderJob> createOrUpdateReminderJob(ReminderJob reminderJob);

  // Deletes the reminder job with a matching use case.
  CompletableFuture<Void> deleteReminderJob(ReminderJob reminderJob);

  // Gets reminder job for use case. Empty if reminderJob does not exist.
  CompletableFuture<Optional<ReminderJob>> getReminderJob(String useCase);

  /**
   * ReminderJob is an interface, so the implementation supplies a concrete instance for callers to
   * fill in.
   */
  ReminderJob aReminderJob();
}
