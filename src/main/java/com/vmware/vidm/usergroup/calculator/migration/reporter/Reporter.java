/*
 * Each reporter exposes one ReportingStage, the key ReporterProvider indexes it by.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter;

import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;

public interface Reporter {
    ReportingStage getReportingStage();
}
