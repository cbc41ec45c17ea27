/*
 * Bookmark that stores the last processed page as an int and bases equality and hashing on that
 * page alone.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;

import java.util.Objects;

public class NewEntityReporterBookmark implements MigrationReporterBookmark {
    private int lastProcessedPage;

    /**
     * The no-argument constructor leaves the page at 0, so it equals a bookmark built with page 0.
     */
    public NewEntityReporterBookmark() {}

    public NewEntityReporterBookmark(final int lastProcessedPage) {
        this.lastProcessedPage = lastProcessedPage;
    }

    public int getLastProcessedPage() {
        return lastProcessedPage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so this never equals a DiffReportingBookmark, even one
        // holding the same number.
        if (null == o || getClass() != o.getClass()) return false;
        NewEntityReporterBookmark that = (NewEntityReporterBookmark) o;
        return lastProcessedPage == that.lastProcessedPage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lastProcessedPage);
    }
}
