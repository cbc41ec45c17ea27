/*
 * Ordered steps of a report run, with next() advancing along a fixed list and refusing to go past
 * COMPLETE.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationCalculationException;

import java.util.List;

public enum ReportingStage {
    PROCESS_GROUP_DIFF,
    PROCESS_USER_AND_MEMBERSHIP_DIFF,
    PROCESS_NEW_GROUP,
    PROCESS_NEW_USER,
    PROCESS_NEW_MEMBERSHIP,
    POST_PROCESS,
    COMPLETE;

    private static final List<ReportingStage> orderedReportingStages = List.of(
            PROCESS_GROUP_DIFF,
            PROCESS_USER_AND_MEMBERSHIP_DIFF,
            PROCESS_NEW_GROUP,
            PROCESS_NEW_USER,
            PROCESS_NEW_MEMBERSHIP,
            POST_PROCESS,
            COMPLETE);

    /**
     * Finds this stage's position in the list and returns the one after it. For example,
     * PROCESS_NEW_USER at index 3 yields PROCESS_NEW_MEMBERSHIP at index 4, while COMPLETE at
     * index 6 meets 6 >= 6 and throws MigrationCalculationException.
     */
    public ReportingStage next() {
        int i = orderedReportingStages.indexOf(this);
        if (i >= orderedReportingStages.size() - 1) {
            throw new MigrationCalculationException("No more ReportingStage present after this index : " + i);
        }

        return orderedReportingStages.get(i + 1);
    }
}
