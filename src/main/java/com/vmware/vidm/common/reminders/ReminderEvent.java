/*
 * Describes a stored reminder as a versioned record identified by useCase, tenantId and
 * reminderId. ReminderEventKey.fromReminderEvent copies exactly these three fields. Each field has
 * a plain setter and a default with* method that calls it and returns this, so chained calls
 * mutate one instance. The @NotNull and @Nullable marks separate the required fields from the
 * optional ones.
 */
package com.vmware.vidm.common.reminders;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.Optional;

public interface ReminderEvent extends com.vmware.vidm.common.reminders.Versioned<ReminderEvent> {

  // The identifier grouping this reminder with other reminders from the application
  @NotNull
  public String getUseCase();
  public void setUseCase(String useCase);

  // The tenantId of the entity these reminders correspond to.
  @NotNull
  public String getTenantId();
  public void setTenantId(String tenantId);

  // The reminder id.
  @NotNull
  public String getReminderId();
  public void setReminderId(String reminderId);

  /**
   * Due date is the field that getReminderEventsForUseCase filters on between its start and end
   * bounds.
   */
  @NotNull
  public LocalDateTime getDueDate();
  public void setDueDate(LocalDateTime dueDate);

  @Nullable
  public LocalDateTime getLastReminderSent();
  public void setLastReminderSent(LocalDateTime lastReminderSent);

  @Nullable
  public LocalDateTime getLastFailure();
  public void setLastFailure(LocalDateTime lastFailure);

  // Expiry time of the record
  @Nullable
  public LocalDateTime getRecordTtl();
  public void setRecordTtl(LocalDateTime recordTtl);

  /**
   * Data is untyped here; its contents are up to the implementation and the processor that reads
   * it.
   */
  @Nullable
  public Object getData();
  public void setData(Object data);

  /**
   * The getter wraps the error in an Optional, while the setter takes the bare error.
   */
  public Optional<ReminderEventError> getLastError();
  public void setLastError(ReminderEventError lastError);

  /**
   * Every with* method mutates and returns the same object rather than a copy, so a chained
   * builder changes the caller's instance too.
   */
  default ReminderEvent withReminderId(String reminderId) {
    setReminderId(reminderId);
    return this;
  }

  default ReminderEvent withUseCase(String useCase) {
    setUseCase(useCase);
    return this;
  }

  default ReminderEvent withTenantId(String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  default ReminderEvent withDueDate(LocalDateTime dueDate) {
    setDueDate(dueDate);
    return this;
  }

  default ReminderEvent withLastReminderSent(LocalDateTime lastReminderSent) {
    setLastReminderSent(lastReminderSent);
    return this;
  }

  default ReminderEvent withLastFailure(LocalDateTime lastFailure) {
    setLastFailure(lastFailure);
    return this;
  }

  default ReminderEvent withRecordTtl(LocalDateTime recordTtl) {
    setRecordTtl(recordTtl);
    return this;
  }

  default ReminderEvent withData(Object data) {
    setData(data);
    return this;
  }

  default ReminderEvent withLastError(ReminderEventError lastError) {
    setLastError(lastError);
    return this;
  }
}
