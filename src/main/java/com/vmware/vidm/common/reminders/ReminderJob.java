package com.vmware.vidm.common.reminders;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

/**
 * One record per use case, keyed by getUseCase, holding the start time of the last successful run.
 */
public interface ReminderJob extends Versioned<ReminderJob> {
  // The identifier grouping reminderJobs for this use case
  @NotNull
  public String getUseCase();
  public void setUseCase(String useCase);

  // The start time of the last successful run.
  @NotNull
  public LocalDateTime getLastSuccessfulRunStartTime();
  /**
   * The stored value is the run's start time, not its end time.
   */
  public void setLastSuccessfulRunStartTime(LocalDateTime lastSuccessfulRunTime);

  default ReminderJob withUseCase(String useCase) {
    setUseCase(useCase);
    return this;
  }

  default ReminderJob withLastSuccessfulRunStartTime(LocalDateTime lastRunStartTime) {
    setLastSuccessfulRunStartTime(lastRunStartTime);
    return this;
  }
}
