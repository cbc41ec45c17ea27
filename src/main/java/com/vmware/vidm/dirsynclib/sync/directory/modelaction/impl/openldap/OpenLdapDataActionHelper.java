/*
 * Static OpenLDAP sync helpers with two jobs. Two conversions each swap the accumulator's users or
 * groups for their mapped forms. Three lookups turn group references into the identifiers that
 * groups are searched by. Whether that identifier is a DN or a mapped group name depends on
 * comparing the configured group search attribute with the DN attribute names; a null search
 * attribute counts as DN. The class keeps no state apart from its logger.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap.OpenLdapGroupMapper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap.OpenLdapUserMapper;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenLdapDataActionHelper {

    private static final Logger logger = LoggerFactory.getLogger(OpenLdapDataActionHelper.class);

    /**
     * Private, so the helpers are reached only through static calls.
     */
    private OpenLdapDataActionHelper() {
    }

    /**
     * The domain name comes from the configuration's base DN, which requires
     * directoryConfiguration to be an LdapConfigurable. The mapped users replace the accumulator's
     * user collection entirely.
     */
    public static void convertUserAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig, final SyncDataAccumulator resultAccumulator, final DirectoryConfiguration directoryConfiguration) {

        logger.info("Started attribute conversion of fetched users from open ldap");

        OpenLdapUserMapper userMapper = new OpenLdapUserMapper(
                directorySyncQueryConfig.getUserQueryConfig().getUserAttributeMappings());
        List<User> usersToSync = userMapper.map(resultAccumulator.getUsers(),
                getDomainNameFromConfig(directoryConfiguration));
        resultAccumulator.getUsers().clear();
        resultAccumulator.accumulateUsers(usersToSync);
        logger.info("Finished attribute conversion of fetched users from open ldap");
    }

    public static void convertGroupAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig, final SyncDataAccumulator resultAccumulator, final DirectoryConfiguration directoryConfiguration) {

        logger.info("Started attribute conversion of fetched groups from open ldap");

        // Unlike the user mapper, the group mapper also takes the DN-to-mapped-group-name table as
        // well as the attribute mappings.
        OpenLdapGroupMapper groupMapper = new OpenLdapGroupMapper(
                directorySyncQueryConfig.getGroupQueryConfig().getGroupAttributeMappings(),
                directorySyncQueryConfig.getGroupQueryConfig().getDistinguishedNameToMappedGroupName());
        List<Group> groupsToSync = groupMapper.map(resultAccumulator.getGroups(),
                getDomainNameFromConfig(directoryConfiguration));
        resultAccumulator.getGroups().clear();
        resultAccumulator.accumulateGroups(groupsToSync);
        logger.info("Finished attribute conversion of fetched groups from open ldap");
    }

    private static String getDomainNameFromConfig(final DirectoryConfiguration directoryConfiguration) {
        LdapConfigurable ldapConfigurable = (LdapConfigurable) directoryConfiguration;
        return LdapUtils.getDomainFromDn(ldapConfigurable.getBaseDN());
    }

    /**
     * Resolves each groups-only configured identifier. In DN mode the identifier is kept as given;
     * otherwise it is looked up in the DN-to-mapped-name table. The cast requires an
     * OpenLdapConfigurable.
     */
    public static List<String> getGroupIdentifiers(DirectorySyncQueryConfig directorySyncQueryConfig, DirectoryConfiguration directoryConfiguration) {
        List<String> uniqueIdentifiers = new ArrayList<>();
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        String groupIdentifierKey = openLdapConfigurable.getGroupSearchAttribute();
        boolean isGroupIdentifierADnAttribute = isGroupIdentifierADnAttribute(groupIdentifierKey, openLdapConfigurable.getDistinguishedNameAttribute(), LdapObject.DefaultFields.distinguishedName.name());
        for (String groupIdentifier : directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchGroupsOnly()) {
            if (isGroupIdentifierADnAttribute) {
                uniqueIdentifiers.add(groupIdentifier);
            } else {
                // The key is looked up exactly as configured, with no upper-casing. An identifier
                // absent from the table adds null to the result rather than being skipped.
                uniqueIdentifiers.add(directorySyncQueryConfig.getGroupQueryConfig().getDistinguishedNameToMappedGroupName().get(groupIdentifier));
            }
        }
        return uniqueIdentifiers;
    }

    public static List<String> getGroupIdentifiers(final DirectorySyncQueryConfig directorySyncQueryConfig, final DirectoryConfiguration directoryConfiguration, final List<String> groupsDn) {
        //If the group identifier is a dn attribute, the given DNs are used as they are,
        //else each DN is converted to its mapped group name
        List<String> uniqueIdentifiers = new ArrayList<>();
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        String groupIdentifierKey = openLdapConfigurable.getGroupSearchAttribute();
        boolean isGroupIdentifierADnAttribute = isGroupIdentifierADnAttribute(groupIdentifierKey, openLdapConfigurable.getDistinguishedNameAttribute(), LdapObject.DefaultFields.distinguishedName.name());
        for (String groupIdentifier : groupsDn) {
            if (isGroupIdentifierADnAttribute) {
                uniqueIdentifiers.add(groupIdentifier);
            } else {
                // The DN is upper-cased before lookup, so only upper-case keys in the table match.
                // A miss adds null to the result instead of dropping the entry.
                uniqueIdentifiers.add(directorySyncQueryConfig.getGroupQueryConfig().getDistinguishedNameToMappedGroupName().get(groupIdentifier.toUpperCase()));
            }
        }
        return uniqueIdentifiers;
    }

    /**
     * Reads the identifiers from the group's mapped group data instead of from the sync query
     * configuration, so it needs no DN-to-name table.
     */
    public static List<String> getGroupIdentifiersWithNestedGroups(LdapIdentityGroup identityGroup, DirectoryConfiguration directoryConfiguration) {
        //If the group identifier is a dn attribute, the mapped group DNs are used,
        //else the mapped group names
        List<String> uniqueIdentifiers = new ArrayList<>();
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        String groupIdentifierKey = openLdapConfigurable.getGroupSearchAttribute();
        boolean isGroupIdentifierADnAttribute = isGroupIdentifierADnAttribute(groupIdentifierKey, openLdapConfigurable.getDistinguishedNameAttribute(), LdapObject.DefaultFields.distinguishedName.name());
        for (LdapMappedGroupData groupIdentifier : identityGroup.getMappedGroupData()) {
            if (isGroupIdentifierADnAttribute) {
                // In DN mode each mapped group contributes its DN; otherwise, on the next branch,
                // it contributes its group name. The result has one entry per mapped group, in
                // order.
                uniqueIdentifiers.add(groupIdentifier.getMappedGroup().getDn());
            } else {
                uniqueIdentifiers.add(groupIdentifier.getMappedGroup().getGroupName());
            }
        }
        return uniqueIdentifiers;
    }

    /**
     * True when the search attribute is null or matches, ignoring case, either the configured DN
     * attribute name or the default field name. For example, with search attribute
     * "DistinguishedName" and default "distinguishedName" the result is true. With search
     * attribute "cn" and custom DN attribute "entryDN" the result is false, so mapped names are
     * used.
     */
    private static boolean isGroupIdentifierADnAttribute(String groupIdentifierKey, String customDnKey, String defaultDnKey) {
        return groupIdentifierKey == null || groupIdentifierKey.equalsIgnoreCase(customDnKey) || groupIdentifierKey.equalsIgnoreCase(defaultDnKey);
    }
}
