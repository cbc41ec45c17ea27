/*
 * Reports that no migration state exists yet. Its key is the same string as
 * MigrationStateTransitionException.MISSING_MIGRATION_STATE, so both exceptions render the same
 * message.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class MigrationNotStartedException extends FormattableRuntimeException {
  private static final String MISSING_MIGRATION_STATE = "migration.state.transition.missing.migration.state";

  private MigrationNotStartedException(final String messageKey) {
    super(messageKey);
  }

  public static MigrationNotStartedException forMissingMigrationState() {
    return new MigrationNotStartedException(MISSING_MIGRATION_STATE);
  }
}
