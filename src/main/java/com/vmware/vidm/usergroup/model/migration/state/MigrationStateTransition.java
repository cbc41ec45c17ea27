/*
 * Records a move between two MigrationStatus values together with a LocalDateTime. equals and
 * hashCode use all three fields, so two records of the same move at different times are different
 * objects for sets and maps. withTimestamp changes this instance in place, so a transition held in
 * a hashed collection must not be retimed while it is there.
 */
package com.vmware.vidm.usergroup.model.migration.state;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * One change of a migration from one status to another, with the UTC time it was last made.
 */
public class MigrationStateTransition {

  private MigrationStatus from;
  private MigrationStatus to;
  /**
   * LocalDateTime carries no zone, so that it holds UTC rests on the caller that sets it.
   */
  private LocalDateTime timestamp;

  public MigrationStateTransition() {
  }

  public MigrationStateTransition(final MigrationStatus from, final MigrationStatus to,
      final LocalDateTime timestamp) {
    this.from = from;
    this.to = to;
    this.timestamp = timestamp;
  }

  public MigrationStatus getFrom() {
    return from;
  }

  public void setFrom(MigrationStatus from) {
    this.from = from;
  }

  public MigrationStatus getTo() {
    return to;
  }

  public void setTo(MigrationStatus to) {
    this.to = to;
  }

  public LocalDateTime getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(LocalDateTime timestamp) {
    this.timestamp = timestamp;
  }

  public MigrationStateTransition withTimestamp(final LocalDateTime timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MigrationStateTransition that = (MigrationStateTransition) o;
    // from and to are compared by reference. Timestamps are compared with Objects.equals, so two
    // null timestamps count as equal.
    return from == that.from && to == that.to && Objects.equals(timestamp, that.timestamp);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal transitions get equal hashes. A
    // null field hashes as 0.
    return Objects.hash(from, to, timestamp);
  }

  @Override
  public String toString() {
    return "MigrationStateTransition{from=" + from + ", to=" + to + ", timestamp=" + timestamp + "}";
  }
}
