/*
 * Runtime exceptions for a reporting run that fails validation, either because a calculator runs
 * too long or because there is not exactly one run in progress. Neither factory adds parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration.reports;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ReportingRunValidationFailureException extends FormattableRuntimeException {
    private static final String LONG_RUNNING_CALCULATOR_FAILURE = "reporting.run.failed.due.to.long.running.calculator";
    private static final String NO_OR_MULTIPLE_REPORTING_RUN_IN_PROGRESS ="unexpected.error.fetching.current.report";

    /**
     * Private, so instances come only from the two factories below.
     */
    private ReportingRunValidationFailureException(final String key) {
        super(key);
    }

    public static ReportingRunValidationFailureException forLongRunningCalculator() {
        return new ReportingRunValidationFailureException(LONG_RUNNING_CALCULATOR_FAILURE);
    }

    public static ReportingRunValidationFailureException forNoOrMultipleReportingRunInProgress() {
        return new ReportingRunValidationFailureException(NO_OR_MULTIPLE_REPORTING_RUN_IN_PROGRESS);
    }
}
