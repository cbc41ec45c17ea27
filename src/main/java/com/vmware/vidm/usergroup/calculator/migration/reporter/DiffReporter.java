package com.vmware.vidm.usergroup.calculator.migration.reporter;

import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.DiffReportingBookmark;

import jakarta.annotation.Nullable;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for components which generate migration diff between two lists of resources.
 */
public interface DiffReporter extends Reporter {
    /**
     * Start fetching resources at index 1 in SCIM server
     */
    long DEFAULT_START_INDEX = 1;

    /**
     * Generate diff between two lists of resources
     *
     * @return a future summarizing how many resources have been processed and how
     * many of these have been added to the diff
     */
    default CompletableFuture<ProcessingResult> generateDiff(final ReportingContext reportingContext,
                                         final MigrationReporterBookmark bookmark) {
        // Completes at once with a fresh ProcessingResult, so a reporter that does not override
        // this contributes nothing to the diff.
        return CompletableFuture.completedFuture(new ProcessingResult());
    }

    /**
     * A null bookmark means a fresh run from DEFAULT_START_INDEX, since SCIM paging is 1-based. A
     * bookmark of any other subtype is rejected with IllegalArgumentException rather than
     * reinterpreted.
     */
    default DiffReportingBookmark ensureBookmark(@Nullable final MigrationReporterBookmark migrationReporterBookmark) {
        if (migrationReporterBookmark == null) {
            return new DiffReportingBookmark(DEFAULT_START_INDEX);
        }
        if (migrationReporterBookmark instanceof DiffReportingBookmark) {
            return (DiffReportingBookmark) migrationReporterBookmark;
        }
        throw new IllegalArgumentException("Bad reporter bookmark, expected DiffReportingBookmark.class, found "
                + migrationReporterBookmark.getClass());
    }
}
