/*
 * Runtime exceptions raised while a migration report is being generated, each made by a static
 * factory around one message key. Two of its key strings match MigrationReportException, and the
 * missing-state key differs from it. Only forInvalidState attaches a parameter, the current state.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration.reports;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class MigrationReportGenerationException extends FormattableRuntimeException {
    public static final String MIGRATION_STATE_MISSING = "migration.state.missing";
    public static final String MIGRATION_STATE_NOT_REPORTING = "migration.state.not.reporting";
    public static final String MIGRATION_REPORT_IN_PROGRESS = "migration.report.still.in.progress";
    public static final String MIGRATION_REPORTING_REPORT_GENERATION_FAILED = "migration.reporting.report.generation.failed";

    private static final String CURRENT_STATE = "currentstate";

    public MigrationReportGenerationException(String key) {
        super(key);
    }

    public static MigrationReportGenerationException forMissingMigrationState() {
        return new MigrationReportGenerationException(MIGRATION_STATE_MISSING);
    }

    /**
     * Reuses the in-progress key, so an existing report and a running one produce the same
     * message.
     */
    public static MigrationReportGenerationException forReportAlreadyExists() {
        return new MigrationReportGenerationException(MIGRATION_REPORT_IN_PROGRESS);
    }

    public static MigrationReportGenerationException forInvalidState(final String currentState) {
        return (MigrationReportGenerationException) new MigrationReportGenerationException(
                MIGRATION_STATE_NOT_REPORTING).addParameter(CURRENT_STATE, currentState);
    }

    /**
     * A missing evaluation calculator is reported with the general generation-failed key and no
     * parameters.
     */
    public static MigrationReportGenerationException forMissingEvaluationCalculator() {
        return new MigrationReportGenerationException(MIGRATION_REPORTING_REPORT_GENERATION_FAILED);
    }
}
