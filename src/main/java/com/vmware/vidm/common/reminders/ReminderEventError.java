package com.vmware.vidm.common.reminders;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.Nullable;

/*
 * Interface containing the details of the last failed event for this reminder
 *
 * The key and message are descriptive strings for what the error was. The
 * http status code is optional.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public interface ReminderEventError {
  /**
   * Boxed Integer so it can be null, because the HTTP status is optional.
   */
  @Nullable
  public Integer getHttpStatusCode();
  public void setHttpStatusCode(Integer httpStatusCode);

  public String getKey();
  public void setKey(String key);

  public String getMessage();
  public void setMessage(String message);

  /**
   * Mutates this instance and returns it, for chaining with the other with* methods.
   */
  default ReminderEventError withHttpStatusCode(Integer httpStatusCode) {
    setHttpStatusCode(httpStatusCode);
    return this;
  }

  default ReminderEventError withKey(String key) {
    setKey(key);
    return this;
  }

  default ReminderEventError withMessage(String message) {
    setMessage(message);
    return this;
  }
}
