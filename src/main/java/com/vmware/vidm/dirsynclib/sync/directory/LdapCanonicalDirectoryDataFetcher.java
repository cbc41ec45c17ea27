/*
 * Contract for producing a canonical directory model, with any alerts, from a sync query config
 * and a directory configuration.
 */
package com.vmware.vidm.dirsynclib.sync.directory;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;

public interface LdapCanonicalDirectoryDataFetcher {
    WithAlerts<CanonicalDirectory> getModel(DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfig);
}
