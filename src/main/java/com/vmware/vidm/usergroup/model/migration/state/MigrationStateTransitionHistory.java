/*
 * Keeps an ordered list of status transitions for a migration, each stamped with the UTC time at
 * which it was recorded. New transitions are appended at the end, and equality and hashing depend
 * only on the list's contents.
 */
package com.vmware.vidm.usergroup.model.migration.state;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class MigrationStateTransitionHistory {

  /**
   * Starts empty, and insertion order is kept, so transitions read oldest first.
   */
  private List<MigrationStateTransition> migrationStateTransitions = new LinkedList<>();

  public List<MigrationStateTransition> getMigrationStateTransitions() {
    return migrationStateTransitions;
  }

  public MigrationStateTransitionHistory withMigrationStateTransitions(
      List<MigrationStateTransition> migrationStateTransitions) {
    // Stores the caller's list itself, so later appends change that list; a null or unmodifiable
    // list makes addMigrationStateTransition throw.
    this.migrationStateTransitions = migrationStateTransitions;
    return this;
  }

  public void addMigrationStateTransition(final MigrationStatus from, final MigrationStatus to) {
    this.migrationStateTransitions.add(
        new MigrationStateTransition(from, to, LocalDateTime.now(Clock.systemUTC())));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MigrationStateTransitionHistory that = (MigrationStateTransitionHistory) o;
    return Objects.equals(migrationStateTransitions, that.migrationStateTransitions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(migrationStateTransitions);
  }
}
