/*
 * Defines a migration record that has an identity, belongs to a tenant and carries a version, and
 * holds a target system name, a current status and a transition history. Each setter has a fluent
 * with-variant that calls it and returns the same object, so updates can be chained.
 */
package com.vmware.vidm.usergroup.model.migration.state;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;

public interface MigrationState extends
    Identifiable<MigrationState>,
    TenantEntity<MigrationState>,
    Versioned<MigrationState> {

  String getTargetSystemName();

  void setTargetSystemName(final String targetSystemName);

  /**
   * Mutates this instance in place instead of building a copy, so every reference to the object
   * sees the change.
   */
  default MigrationState withTargetSystemName(final String targetSystemName) {
    this.setTargetSystemName(targetSystemName);
    return this;
  }

  MigrationStatus getStatus();

  void setStatus(final MigrationStatus status);

  default MigrationState withStatus(final MigrationStatus status) {
    this.setStatus(status);
    return this;
  }

  MigrationStateTransitionHistory getHistory();

  void setHistory(final MigrationStateTransitionHistory history);

  default MigrationState withHistory(final MigrationStateTransitionHistory history) {
    this.setHistory(history);
    return this;
  }
}
