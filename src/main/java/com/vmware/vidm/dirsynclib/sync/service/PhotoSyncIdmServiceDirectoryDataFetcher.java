/*
 * Builds a user-only directory model for photo sync: users are fetched with the photo flag set,
 * domains are lowercased, and distinguished names keep their case because the DN step is turned
 * off here.
 */
package com.vmware.vidm.dirsynclib.sync.service;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PhotoSyncIdmServiceDirectoryDataFetcher extends AbstractIdmServiceDirectoryDataProvider
        implements IdmServiceCanonicalDirectoryDataFetcher {

    private static final Logger logger = LoggerFactory.getLogger(PhotoSyncIdmServiceDirectoryDataFetcher.class);

    /**
     * No groups are fetched, and the query and directory configurations are not used; the pruning
     * step runs on a model that received only users.
     */
    @Override
    public CanonicalDirectory getModel(final String tenantId, final String directoryId,
                                       final DirectorySyncQueryConfig directorySyncQueryConfig,
                                       final DirectoryConfiguration directoryConfiguration) {
        logger.info("PhotoSync: Started pulling data from service for directoryId {} ", directoryId);
        long startTime = System.currentTimeMillis();
        CanonicalDirectory model = new CanonicalDirectory();
        addUsersToDirectoryModel(tenantId, directoryId, model);
        clearInvalidExternalIdsFromGroups(model);
        long endTime = System.currentTimeMillis();
        logger.info("PhotoSync: Time taken to fetch data from service: {} seconds", (endTime - startTime) / 1000);
        return model;
    }

    private void addUsersToDirectoryModel(String tenantId, String directoryId, CanonicalDirectory model) {
        List<User> users = getAllUsers(tenantId, directoryId, true);
        model.addUsers(users);
    }

    /**
     * Left empty so updateDNsForConformity leaves every user's distinguishedName exactly as
     * fetched during photo sync.
     */
    @Override
    protected void setDNtoUser(User user) {
        // NO-OP
    }
}
