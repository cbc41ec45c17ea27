/*
 * Builds the directory model for a sync that covers only selected groups. getModel first loads
 * every user of the directory, then fetches the groups whose distinguishedName is in the
 * groups-only set, attaching members only to those whose name is also in the members-only set.
 * Each fetched group becomes a Group carrying its non-empty attributes and member ids, and every
 * member id must already exist in the model or the build fails. A second model then keeps all
 * groups but only users who belong to at least one of them.
 */
package com.vmware.vidm.dirsynclib.sync.service;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.exception.Messages;
import com.vmware.vidm.dirsynclib.exception.SyncApiException;
import com.vmware.vidm.dirsynclib.gateway.models.SyncAttribute;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.operations.FetchOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.config.GroupQueryConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class SelectedGroupsSyncIdmServiceDirectoryDataFetcher extends AbstractIdmServiceDirectoryDataProvider
    implements IdmServiceCanonicalDirectoryDataFetcher {
    private static final Logger logger = LoggerFactory.getLogger(SelectedGroupsSyncIdmServiceDirectoryDataFetcher.class);

    /**
     * Matched case-insensitively by isDomainUserGroup; a group with this name keeps no member ids.
     */
    private static final String DOMAIN_USERS_GROUP = "Domain Users";

    @Autowired
    private FetchOperations fetchOperations;

    @Override
    public CanonicalDirectory getModel(
        String tenantId,
        String directoryId,
        DirectorySyncQueryConfig directorySyncQueryConfig,
        DirectoryConfiguration directoryConfiguration) {
        // The elapsed time is logged in whole seconds by integer division, so 1999 ms logs as 1
        // and anything under a second logs as 0.
        logger.info("SelectedGroupSync: Started pulling data from service for directoryId {} ", directoryId);
        long startTime = System.currentTimeMillis();

        CanonicalDirectory model = new CanonicalDirectory();
        // Must run before the group step, because addMemberExternalIdToTheGroup checks every
        // member id against the objects already in the model.
        addUsersToDirectoryModel(tenantId, directoryId, model);
        addGroupsToDirectoryModel(tenantId, directoryId, model, directorySyncQueryConfig);
        // Users who are not in any selected group are dropped here, after every group's member ids
        // have been collected.
        CanonicalDirectory newModel = buildNewModelWithUsersForSelectedGroupsOnly(model);
        clearInvalidExternalIdsFromGroups(newModel);
        long endTime = System.currentTimeMillis();
        logger.info("SelectedGroupSync: Time taken to fetch data from service: {} seconds", (endTime - startTime) / 1000);
        return newModel;
    }

    /**
     * Fetch users from the Idm service and add them to the canonical model.
     * This needs to be executed before adding the groups
     */
    private void addUsersToDirectoryModel(String tenantId, String directoryId, CanonicalDirectory model) {
        List<User> users = getAllUsers(tenantId, directoryId, false);
        model.addUsers(users);
    }

    @Override
    protected List<SyncGroup> getGroupsWithMembers(String tenantId, String directoryId,
                                                   GroupQueryConfig groupQueryConfig) {
        List<SyncGroup> syncGroups = getSyncGroupsFromIdm(tenantId, directoryId, groupQueryConfig);
        syncGroups.forEach(syncGroup -> {
            String groupDn = syncGroup.getAttributeSingleValue("distinguishedName");
            // The name is upper-cased before the lookup, so the configured set only matches
            // upper-case entries. Groups without a distinguishedName, or not in the members-only
            // set, get no member fetch here.
            if (Objects.nonNull(groupDn) && groupQueryConfig.getGroupIdentifiersToFetchMembersOnly()
                .contains(groupDn.toUpperCase())) {
                Map<String, String> groupMembersWithDirectness = getGroupMembersInBatch(tenantId,
                    syncGroup.getExternalId());
                syncGroup.setMembersWithDirectness(groupMembersWithDirectness);
            }
        });
        return syncGroups;
    }

    @Override
    public List<SyncGroup> getSyncGroupsFromIdm(final String tenantId,
                                                final String directoryId,
                                                final GroupQueryConfig groupQueryConfig) {
        // join blocks until the asynchronous fetch completes. A failed fetch surfaces here as an
        // exception. For example, a group named "cn=Sales,dc=corp" is kept only if
        // "CN=SALES,DC=CORP" is in the groups-only set.
        return fetchOperations.getSyncGroupsOnly(tenantId, directoryId).join().stream().filter(syncGroup ->
            (syncGroup.getAttributeSingleValue("distinguishedName") != null &&
            groupQueryConfig.getGroupIdentifiersToFetchGroupsOnly()
            .contains(syncGroup.getAttributeSingleValue("distinguishedName").toUpperCase()))
        ).collect(Collectors.toList());
    }

    private void addGroupsToDirectoryModel(
        String tenantId, String directoryId, CanonicalDirectory model,
        DirectorySyncQueryConfig directorySyncQueryConfig) throws SyncApiException {
        List<SyncGroup> syncGroups = getGroupsWithMembers(tenantId, directoryId,
            directorySyncQueryConfig.getGroupQueryConfig());
        // Steps per group: external id, then attributes, then members, then additional attributes,
        // and only then the group is added. So one group's member lookup can find only groups
        // added earlier in this loop.
        for (SyncGroup syncGroup : syncGroups) {
            Group group = new Group();
            group.setExternalId(syncGroup.getExternalId());
            setAttributesOnGroup(syncGroup, group);
            addMemberExternalIdToTheGroup(model, syncGroup, group);
            updateAdditionalAttributesForGroup(syncGroup, group);
            model.add(group);
        }
    }

    @VisibleForTesting
    void addMemberExternalIdToTheGroup(CanonicalDirectory model, SyncGroup syncGroup, Group group) {
        // Keys are member external ids; each value is that member's directness, which is copied
        // onto the group unchanged.
        for (String memberExternalId : syncGroup.getMembersWithDirectness().keySet()) {
            // Any member id not yet in the model, whether a user or a group not added yet, aborts
            // the whole model build.
            if (model.getByExternalId(memberExternalId) == null) {
                logger.error("The group with external id {} has user with external id {} which has not been synced "
                        + "as part of this directory", syncGroup.getExternalId(), memberExternalId);

                throw new SyncApiException(Messages.DIR_SYNC_INVALID_USER_REPORTED_BY_SERVICE.getFormattedMessage(group
                    .getGroupName(), syncGroup.getExternalId(), memberExternalId));
            }
            // Members of the Domain Users group are still validated above but are never recorded,
            // so that group ends with no member ids.
            if (!isDomainUserGroup(syncGroup)) {
                group.addMemberExternalId(memberExternalId, syncGroup.getMembersWithDirectness().get(memberExternalId));
            }
        }
    }

    private void setAttributesOnGroup(SyncGroup syncGroup, Group group) {
        for (SyncAttribute syncAttribute : syncGroup.getAttributes()) {
            // Attributes whose values are all empty are skipped, so the group never gets an empty
            // value set.
            Set<String> cleansedAttributeValues = getNonEmptyValues(syncAttribute.getValues());
            if (!cleansedAttributeValues.isEmpty()) {
                group.setAttribute(syncAttribute.getName(), cleansedAttributeValues);
            }
        }
    }

    /**
     * @param oldModel old model with users and groups from idm server
     * @return model will have users from all groups selected for sync and groups from group query config
     */
    private CanonicalDirectory buildNewModelWithUsersForSelectedGroupsOnly(CanonicalDirectory oldModel) {
        // Union of member ids across all groups. Duplicates collapse, so a user in three groups
        // counts once.
        Set<String> allGroupMemberExternalIds = new HashSet<>();
        oldModel.getDirectoryObjects().stream().filter(Group.class::isInstance)
            .forEach(group -> allGroupMemberExternalIds.addAll(((Group)group).getMemberExternalIds().keySet()));

        CanonicalDirectory newModel = new CanonicalDirectory();
        for (CanonicalObject canonicalObject : oldModel.getDirectoryObjects()) {
            // A user is kept only if some group lists its external id. Users who are only in
            // Domain Users are dropped, because that group records no members.
            if (canonicalObject instanceof User oldUser) {
                if (allGroupMemberExternalIds.contains(oldUser.getExternalId())) {
                    newModel.add(oldUser);
                }
            } else if (canonicalObject instanceof Group) {
                // Groups are copied as-is, and objects that are neither User nor Group are not
                // carried into the new model.
                newModel.add(canonicalObject);
            }
        }
        return newModel;
    }

    @VisibleForTesting
    boolean isDomainUserGroup(@NonNull SyncGroup syncGroup) {
        // A group with no name is never treated as Domain Users.
        String groupName = syncGroup.getName();
        if (groupName != null) {
            return groupName.equalsIgnoreCase(DOMAIN_USERS_GROUP);
        }
        return false;
    }
}
