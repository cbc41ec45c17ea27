package com.vmware.vidm.dirsynclib.sync.service;

import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;

/**
 * Pushes sync execution results back to hc.
 */
public interface SyncExecutionStoringService {
    /**
     *
     * Waits for any previous save to finish and
     * then starts saving the sync results
     * to hc asynchronously.
     *
     * @param syncExecution sync execution object
     * @param executedSyncActionPlanWithAlerts result of sync which was executed
     */
    void storeExecutedSyncActionPlanWithAlerts(final SyncExecution syncExecution,
                                               final WithAlerts<SyncActionPlan> executedSyncActionPlanWithAlerts);

    /**
     * Waits for previous call sync execution save in HC if any
     */
    void waitToCompleteSave();
}
