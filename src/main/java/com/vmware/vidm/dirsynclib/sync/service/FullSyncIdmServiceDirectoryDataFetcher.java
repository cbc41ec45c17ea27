/*
 * Builds a complete directory model for full sync from the identity service: all users first, then
 * every group with its members, then pruning of member and parent ids that point outside the
 * model. Groups are built here rather than through the shared transform so that each member id is
 * checked against the model, and an unknown member aborts the sync with SyncApiException.
 */
package com.vmware.vidm.dirsynclib.sync.service;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.exception.SyncApiException;
import com.vmware.vidm.dirsynclib.gateway.models.SyncAttribute;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FullSyncIdmServiceDirectoryDataFetcher extends AbstractIdmServiceDirectoryDataProvider
        implements IdmServiceCanonicalDirectoryDataFetcher {

    private static final Logger logger = LoggerFactory.getLogger(FullSyncIdmServiceDirectoryDataFetcher.class);

    /**
     * Order matters: users must be in the model before groups, because each group member is
     * checked against it. Elapsed time is logged in whole seconds by integer division, so 1999 ms
     * reports 1.
     */
    @Override
    public CanonicalDirectory getModel(final String tenantId, final String directoryId,
                                       final DirectorySyncQueryConfig directorySyncQueryConfig,
                                       final DirectoryConfiguration directoryConfiguration) throws SyncApiException {
        logger.info("FullSync: Started pulling data from service for directoryId {} ", directoryId);
        long startTime = System.currentTimeMillis();
        CanonicalDirectory model = new CanonicalDirectory();
        addUsersToDirectoryModel(tenantId, directoryId, model);
        addGroupsToDirectoryModel(tenantId, directoryId, model, directorySyncQueryConfig);
        clearInvalidExternalIdsFromGroups(model);
        long endTime = System.currentTimeMillis();
        logger.info("FullSync: Time taken to fetch data from service: {} seconds", (endTime - startTime) / 1000);
        return model;
    }

    private void addUsersToDirectoryModel(String tenantId, String directoryId, CanonicalDirectory model) {
        List<User> users = getAllUsers(tenantId, directoryId, false);
        model.addUsers(users);
    }

    private void addGroupsToDirectoryModel(String tenantId, String directoryId, CanonicalDirectory model,
                                           DirectorySyncQueryConfig directorySyncQueryConfig)
            throws SyncApiException {
        List<SyncGroup> syncGroups = getGroupsWithMembers(tenantId, directoryId,
                 directorySyncQueryConfig.getGroupQueryConfig());
        for (SyncGroup syncGroup : syncGroups) {
            Group group = new Group();
            group.setExternalId(syncGroup.getExternalId());
            for (SyncAttribute syncAttribute : syncGroup.getAttributes()) {
                Set<String> cleansedAttributeValues = getNonEmptyValues(syncAttribute.getValues());
                if (!cleansedAttributeValues.isEmpty()) {
                    group.setAttribute(syncAttribute.getName(), cleansedAttributeValues);
                }
            }
            // Each member is validated before it is added, so one member missing from the model
            // throws and no model is returned.
            for (String memberExternalId : syncGroup.getMembersWithDirectness().keySet()) {
                checkValidityOfGroupsToMembers(model, group, memberExternalId);
                group.addMemberExternalId(memberExternalId,
                            syncGroup.getMembersWithDirectness().get(memberExternalId));
            }
            updateAdditionalAttributesForGroup(syncGroup, group);
            model.add(group);
        }
    }

}
