/*
 * Bookmark that records a single long index, and two bookmarks are equal and hash alike exactly
 * when their indexes match.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;

import java.util.Objects;

public class DiffReportingBookmark implements MigrationReporterBookmark {
    private long lastProcessedIndex;

    /**
     * The no-argument constructor leaves the index at 0.
     */
    public DiffReportingBookmark(){}

    public DiffReportingBookmark(final long lastProcessedIndex) {
        this.lastProcessedIndex = lastProcessedIndex;
    }

    public long getLastProcessedIndex() {
        return lastProcessedIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this compares getClass rather than using instanceof, a subclass instance with
        // the same index is not equal.
        if (null == o || getClass() != o.getClass()) return false;
        DiffReportingBookmark that = (DiffReportingBookmark) o;
        return lastProcessedIndex == that.lastProcessedIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lastProcessedIndex);
    }
}
