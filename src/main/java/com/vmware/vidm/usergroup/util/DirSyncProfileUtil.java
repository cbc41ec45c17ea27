/*
 * Copies the identity selection from an LDAP sync profile result into an LdapDirectorySyncProfile.
 * Each collection is stored as a JSON string through JsonParser. A null or empty collection is
 * stored as an empty string rather than as JSON, so code that reads these fields must treat "" as
 * no data. The profile passed in is changed in place and also returned.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;

import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DirSyncProfileUtil {

    private DirSyncProfileUtil() {

    }

    public static LdapDirectorySyncProfile populateLdapDirectorySyncProfile(LdapDirectorySyncProfile ldapDirectorySyncProfile,
            LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult) {

        IdentityCollection identityInfo = ldapDirectorySyncProfileResult.getIdentityInfo();

        // With no identity info the profile comes back untouched and keeps its earlier values.
        // Otherwise every field set below is overwritten.
        if (identityInfo == null) {
            return ldapDirectorySyncProfile;
        }

        setLdapIdentityGroupInfo(ldapDirectorySyncProfile, identityInfo.getIdentityGroupInfo());
        setLdapIdentityUserInfo(ldapDirectorySyncProfile, identityInfo.getIdentityUserInfo());

        // Each DN list follows the same rule: a JSON array when non-empty, and an empty string
        // when null or empty.
        if (CollectionUtils.isNotEmpty(identityInfo.getAllGroupsSelectedGroupDns())) {
            ldapDirectorySyncProfile.setAllGroupsSelectedGroupDns(JsonParser
                    .writeObjectAsJsonString(identityInfo.getAllGroupsSelectedGroupDns()));
        } else {
            ldapDirectorySyncProfile.setAllGroupsSelectedGroupDns(StringUtils.EMPTY);
        }

        if (CollectionUtils.isNotEmpty(identityInfo.getGroupNameOnlyGroupDNs())) {
            ldapDirectorySyncProfile.setGroupNameOnlyGroupDNs(JsonParser
                    .writeObjectAsJsonString(identityInfo.getGroupNameOnlyGroupDNs()));
        } else {
            ldapDirectorySyncProfile.setGroupNameOnlyGroupDNs(StringUtils.EMPTY);
        }

        if (CollectionUtils.isNotEmpty(identityInfo.getEntitledGroupsGroupDNs())) {
            ldapDirectorySyncProfile.setEntitledGroupsGroupDNs(JsonParser
                    .writeObjectAsJsonString(identityInfo.getEntitledGroupsGroupDNs()));
        } else {
            ldapDirectorySyncProfile.setEntitledGroupsGroupDNs(StringUtils.EMPTY);
        }

        // Copied whether or not any of the collections above were empty.
        ldapDirectorySyncProfile.setIncludeNestedGroupsAndMembers(identityInfo.isIncludeNestedGroupsAndMembers());

        return ldapDirectorySyncProfile;

    }

    /**
     * Both group fields come from one map: the whole map is stored as mapped groups, and only its
     * keys are stored as the group DN list. A null or empty map blanks both fields together, so
     * they never disagree.
     */
    private static void setLdapIdentityGroupInfo(LdapDirectorySyncProfile ldapDirectorySyncProfile,
            Map<String, LdapIdentityGroup> identityGroupMap) {

        if (null != identityGroupMap && !identityGroupMap.isEmpty()) {

            ldapDirectorySyncProfile.setMappedGroups(JsonParser.writeObjectAsJsonString(identityGroupMap));
            ldapDirectorySyncProfile.setGroupDns(JsonParser.writeObjectAsJsonString(identityGroupMap.keySet()));

        } else {

            ldapDirectorySyncProfile.setMappedGroups(StringUtils.EMPTY);
            ldapDirectorySyncProfile.setGroupDns(StringUtils.EMPTY);

        }
    }

    /**
     * Follows the same pattern for users: the whole map goes to mapped users and its keys to the
     * user DN list, or both fields are blanked when the map is null or empty.
     */
    private static void setLdapIdentityUserInfo(LdapDirectorySyncProfile ldapDirectorySyncProfile,
            Map<String, IdentityUserInfo> identityUserInfoMap) {

        if (null != identityUserInfoMap && !identityUserInfoMap.isEmpty()) {

            ldapDirectorySyncProfile.setMappedUsers(JsonParser.writeObjectAsJsonString(identityUserInfoMap));
            ldapDirectorySyncProfile.setUserDns(JsonParser.writeObjectAsJsonString(identityUserInfoMap.keySet()));

        } else {
            ldapDirectorySyncProfile.setUserDns(StringUtils.EMPTY);
            ldapDirectorySyncProfile.setMappedUsers(StringUtils.EMPTY);
        }
    }

}
