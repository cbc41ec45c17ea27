/*
 * Catalogues why a migration state change was refused: missing or unexpectedly present
 * provisioning config, no entities, a missing, expired or bad report, incomplete publishing, a
 * duplicate or missing migration state, or a general invalid transition. Each static factory
 * returns a new exception carrying one fixed key and no parameters. Only INVALID_STATE_TRANSITION
 * and MISSING_MIGRATION_STATE are public, so only those two keys are visible outside the class.
 * The constructor is public as well, so any key can also be passed in directly.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class MigrationStateTransitionException extends FormattableRuntimeException {

  public static final String INVALID_STATE_TRANSITION = "migration.state.transition.invalid";

  private static final String MISSING_PROVISIONING_CONFIG = "migration.state.transition.missing.provisioning.config";

  private static final String FOUND_PROVISIONING_CONFIG = "migration.state.transition.found.provisioning.config";

  private static final String NO_ENTITIES = "migration.state.transition.no.entities";

  private static final String EXPIRED_REPORT = "migration.state.transition.expired.report";

  private static final String BAD_MIGRATION_REPORT = "migration.state.transition.bad.report";

  private static final String NO_REPORT_AVAILABLE = "migration.state.transition.no.report.available";

  private static final String PUBLISHING_NOT_COMPLETE = "migration.state.transition.publishing.not.complete";

  private static final String DUPLICATE_MIGRATION_STATE = "migration.state.transition.duplicate.migration.state";

  /**
   * Same string as the key in MigrationNotStartedException, so both exceptions share one message.
   */
  public static final String MISSING_MIGRATION_STATE = "migration.state.transition.missing.migration.state";
  /**
   * Create an exception with the passed in error message key
   *
   * @param errorKey - The error key
   */
  public MigrationStateTransitionException(final String errorKey) {
    super(errorKey);
  }

  /**
   * Each factory call builds a fresh instance, and none adds parameters, so messages for these
   * keys cannot include values such as ids or times.
   */
  public static MigrationStateTransitionException forMissingProvisioningConfig() {
    return new MigrationStateTransitionException(MISSING_PROVISIONING_CONFIG);
  }

  public static MigrationStateTransitionException forFoundProvisioningConfig() {
    return new MigrationStateTransitionException(FOUND_PROVISIONING_CONFIG);
  }

  public static MigrationStateTransitionException forMissingEntities() {
    return new MigrationStateTransitionException(NO_ENTITIES);
  }

  public static MigrationStateTransitionException forExpiredReport() {
    return new MigrationStateTransitionException(EXPIRED_REPORT);
  }

  public static MigrationStateTransitionException forMissingReport() {
    return new MigrationStateTransitionException(NO_REPORT_AVAILABLE);
  }

  public static MigrationStateTransitionException forIncompletePublish() {
    return new MigrationStateTransitionException(PUBLISHING_NOT_COMPLETE);
  }

  /**
   * Despite ending in Exception, this name marks a factory like the others; it returns the generic
   * invalid-transition key.
   */
  public static MigrationStateTransitionException forInvalidStateTransitionException() {
    return new MigrationStateTransitionException(INVALID_STATE_TRANSITION);
  }

  public static MigrationStateTransitionException forDuplicateMigrationState() {
    return new MigrationStateTransitionException(DUPLICATE_MIGRATION_STATE);
  }

  public static MigrationStateTransitionException forMissingMigrationState() {
    return new MigrationStateTransitionException(MISSING_MIGRATION_STATE);
  }

  public static MigrationStateTransitionException forBadMigrationReport() {
    return new MigrationStateTransitionException(BAD_MIGRATION_REPORT);
  }

}
