/*
 * Carries the outcome of one processing pass: a completion flag, the DiffSummary gathered so far
 * and a bookmark, each setter returning this for chaining. The summary starts as a fresh empty
 * DiffSummary, isComplete starts false, and the bookmark stays null until withBookmark is called.
 */
package com.vmware.vidm.usergroup.calculator.migration.model.diff;

import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;

public class ProcessingResult
{
    private boolean isComplete;
    private DiffSummary diffSummary = new DiffSummary();
    private MigrationReporterBookmark bookmark;

    public DiffSummary getDiffSummary()
    {
        return diffSummary;
    }

    public ProcessingResult withDiffSummary(DiffSummary diffSummary)
    {
        this.diffSummary = diffSummary;
        return this;
    }

    public MigrationReporterBookmark getBookmark()
    {
        return bookmark;
    }

    public ProcessingResult withBookmark(final MigrationReporterBookmark bookmark)
    {
        this.bookmark = bookmark;
        return this;
    }

    public boolean isComplete()
    {
        return isComplete;
    }

    public ProcessingResult setComplete(boolean complete)
    {
        isComplete = complete;
        return this;
    }
}
