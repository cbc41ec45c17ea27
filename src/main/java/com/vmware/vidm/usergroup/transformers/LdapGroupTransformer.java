/*
 * Builds the group views for LDAP sync in two directions. One direction turns the child groups of
 * a directory fetch into unselected mapped-group entries, all tagged with the DN that was
 * searched. The other reads a sync profile's mapped-groups JSON into an LdapGroupSyncInfo keyed by
 * string.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.dirsynclib.model.syncprofile.Group;
import com.vmware.vidm.dirsynclib.model.syncprofile.GroupsFetchResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapDirectorySyncSourceType;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupSyncInfo;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;
import com.vmware.vidm.usergroup.util.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class LdapGroupTransformer {
    /**
     * The fetch result itself must be non-null; a null or empty child-group list gives an empty,
     * mutable list. Otherwise there is one entry per child group, in the same order, and each
     * starts unselected.
     */
    public List<LdapMappedGroupData> buildMappedLdapGroupData(final GroupsFetchResult groupsFetchResult, String searchDn) {
        List<LdapMappedGroupData> mappedGroupDataList = new ArrayList<>();
        if (CollectionUtils.isEmpty(groupsFetchResult.getChildGroups()))
            return mappedGroupDataList;
        groupsFetchResult.getChildGroups().forEach(group -> {
            LdapMappedGroupData mappedGroupData = new LdapMappedGroupData();
            mappedGroupData.setMappedGroup(buildMappedLdapGroup(searchDn, group));
            mappedGroupData.setSelected(false);
            mappedGroupDataList.add(mappedGroupData);
        });
        return mappedGroupDataList;
    }


    /**
     * Every group gets the search DN as its base DN. The DN field is filled from the group's
     * uniqueness attribute and the object GUID from its unique id. Source is always DIRECTORY and
     * compliant is always true.
     */
    private LdapMappedGroup buildMappedLdapGroup(final String searchDn, final Group group) {
        LdapMappedGroup mappedGroup = new LdapMappedGroup();

        mappedGroup.setGroupBaseDN(searchDn);
        mappedGroup.setDn(group.getGroupUniquenessAttribute());
        mappedGroup.setGroupName(group.getGroupName());
        mappedGroup.setObjectGuid(group.getUniqueIdForGroup());
        mappedGroup.setSource(LdapDirectorySyncSourceType.DIRECTORY);
        mappedGroup.setCompliant(true);
        return mappedGroup;
    }


    public LdapGroupSyncInfo transformToLdapGroupSyncInfo(final LdapDirectorySyncProfile ldapDirectorySyncProfile) {
        // The sync info starts with an empty map, so it holds a map even when the profile has no
        // mapped groups.
        LdapGroupSyncInfo ldapGroupSyncInfo = new LdapGroupSyncInfo(new HashMap<>());
        ldapGroupSyncInfo.setIncludeNestedGroupsAndMembers(ldapDirectorySyncProfile.getIncludeNestedGroupsAndMembers());

        // The check covers null and empty text only; a whitespace-only string still reaches the
        // parser, unlike the isNotBlank checks in the profile transformer.
        if (ldapDirectorySyncProfile.getMappedGroups() != null && !ldapDirectorySyncProfile.getMappedGroups().isEmpty()) {
            Map<String, LdapIdentityGroup> identityGroupInfo =
                    JsonParser.parseJsonStringToMap(ldapDirectorySyncProfile.getMappedGroups(),
                    String.class, LdapIdentityGroup.class);
            ldapGroupSyncInfo.setIdentityGroupInfo(identityGroupInfo);
        }

        return ldapGroupSyncInfo;
    }

}
