/*
 * Adds a version number and created and modified timestamps to model objects and marks the type as
 * auditable. The two default methods stamp the current time from the system UTC clock.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import java.time.Clock;
import java.time.LocalDateTime;

@Auditable
public interface Versioned {
  /**
   * Version and dates are excluded from auditing on their getters, so their automatic changes are
   * not recorded as audited changes.
   */
  @SuppressAudit
  Long getVersion();

  void setVersion(Long version);

  @SuppressAudit
  LocalDateTime getCreatedDate();

  void setCreatedDate(LocalDateTime createdDate);

  @SuppressAudit
  LocalDateTime getModifiedDate();

  void setModifiedDate(LocalDateTime modifiedDate);

  /**
   * Uses a single time reading for both fields, so a new record starts with created equal to
   * modified.
   */
  default Versioned withCreatedDate() {
    LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
    setCreatedDate(localDateTime);
    setModifiedDate(localDateTime);
    return this;
  }

  /**
   * Touches only the modified date and leaves the created date as it was.
   */
  default Versioned withModifiedDate() {
    LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
    setModifiedDate(localDateTime);
    return this;
  }
}
