/*
 * Defines reporters that detect new users or groups and resume from a page-based bookmark. The
 * default diff method does no work and completes at once with an empty ProcessingResult, so
 * implementations must override it to report anything. ensureBookmark turns a possibly null stored
 * bookmark into the typed bookmark these reporters read.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter;

import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.NewEntityReporterBookmark;

import jakarta.annotation.Nullable;

import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface for @{@link Reporter}s which detect new users or groups, and generate
 * a @{@link ProcessingResult} accordingly.
 */
@ParametersAreNonnullByDefault
public interface NewEntityReporter extends Reporter {
    /**
     * This is the last-processed-page value placed in a fresh bookmark when none was stored, so
     * that no page yet counts as processed.
     */
    int INITIAL_LAST_PROCESSED_PAGE = -1;

    default CompletableFuture<ProcessingResult> generateNewEntityDiff(final ReportingContext reportingContext,
                                         final MigrationReporterBookmark migrationReporterBookmark) {
        return CompletableFuture.completedFuture(new ProcessingResult());
    }

    /**
     * A null bookmark yields a fresh one at INITIAL_LAST_PROCESSED_PAGE. A bookmark of any other
     * subtype, such as a DiffReportingBookmark, is rejected with IllegalArgumentException rather
     * than reinterpreted.
     */
    default NewEntityReporterBookmark ensureBookmark(@Nullable final MigrationReporterBookmark migrationReporterBookmark) {
        if (migrationReporterBookmark == null) {
            return new NewEntityReporterBookmark(INITIAL_LAST_PROCESSED_PAGE);
        }
        if (migrationReporterBookmark instanceof NewEntityReporterBookmark) {
            return (NewEntityReporterBookmark) migrationReporterBookmark;
        }
        throw new IllegalArgumentException("Bad reporter bookmark, expected NewEntityReporterBookmark.class, found "
                + migrationReporterBookmark.getClass());
    }
}
