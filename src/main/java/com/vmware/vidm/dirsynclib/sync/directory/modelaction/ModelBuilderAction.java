/*
 * Contract for turning everything gathered in a SyncDataAccumulator into a CanonicalDirectory,
 * returned wrapped in WithAlerts so alerts travel with it.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;

public interface ModelBuilderAction {
    WithAlerts<CanonicalDirectory> buildModel(SyncDataAccumulator resultAccumulator);
}
