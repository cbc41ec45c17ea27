/*
 * Telemetry record for one migration run, adding run id, status, failure reason and vCenter host
 * name to the base ids. Each getter and setter pair carries the same snake_case key, so the JSON
 * name is fixed in both directions.
 */
package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class MigrationTelemetryData extends BaseTelemetryData {
    private String migrationRunId;
    private String migrationStatus;
    /**
     * No default and no link to migrationStatus is kept here, so it stays null until a caller sets
     * it, whatever the status is.
     */
    private String failureReason;
    private String vcenterHostname;

    @JsonProperty("migration_run_id")
    public String getMigrationRunId() {
        return migrationRunId;
    }

    @JsonProperty("migration_run_id")
    public void setMigrationRunId(String migrationRunId) {
        this.migrationRunId = migrationRunId;
    }

    @JsonProperty("migration_status")
    public String getMigrationStatus() {
        return migrationStatus;
    }

    @JsonProperty("migration_status")
    public void setMigrationStatus(String migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    @JsonProperty("failure_reason")
    public String getFailureReason() {
        return failureReason;
    }

    @JsonProperty("failure_reason")
    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    @JsonProperty("vcenter_hostname")
    public String getVcenterHostname() {
        return vcenterHostname;
    }

    @JsonProperty("vcenter_hostname")
    public void setVcenterHostname(String vcenterHostname) {
        this.vcenterHostname = vcenterHostname;
    }
}
