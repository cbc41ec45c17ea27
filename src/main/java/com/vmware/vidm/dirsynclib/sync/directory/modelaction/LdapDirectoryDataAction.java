/*
 * Contract for a step that acts on directory data using the query settings, the directory settings
 * and a SyncExecution; unlike ModelCreatorAction, it receives no SyncDataAccumulator and returns
 * nothing.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;

public interface LdapDirectoryDataAction {
    void doAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
            final DirectoryConfiguration directoryConfiguration,
            final SyncExecution syncExecution);
}
