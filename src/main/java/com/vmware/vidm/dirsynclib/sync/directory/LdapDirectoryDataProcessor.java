/*
 * Contract for processing a sync query against a directory configuration as part of a given
 * SyncExecution, returning nothing.
 */
package com.vmware.vidm.dirsynclib.sync.directory;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;

public interface LdapDirectoryDataProcessor {
    void process(final DirectorySyncQueryConfig directorySyncQueryConfig,
            final DirectoryConfiguration directoryConfig, final SyncExecution syncExecution);
}
