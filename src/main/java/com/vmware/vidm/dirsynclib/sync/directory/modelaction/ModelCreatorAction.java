/*
 * Shared contract for the accumulating sync steps: each doAction reads the query and directory
 * configuration and writes its results into the SyncDataAccumulator passed in, returning nothing.
 * Every empty interface in this package extends it.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;

public interface ModelCreatorAction {
    void doAction(
            DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration,
            SyncDataAccumulator resultAccumulator);
}
