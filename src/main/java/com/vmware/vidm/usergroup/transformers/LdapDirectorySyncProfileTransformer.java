/*
 * Turns a stored LDAP directory sync profile and its schedule into one result object that carries
 * the parsed schedule and an identity collection. The profile holds its group DN lists and its
 * mapped groups and users as JSON text, and each piece is parsed with JsonParser into a list or a
 * map keyed by string. Each JSON field is parsed only when it is not blank, so missing parts stay
 * unset on the collection rather than failing the parse.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.util.JsonParser;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class LdapDirectorySyncProfileTransformer {
    /**
     * Both arguments are dereferenced directly, so neither may be null; only the strings they hold
     * may be blank.
     */
    public LdapDirectorySyncProfileResult transformToLdapDirectorySyncProfileResult(
            final LdapDirectorySyncProfile ldapDirectorySyncProfile, final LdapSyncSchedule ldapSyncSchedule) {

        LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult = new LdapDirectorySyncProfileResult();
        // A null, empty or whitespace-only schedule leaves the result's schedule unset instead of
        // handing blank text to the parser.
        if (StringUtils.isNotBlank(ldapSyncSchedule.getSyncSchedule())) {
            ldapDirectorySyncProfileResult.setSyncSchedule(JsonParser.parseMessageFromString(ldapSyncSchedule.getSyncSchedule(), SyncSchedule.class));
        }
        IdentityCollection identityCollection = new IdentityCollection();
        // The nested-groups flag is copied as is and is not guarded like the JSON fields below.
        identityCollection.setIncludeNestedGroupsAndMembers(ldapDirectorySyncProfile.getIncludeNestedGroupsAndMembers());

        String entitledGroupsGroupDN = ldapDirectorySyncProfile.getEntitledGroupsGroupDNs();
        // Each of the three DN fields is a JSON array of strings, and each is parsed into a list
        // of strings under the same blank rule.
        if (StringUtils.isNotBlank(entitledGroupsGroupDN)) {
            identityCollection.setEntitledGroupsGroupDNs(JsonParser.parseJsonStringToList(entitledGroupsGroupDN,
                    String.class));
        }
        String allGroupsSelectedGroupDns = ldapDirectorySyncProfile.getAllGroupsSelectedGroupDns();
        if (StringUtils.isNotBlank(allGroupsSelectedGroupDns)) {
            identityCollection.setAllGroupsSelectedGroupDns(JsonParser.parseJsonStringToList(allGroupsSelectedGroupDns,
                    String.class));
        }
        String groupNameOnlyGroupDNs = ldapDirectorySyncProfile.getGroupNameOnlyGroupDNs();
        if (StringUtils.isNotBlank(groupNameOnlyGroupDNs)) {
            identityCollection.setGroupNameOnlyGroupDNs(JsonParser.parseJsonStringToList(groupNameOnlyGroupDNs,
                    String.class));
        }

        // Mapped groups and mapped users are JSON objects keyed by string, parsed into maps of
        // LdapIdentityGroup and IdentityUserInfo values.
        String mappedGroups = ldapDirectorySyncProfile.getMappedGroups();
        if (StringUtils.isNotBlank(mappedGroups)) {
            identityCollection.setIdentityGroupInfo(JsonParser.parseJsonStringToMap(mappedGroups, String.class,
                    LdapIdentityGroup.class));
        }
        String mappedUsers = ldapDirectorySyncProfile.getMappedUsers();
        if (StringUtils.isNotBlank(mappedUsers)) {
            identityCollection.setIdentityUserInfo(JsonParser.parseJsonStringToMap(mappedUsers, String.class,
                    IdentityUserInfo.class));
        }
        // The collection is attached even when every JSON field was blank, so the result always
        // carries identity info.
        ldapDirectorySyncProfileResult.setIdentityInfo(identityCollection);

        return ldapDirectorySyncProfileResult;
    }

}
