/*
 * Persists the state of one reporting run in the quoted UGS_ReportingState table through JPA
 * property access. Because @Id sits on getId, the mapping is read from the getters' annotations,
 * and the plain fields carry none. Progress, run configuration and diff summary each pass through
 * their own attribute converter to and from a single column. Status is stored by enum name.
 * Tenant, config id and creation time are written on insert and left out of later updates.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.datastore.converters.DiffSummaryConverter;
import com.vmware.vidm.usergroup.datastore.converters.ReportRunConfigConverter;
import com.vmware.vidm.usergroup.datastore.converters.ReportingProgressConverter;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportRunConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingProgress;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;

import jakarta.annotation.Nonnull;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * The escaped quotes keep the table name's mixed case intact in SQL. Without them most databases
 * would fold the name to one case.
 */
@Entity
@Table(name = "\"UGS_ReportingState\"")
public class ReportingStateDb implements ReportingState {

    /**
     * No generator is declared, so the caller must assign a UUID before persisting. A null id
     * fails on the non-null key column.
     */
    private UUID id;

    private String tenantId;

    private Integer configId;

    private ReportingProgress reportingProgress;

    private ReportRunConfig reportRunConfig;

    private DiffSummary diffSummary;

    private ReportingStatus reportingStatus;

    private LocalDateTime createdTime;

    private LocalDateTime updatedTime;

    @Override
    @Id
    @Column(nullable = false)
    @Nonnull
    public UUID getId() {
        return id;
    }

    public void setId(final UUID id) {
        this.id = id;
    }

    @Column(nullable = false, updatable = false)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Fixed at insert time: a change on a loaded entity is left out of updates, so pointing at a
     * different config needs a new row.
     */
    @Column(nullable = false, updatable = false)
    public Integer getConfigId() {
        return configId;
    }

    public void setConfigId(final Integer configId) {
        this.configId = configId;
    }

    @Convert(converter = ReportingProgressConverter.class)
    public ReportingProgress getReportingProgress() {
        return reportingProgress;
    }

    public void setReportingProgress(final ReportingProgress reportingProgress) {
        this.reportingProgress = reportingProgress;
    }

    @Convert(converter = ReportRunConfigConverter.class)
    public ReportRunConfig getReportRunConfig() {
        return reportRunConfig;
    }

    public void setReportRunConfig(final ReportRunConfig reportRunConfig) {
        this.reportRunConfig = reportRunConfig;
    }

    @Convert(converter = DiffSummaryConverter.class)
    public DiffSummary getDiffSummary() {
        return diffSummary;
    }

    public void setDiffSummary(final DiffSummary diffSummary) {
        this.diffSummary = diffSummary;
    }

    /**
     * Stored as the constant's name, so renaming a ReportingStatus constant leaves old rows
     * unreadable, while reordering constants does not affect them.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    public ReportingStatus getReportingStatus() {
        return reportingStatus;
    }

    public void setReportingStatus(final ReportingStatus reportingStatus) {
        this.reportingStatus = reportingStatus;
    }

    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Column(nullable = false, updatable = false)
    public LocalDateTime getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(final LocalDateTime createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Nonnull
    public LocalDateTime getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(final LocalDateTime updatedTime) {
        this.updatedTime = updatedTime;
    }
}
