/*
 * Reports an operation attempted while the migration is in a status that does not allow it,
 * recording that status as text under the currentMigrationStatus parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;

public class MigrationInvalidStateException extends FormattableRuntimeException {
  private static final String MIGRATION_STATE_INVALID_OPERATION = "migration.state.invalid.operation";
  private static final String PARAM_CURRENT_MIGRATION_STATUS = "currentMigrationStatus";

  private MigrationInvalidStateException(final String messageKey) {
    super(messageKey);
  }

  public static MigrationInvalidStateException forInvalidState(final MigrationStatus migrationStatus) {
    final MigrationInvalidStateException exception = new MigrationInvalidStateException(MIGRATION_STATE_INVALID_OPERATION);
    // The status is converted with toString, so a null status throws NullPointerException here
    // instead of producing this exception.
    exception.addParameter(PARAM_CURRENT_MIGRATION_STATUS, migrationStatus.toString());

    return exception;
  }
}
