/*
 * Contract for a stored reporting record keyed by a config id, grouping the run's progress, its
 * run settings, the diff summary, an overall status and the created and updated times. It also
 * extends Identifiable and TenantEntity. Each property has an abstract getter and setter plus a
 * default with-method that calls the setter and returns this, so implementations supply only the
 * accessors and get chaining for free.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;

public interface ReportingState extends Identifiable<ReportingState>, TenantEntity<ReportingState> {
    Integer getConfigId();

    void setConfigId(final Integer configId);

    /**
     * Returns the same object typed as ReportingState, so a chain continues only through interface
     * methods whatever the implementing class.
     */
    default ReportingState withConfigID(final Integer configId) {
        setConfigId(configId);
        return this;
    }

    ReportingProgress getReportingProgress();

    void setReportingProgress(final ReportingProgress reportingProgress);

    default ReportingState withReportingProgress(final ReportingProgress reportingProgress) {
        setReportingProgress(reportingProgress);
        return this;
    }

    ReportRunConfig getReportRunConfig();

    void setReportRunConfig(final ReportRunConfig reportRunConfig);


    default ReportingState withReportRunConfig(final ReportRunConfig reportRunConfig) {
        setReportRunConfig(reportRunConfig);
        return this;
    }

    DiffSummary getDiffSummary();

    void setDiffSummary(final DiffSummary diffSummary);

    default ReportingState withDiffSummary(final DiffSummary diffSummary) {
        setDiffSummary(diffSummary);
        return this;
    }

    /**
     * Overall status of the whole run, held apart from the finer-grained stage inside the
     * reporting progress.
     */
    ReportingStatus getReportingStatus();

    void setReportingStatus(final ReportingStatus reportingStatus);

    default ReportingState withReportingStatus(final ReportingStatus reportingStatus) {
        setReportingStatus(reportingStatus);
        return this;
    }

    LocalDateTime getCreatedTime();

    void setCreatedTime(final LocalDateTime createdTime);

    default ReportingState withCreatedTime(final LocalDateTime createdTime) {
        setCreatedTime(createdTime);
        return this;
    }

    /**
     * Only the update time is marked Nullable, so it alone may be unset; its setter and
     * with-method accept null to clear it.
     */
    @Nullable
    LocalDateTime getUpdatedTime();

    void setUpdatedTime(@Nullable final LocalDateTime updatedTime);

    default ReportingState withUpdatedTime(@Nullable final LocalDateTime updatedTime) {
        setUpdatedTime(updatedTime);
        return this;
    }
}
