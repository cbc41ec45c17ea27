/*
 * Runtime exception for a migration report that cannot be found; its single factory builds it with
 * REPORT_NOT_FOUND and no parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration.reports;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class MigrationReportNotFoundException extends FormattableRuntimeException {
    public static final String REPORT_NOT_FOUND = "migration.reporting.report.not.found";
    
    public MigrationReportNotFoundException(String key) {
        super(key);
    }

    public static MigrationReportNotFoundException forReportingConfigNotFound() {
        return new MigrationReportNotFoundException(REPORT_NOT_FOUND);
    }
}
