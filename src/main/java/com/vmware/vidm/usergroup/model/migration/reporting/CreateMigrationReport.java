/*
 * Mutable request object that pairs the name of a target system with the run settings for a
 * report. Plain setters and chaining with-methods write the same two fields, so either style can
 * build it.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

public class CreateMigrationReport {
    private String targetSystemName;
    private ReportRunConfig reportRunConfig;

    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    public ReportRunConfig getReportRunConfig() {
        return reportRunConfig;
    }

    public void setReportRunConfig(ReportRunConfig reportRunConfig) {
        this.reportRunConfig = reportRunConfig;
    }

    /**
     * Chaining variant of the setter: it changes this instance and returns it rather than making a
     * copy.
     */
    public CreateMigrationReport withTargetSystemName(final String targetSystemName) {
        this.targetSystemName = targetSystemName;
        return this;
    }

    public CreateMigrationReport withReportRunConfig(final ReportRunConfig reportRunConfig) {
        this.reportRunConfig = reportRunConfig;
        return this;
    }
}
