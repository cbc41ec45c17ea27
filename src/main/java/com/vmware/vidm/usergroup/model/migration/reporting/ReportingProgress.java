/*
 * Tracks where a report run stands: the current stage, an optional bookmark within it, a base path
 * for report output and an optional failure reason key. It is built by chaining with-methods that
 * change and return the same instance. Parameters are non-null by default unless marked Nullable,
 * so only the bookmark and the failure key may be set to null.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;

import jakarta.annotation.Nullable;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ReportingProgress {
    private ReportingStage currentReportingStage;
    /**
     * Typed as the interface, so it can hold either bookmark kind, and equality then defers to
     * that bookmark's own equals.
     */
    private MigrationReporterBookmark bookmark;
    private String baseReportPath;
    private String failureReasonKey;

    public ReportingStage getCurrentReportingStage() {
        return currentReportingStage;
    }

    public ReportingProgress withCurrentReportingStage(final ReportingStage currentReportingStage) {
        this.currentReportingStage = currentReportingStage;
        return this;
    }

    @Nullable
    public MigrationReporterBookmark getBookmark() {
        return bookmark;
    }

    /**
     * Null is allowed here and clears any earlier bookmark.
     */
    public ReportingProgress withBookmark(@Nullable final MigrationReporterBookmark bookmark) {
        this.bookmark = bookmark;
        return this;
    }

    public String getBaseReportPath() {
        return baseReportPath;
    }

    public ReportingProgress withBaseReportPath(final String baseReportPath) {
        this.baseReportPath = baseReportPath;
        return this;
    }

    @Nullable
    public String getFailureReasonKey() {
        return failureReasonKey;
    }

    public ReportingProgress withFailureReasonKey(@Nullable final String failureReasonKey) {
        this.failureReasonKey = failureReasonKey;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;
        ReportingProgress that = (ReportingProgress) o;
        // The stage is an enum, so identity comparison is enough; the other three fields use the
        // null-tolerant Objects.equals.
        return currentReportingStage == that.currentReportingStage && Objects.equals(
                bookmark, that.bookmark) && Objects.equals(baseReportPath, that.baseReportPath)
                && Objects.equals(failureReasonKey, that.failureReasonKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(currentReportingStage, bookmark, baseReportPath, failureReasonKey);
    }
}
