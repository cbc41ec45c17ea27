/*
 * Turns users and groups fetched from the identity service through FetchOperations into User and
 * Group models for directory sync, and normalizes them. User paths build each User from its
 * attributes, dropping blank values and excluded MFA attributes, then uppercase distinguished
 * names when no user has a managerDN and lowercase domains. Group paths fetch groups, attach
 * member maps with directness, copy parent ids, uppercase DNs and lowercase domains. Subclasses
 * assemble a CanonicalDirectory from these results and can prune member and parent ids that point
 * outside it. Every fetch blocks on its future with join.
 */
package com.vmware.vidm.dirsynclib.sync.service;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.exception.Messages;
import com.vmware.vidm.dirsynclib.exception.SyncApiException;
import com.vmware.vidm.dirsynclib.gateway.models.SyncAttribute;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.dirsynclib.gateway.operations.FetchOperations;
import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.config.GroupQueryConfig;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base holding the shared fetch and normalization steps; both injected beans must be set
 * before any fetch method runs.
 */
public abstract class AbstractIdmServiceDirectoryDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(com.vmware.vidm.dirsynclib.sync.service.AbstractIdmServiceDirectoryDataProvider.class);
    public static final String HORIZON_DOMAIN_ATTRIBUTE = "domain";
    /**
     * Matched exactly and case-sensitively against the raw attribute name; a user attribute in
     * this list is never copied onto the User, even when it has values. Group attributes are not
     * filtered by this list.
     */
    private static final List<String> excludedAttributesFromHorizon = List.of("mfaPhoneNumber", "mfaId");

    @Autowired
    private FetchOperations directorySyncFetchOperations;

    /**
     * Supplies the user and group-member pull batch sizes that decide when the paging loops stop.
     */
    @Autowired
    private SyncBatchConfiguration syncBatchConfiguration;

    private static boolean isExcludedValues(String sanitizedAttributeName) {
        return excludedAttributesFromHorizon.contains(sanitizedAttributeName);
    }

    /**
     * Collects users by repeated fetches, keeping only the first SyncUser for each external id,
     * then normalizes DNs and domains over the whole list at once. The loop ends when a fetch
     * yields no unseen external id or its size differs from the user pull batch size. For a batch
     * size of 100, a first fetch of 100 new users repeats, and a second fetch returning the same
     * 100 adds nothing and stops, so the unseen-id check is what ends the loop when results
     * repeat.
     */
    protected List<User> getAllUsers(String tenantId, String directoryId, boolean isPhotoSync) {
        List<User> users = new ArrayList<>();
        int start = 0;
        List<SyncUser> syncUsers;
        Set<String> seenExternalIds = new HashSet<>();
        boolean addedNew;
        do {
            syncUsers = directorySyncFetchOperations.getSyncUsers(tenantId, directoryId, isPhotoSync).join();
            addedNew = false;
            for (SyncUser syncUser : syncUsers) {
                // Set.add returns false for an id already seen, so duplicates within or across
                // fetches are skipped; a null external id is accepted once.
                if (!seenExternalIds.add(syncUser.getExternalId())) {
                    continue;
                }
                addedNew = true;
                User user = createUserFromIdmUser(syncUser);
                users.add(user);
            }
            start += syncBatchConfiguration.getUserSyncPullBatchSize();
        } while (addedNew && syncUsers.size() == syncBatchConfiguration.getUserSyncPullBatchSize());
        // DN handling must see the full list, since one user with managerDN turns uppercasing off
        // for every user.
        updateDNsForConformity(users);
        updateUsersDomainsCaseForConformity(users);
        logger.info("Retrieved {} users from IDM", users.size());
        logger.debug("Users retrieved from IDM {}", users.stream().map(User::toString).collect(Collectors.toList()));
        return users;
    }

    /**
     * Fetches only the given external ids in one call, with no paging or duplicate filtering, and
     * applies the same DN and domain normalization as getAllUsers.
     */
    protected List<User> getUsersByTenantIdAndDirectoryIdAndExternalIds(String tenantId, String directoryId, boolean isPhotoSync, List<String> externalIds) {
        List<User> users = new ArrayList<>();
        List<SyncUser> syncUsers = directorySyncFetchOperations.getSyncUsersByExternalIds(tenantId, directoryId, isPhotoSync, externalIds).join();
        for (SyncUser syncUser : syncUsers) {
            users.add(createUserFromIdmUser(syncUser));
        }
        updateDNsForConformity(users);
        updateUsersDomainsCaseForConformity(users);
        logger.info("Retrieved {} users from IDM", users.size());
        logger.debug("Users retrieved from IDM {}", users.stream().map(User::toString).collect(Collectors.toList()));
        return users;
    }

    /**
     * Builds Users from a single fetch call, without the DN or domain normalization that the other
     * user fetches apply.
     */
    protected List<User> getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(java.util.UUID directoryId, String tenantId, int pageSize, ProvisioningStatus provisioningStatus) {
        List<User> users = new ArrayList<>();
        List<SyncUser> syncUsers = directorySyncFetchOperations.getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(tenantId, directoryId, pageSize, provisioningStatus).join();
        for (SyncUser syncUser : syncUsers) {
            User user = createUserFromIdmUser(syncUser);
            users.add(user);
        }
        return users;
    }

    public void updateUsersDomainsCaseForConformity(List<User> users) {
        for (User user : users) {
            setDomainsLowerCaseForUser(user);
        }
    }

    /**
     * Lowercases the domain attribute only when it has non-blank text, e.g. "Corp.Example" becomes
     * "corp.example"; blank or missing values are left as they are.
     */
    private void setDomainsLowerCaseForUser(User user) {
        if (StringUtils.isNotBlank(user.getOneAttributeValue(HORIZON_DOMAIN_ATTRIBUTE))) {
            user.setOneAttributeValue(HORIZON_DOMAIN_ATTRIBUTE, user.getOneAttributeValue(HORIZON_DOMAIN_ATTRIBUTE).toLowerCase());
        }
    }

    /**
     * Copies the external id and each attribute whose cleaned value set is non-empty and whose
     * name is not excluded; duplicate values collapse in the Set.
     */
    private User createUserFromIdmUser(SyncUser syncUser) {
        User user = new User();
        user.setExternalId(syncUser.getExternalId());
        for (SyncAttribute syncAttribute : syncUser.getAttributes()) {
            Set<String> cleansedValues = getNonEmptyValues(syncAttribute.getValues());
            // Attributes with no usable value or an excluded name are skipped, so they are absent
            // on the User rather than present and empty.
            if (!CollectionUtils.isNotEmpty(cleansedValues) || isExcludedValues(syncAttribute.getName())){
                // Do nothing
            } else {
                user.setAttribute(syncAttribute.getName(), cleansedValues);
            }
        }
        return user;
    }

    /**
     * Uppercases distinguished names only when no user in the list carries a managerDN attribute;
     * with three users where one has managerDN, every DN keeps its case.
     */
    private void updateDNsForConformity(List<User> users) {
        boolean isManagerDNApplicable = shouldConvertUserDnToUppercaseForConformity(users);
        if (!isManagerDNApplicable) {
            for (User user : users) {
                setDNtoUser(user);
            }
        }
    }

    /**
     * Returns true as soon as any user has a non-null managerDN value; an empty list yields false,
     * which lets updateDNsForConformity loop over no users.
     */
    private boolean shouldConvertUserDnToUppercaseForConformity(List<User> users) {
        boolean isManagerDNApplicable = false;
        for (User user : users) {
            if (user.getOneAttributeValue("managerDN") != null) {
                isManagerDNApplicable = true;
                break;
            }
        }
        return isManagerDNApplicable;
    }

    /**
     * Rewrites the distinguishedName attribute in uppercase when it is non-blank; subclasses
     * override this to change or skip DN normalization.
     */
    protected void setDNtoUser(User user) {
        if (StringUtils.isNotBlank(user.getDistinguishedName())) {
            user.setOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name(),
                    user.getDistinguishedName().toUpperCase());
        }
    }

    /**
     * Repeatedly requests the members of a single group and merges them into one map keyed by
     * member external id, where a repeated key takes the later directness value. The loop
     * continues only while the returned map's size equals the group-member pull batch size and the
     * merge added new keys, so a fetch that brings nothing new ends it. A group absent from the
     * result contributes no members, giving an empty map.
     */
    protected Map<String, String> getGroupMembersInBatch(String tenantId, String groupExternalId) {
        Map<String, String> allMembers = new HashMap<>();
        int start = 0;
        int size = syncBatchConfiguration.getGroupMembersPullBatchSize();
        Map<String, Map<String, String>> currentBatch;
        int previousCount;
        do {
            previousCount = allMembers.size();
            currentBatch = this.directorySyncFetchOperations.getSyncGroupMembersWithDirectness(tenantId, List.of(groupExternalId), null).join();
            if(currentBatch.containsKey(groupExternalId)) {
                allMembers.putAll(currentBatch.get(groupExternalId));
            }
            start += size;
        } while(currentBatch.size() == size && allMembers.size() > previousCount);
        logger.debug("Retrieved {} members from IDM for the group {} as : {}", allMembers.size(), groupExternalId,
                allMembers.keySet());
        return allMembers;
    }

    /**
     * One call for several groups, optionally limited to the given user ids; the result maps each
     * group external id to its member-to-directness map.
     */
    protected Map<String, Map<String, String>> getGroupMembers(String tenantId, List<String> groupExternalIds,
                                                               List<String> batchUserExternalIds) {
        return this.directorySyncFetchOperations.getSyncGroupMembersWithDirectness(tenantId, groupExternalIds,
                batchUserExternalIds).join();
    }

    /**
     * Drops null and whitespace-only entries but stores the rest untrimmed, so [" a", "  ", null,
     * " a"] yields {" a"}; an empty list gives an empty set and a null list throws
     * NullPointerException.
     */
    protected Set<String> getNonEmptyValues(List<String> vals) {
        Set<String> okVals = new HashSet<>();
        for (String val : vals) {
            if (val == null || "".equals(val.trim())) {
                continue;
            }
            okVals.add(val);
        }
        return okVals;
    }

    /**
     * Fetches the groups, then runs one paged member fetch per group, so the number of member
     * requests grows with the group count.
     */
    protected List<SyncGroup> getGroupsWithMembers(String tenantId, String directoryId, GroupQueryConfig groupQueryConfig) {
        List<SyncGroup> syncGroups = getSyncGroupsFromIdm(tenantId, directoryId, groupQueryConfig);
        syncGroups.forEach(syncGroup -> {
            Map<String, String> groupMembersWithDirectness = getGroupMembersInBatch(tenantId, syncGroup.getExternalId());
            syncGroup.setMembersWithDirectness(groupMembersWithDirectness);
        });
        logger.info("Retrieved {} groups from IDM", syncGroups.size());
        logger.debug("Groups retrieved from IDM {}", syncGroups.stream().map(SyncGroup::getName).collect(Collectors.toList()));
        return syncGroups;
    }

    protected List<Group> getGroupsByExternalIds(String tenantId, String directoryId, List<String> externalIds,
                                                 List<String> batchExternalUserIds,
                                                 CanonicalDirectory databaseCanonicalDirectory) {
        List<SyncGroup> syncGroups = this.directorySyncFetchOperations.getSyncGroupsByExternalIds(tenantId, directoryId,
                externalIds).join();
        // Members are fetched and attached only when a database directory is given and at least
        // one group came back; otherwise the groups carry no members.
        if (databaseCanonicalDirectory != null && !syncGroups.isEmpty()) {
            Map<String, Map<String, String>> groupMembersWithDirectness = getGroupMembers(tenantId, externalIds, batchExternalUserIds);
            syncGroups.forEach(syncGroup -> {
                syncGroup.setMembersWithDirectness(groupMembersWithDirectness.get(syncGroup.getExternalId()));
            });
        }
        List<Group> groups = transformToGroup(syncGroups, databaseCanonicalDirectory);
        logger.info("Retrieved {} groups from vIDB", groups.size());
        logger.debug("Groups retrieved from IDM {}", groups.stream().map(Group::toString).collect(Collectors.toList()));
        return groups;
    }

    protected List<Group> getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(java.util.UUID directoryId, String tenantId, int pageSize, ProvisioningStatus provisioningStatus) {
        List<SyncGroup> syncGroups = directorySyncFetchOperations.getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(tenantId, directoryId, pageSize, provisioningStatus).join();
        return transformToGroup(syncGroups, null);
    }

    /**
     * Builds one Group per SyncGroup with its non-blank attributes; member ids are copied only
     * when a database directory is passed, null keys are skipped, and no member is checked against
     * that directory here.
     */
    private List<Group> transformToGroup(List<SyncGroup> syncGroups, CanonicalDirectory databaseCanonicalDirectory) {
        List<Group> groups = new ArrayList<>();
        for (SyncGroup syncGroup : syncGroups) {
            Group group = new Group();
            group.setExternalId(syncGroup.getExternalId());
            for (SyncAttribute syncAttribute : syncGroup.getAttributes()) {
                Set<String> cleansedAttributeValues = getNonEmptyValues(syncAttribute.getValues());
                if (!cleansedAttributeValues.isEmpty()) {
                    group.setAttribute(syncAttribute.getName(), cleansedAttributeValues);
                }
            }
            if (databaseCanonicalDirectory != null) {
                for (String memberExternalId : syncGroup.getMembersWithDirectness().keySet()) {
                    if (memberExternalId == null) {
                        continue;
                    }
                    group.addMemberExternalId(memberExternalId,
                            syncGroup.getMembersWithDirectness().get(memberExternalId));
                }
            }
            updateAdditionalAttributesForGroup(syncGroup, group);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Logs the group name, group id and member id, then throws SyncApiException, when the member
     * id is not found in the given directory; callers therefore need all members added to the
     * directory before checking.
     */
    @VisibleForTesting
    protected void checkValidityOfGroupsToMembers(CanonicalDirectory databaseCanonicalDirectory, Group group,
                                                  String memberExternalId) {
        if (databaseCanonicalDirectory.getByExternalId(memberExternalId) == null) {
            logger.error("Group {} with externalId {} contains an invalid user with external id {}",
                    group.getGroupName(),
                    group.getExternalId(), memberExternalId);
            throw new SyncApiException(Messages.DIR_SYNC_INVALID_USER_REPORTED_BY_SERVICE.getFormattedMessage(
                    group.getGroupName(),
                    group.getExternalId(),
                    memberExternalId));
        }
    }

    /**
     * The group query config is not consulted here: all groups of the directory are fetched, and
     * subclasses may override this to apply it.
     */
    protected List<SyncGroup> getSyncGroupsFromIdm(String tenantId, String directoryId, GroupQueryConfig groupQueryConfig) {
        return this.directorySyncFetchOperations.getSyncGroupsOnly(tenantId, directoryId).join();
    }

    /**
     * Walks every object in the model and, for groups only, drops member and parent ids that do
     * not resolve to an object in the same model, so references stay within the directory.
     */
    protected void clearInvalidExternalIdsFromGroups(CanonicalDirectory model) {
        for(CanonicalObject canonicalObject : model.getDirectoryObjects()) {
            if (canonicalObject instanceof Group) {
                Group group = (Group) canonicalObject;
                removeMemberExternalIdIfRequired(model, group);
                removeParentExternalIdIfRequired(model, group);
            }
        }
    }

    private void removeParentExternalIdIfRequired(CanonicalDirectory model, Group group) {
        for (String parentExternalId : group.getParentExternalIds()) {
            CanonicalObject parentGroup = model.getByExternalId(parentExternalId);
            if (parentGroup == null) {
                group.removeParentExternalId(parentExternalId);
            }
        }
    }

    private void removeMemberExternalIdIfRequired(CanonicalDirectory model, Group group) {
        for (String memberExternalId : group.getMemberExternalIds().keySet()) {
            CanonicalObject memberUser = model.getByExternalId(memberExternalId);
            if (memberUser == null) {
                group.removeMemberExternaId(memberExternalId);
            }
        }
    }

    /**
     * Copies parent ids, then uppercases the group's DN whenever it is non-blank (unlike users,
     * with no managerDN condition) and lowercases the domain read from the SyncGroup, e.g.
     * "Corp.Example" to "corp.example".
     */
    protected void updateAdditionalAttributesForGroup(SyncGroup syncGroup, Group group) {
        for (String parentExternalId : syncGroup.getParents()) {
            group.addParentExternalId(parentExternalId);
        }
        if (StringUtils.isNotBlank(group.getDistinguishedName())) {
            group.setOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name(),
                    group.getDistinguishedName().toUpperCase());
        }
        if (StringUtils.isNotBlank(syncGroup.getAttributeSingleValue(HORIZON_DOMAIN_ATTRIBUTE))) {
            group.setOneAttributeValue(HORIZON_DOMAIN_ATTRIBUTE,
                syncGroup.getAttributeSingleValue(HORIZON_DOMAIN_ATTRIBUTE).toLowerCase());
        }
    }

    /**
     * True when the LDAP user search attribute equals userPrincipalName ignoring case; the cast
     * throws ClassCastException for a configuration that is not LdapConfigurable.
     */
    public static boolean isUpnMode(DirectoryConfiguration directoryConfiguration) {
        LdapConfigurable ldapConfigurable = (LdapConfigurable) directoryConfiguration;
        return DirectorySearchAttribute.userPrincipalName.name().equalsIgnoreCase(ldapConfigurable.getUserSearchAttribute());
    }
}
