/*
 * Contract for building a CanonicalDirectory of one tenant's directory from identity service data,
 * implemented by the full-sync and photo-sync fetchers.
 */
package com.vmware.vidm.dirsynclib.sync.service;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;

public interface IdmServiceCanonicalDirectoryDataFetcher {
    CanonicalDirectory getModel(String tenantId, String directoryId, DirectorySyncQueryConfig directorySyncQueryConfig,
                                DirectoryConfiguration directoryConfiguration);
}
