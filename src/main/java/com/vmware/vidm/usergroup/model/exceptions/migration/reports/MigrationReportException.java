/*
 * Runtime exceptions for failed migration report lookups and state checks. Each static factory
 * passes one message key to FormattableRuntimeException. Only forInvalidState adds a parameter,
 * which is the current state under the name currentstate.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration.reports;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class MigrationReportException extends FormattableRuntimeException {
   public static final String MIGRATION_STATE_MISSING="migration.state.transition.missing.migration.state";
   public static final String MIGRATION_STATE_NOT_REPORTING="migration.state.not.reporting";
   public static final String MIGRATION_REPORT_IN_PROGRESS="migration.report.still.in.progress";
   /**
    * This is the same key string as MigrationReportNotFoundException.REPORT_NOT_FOUND, so both
    * exceptions resolve to one message.
    */
   public static final String MIGRATION_REPORT_NOT_FOUND = "migration.reporting.report.not.found";
   public static final String NO_MIGRATION_REPORT_IN_PROGRESS = "migration.reporting.report.not.in.progress";
   /**
    * This key is private, so callers can only get it through multipleReportsInProgress.
    */
   private static final String MORE_THAN_ONE_MIGRATION_REPORT_IN_PROGRESS = "migration.reporting.more.than.one.report.in.progress";

    /**
     * Parameter name that the message for MIGRATION_STATE_NOT_REPORTING fills with the state
     * passed to forInvalidState.
     */
    private static final String CURRENT_STATE = "currentstate";

    public MigrationReportException(String key) {
        super(key);
    }

    public static MigrationReportException forMissingMigrationState() {
        return new MigrationReportException(MIGRATION_STATE_MISSING);
    }

    public static MigrationReportException forReportInProgress() {
        return new MigrationReportException(MIGRATION_REPORT_IN_PROGRESS);
    }
    public static MigrationReportException forMissingReport() {
        return new MigrationReportException(MIGRATION_REPORT_NOT_FOUND);
    }

    public static MigrationReportException forNoReportInProgress() {
        return new MigrationReportException(NO_MIGRATION_REPORT_IN_PROGRESS);
    }

    public static MigrationReportException multipleReportsInProgress() {
        return new MigrationReportException(MORE_THAN_ONE_MIGRATION_REPORT_IN_PROGRESS);
    }

    /**
     * The cast narrows the result of addParameter back to this type, and it relies on that call
     * returning the exception it was called on.
     */
    public static MigrationReportException forInvalidState(final String currentState) {
        return (MigrationReportException) new MigrationReportException(MIGRATION_STATE_NOT_REPORTING)
            .addParameter(CURRENT_STATE, currentState);
    }
}
