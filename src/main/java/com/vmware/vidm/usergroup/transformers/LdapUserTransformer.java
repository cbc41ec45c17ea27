/*
 * Builds LDAP user views for sync. Directory users become LdapUserData entries with an id, a DN, a
 * mail value, a display name cut from the first RDN of the DN, and admin and selected both false.
 * The profile's mapped-users JSON becomes an LdapUserSyncInfoResult, which holds an empty map when
 * there is nothing to parse.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserSyncInfoResult;
import com.vmware.vidm.usergroup.model.broker.connector.user.ScimUserSchema;
import com.vmware.vidm.usergroup.util.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LdapUserTransformer {


    /**
     * Both arguments must be non-null. The output has one entry per input user, in the same order.
     */
    public List<LdapUserData> buildMappedLdapUsers(final List<LdapUser> ldapUsersResult, Map<String, String> attributeMappings) {
        List<LdapUserData> ldapUserList = new ArrayList<>();

        ldapUsersResult.forEach(user -> {
            ldapUserList.add(buildLdapUser(user,attributeMappings));
        });

        return ldapUserList;
    }


    private LdapUserData buildLdapUser(final LdapUser user, Map<String, String> attributeMappings) {
        LdapUserData ldapUser = new LdapUserData();
        ldapUser.setUserId(user.getExternalId());
        ldapUser.setUserDn(user.getDistinguishedName());

        // The attribute mapping is looked up by the SCIM email URN, and the attribute name found
        // there selects which user attribute becomes the mail value. When the map has no such key,
        // get returns null and that null is what gets passed on.
        ldapUser.setMail(user.getOneAttributeValue(attributeMappings.get(ScimUserSchema.SCIM_EMAIL_SCHEMA.getUrn())));

        // For example, "CN=Sync Admin,OU=People,DC=example,DC=com" gives first RDN "CN=Sync
        // Admin". The prefix test is case-insensitive, so substring(3) gives "Sync Admin" with its
        // case kept. A first RDN such as "uid=sadmin" is kept whole. The DN must be non-null.
        String userfromCN = user.getDistinguishedName().split(",")[0];
        userfromCN = userfromCN.toLowerCase().startsWith("cn=") ? userfromCN.substring(3) : userfromCN;
        ldapUser.setUser(userfromCN);

        ldapUser.setAdmin(false);
        ldapUser.setSelected(false);
        return ldapUser;

    }


    public LdapUserSyncInfoResult transformToLdapUserSyncInfoResult(final LdapDirectorySyncProfile ldapDirectorySyncProfile) {
        LdapUserSyncInfoResult ldapUserSyncInfoResult;
        // Null or empty text, but not whitespace-only text, leads to the empty-map result in the
        // else branch.
        if ( ldapDirectorySyncProfile.getMappedUsers() != null && !ldapDirectorySyncProfile.getMappedUsers().isEmpty()) {
            Map<String, IdentityUserInfo> identityUserInfo = JsonParser.parseJsonStringToMap(
                    ldapDirectorySyncProfile.getMappedUsers(), String.class, IdentityUserInfo.class);

            ldapUserSyncInfoResult = new LdapUserSyncInfoResult(identityUserInfo);

        } else
            ldapUserSyncInfoResult = new LdapUserSyncInfoResult(new HashMap<>());
        return ldapUserSyncInfoResult;
    }
}
