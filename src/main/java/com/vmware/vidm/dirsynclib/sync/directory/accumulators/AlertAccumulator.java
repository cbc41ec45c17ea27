/*
 * List-backed accumulator for Alert objects, used inside SyncDataAccumulator.
 */
package com.vmware.vidm.dirsynclib.sync.directory.accumulators;

import com.vmware.vidm.dirsynclib.model.directorysync.Alert;

class AlertAccumulator extends ListAccumulator<Alert> {
}
