/*
 * Translates a legacy LdapDirectoryConfig into a DirectoryConfiguration that wraps one
 * AbstractDirectoryConfiguration subtype chosen by the config's type. The subtypes are Active
 * Directory with DNS lookup, OpenLDAP, Global Catalog, and Active Directory with a fixed host and
 * port. mapToConfigurationBasedOnType is the dispatching entry point, but the two other public
 * mappers can also be called directly. Every path copies the bind account, credential, base DN,
 * search attribute, object UUID attribute and certificates. Each path also derives a communication
 * mode from the SSL and StartTLS flags. It reuses the source UUID or generates a random one when
 * it is absent.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.ActiveDirectoryConfigurationWithDnsLookup;
import com.vmware.vidm.dirsynclib.model.directoryconfig.ActiveDirectoryConfigurationWithFixedHostPort;
import com.vmware.vidm.dirsynclib.model.directoryconfig.GlobalCatalogDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;

import java.util.UUID;

/**
 * The {@link LdapDirectoryConfigurationConverterUtils} helps to convert to ABCs
 * from legacy types.
 */
public final class LdapDirectoryConfigurationConverterUtils {

    /**
     * Map {@link LdapDirectoryConfig} to {@link DirectoryConfiguration} based on
     * type
     *
     * @param ldapDirectoryConfig the {@link LdapDirectoryConfig}
     * @return the {@link DirectoryConfiguration}
     */
    public static DirectoryConfiguration mapToConfigurationBasedOnType(
            final LdapDirectoryConfig ldapDirectoryConfig) {

        // The constant is the receiver of equals, so a null type does not throw; it simply falls
        // through to the fixed host and port mapping.
        if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP
                .equals(ldapDirectoryConfig.getType())) {
            return mapToConfigurationWithDnsLookup(ldapDirectoryConfig);
        }

        // Every type other than DNS lookup, including null, takes this path, where it is narrowed
        // further by type.
        return mapToConfigurationWithFixedHostPort(ldapDirectoryConfig);

    }

    /**
     * Map {@link LdapDirectoryConfig} to {@link DirectoryConfiguration} with
     * fixed host and port
     *
     * @param ldapDirectoryConfig the {@link LdapDirectoryConfig}
     * @return the {@link DirectoryConfiguration}
     */
    public static DirectoryConfiguration mapToConfigurationWithFixedHostPort(
            final LdapDirectoryConfig ldapDirectoryConfig) {

        // Held as the abstract base type so the communication mode and certificate setters after
        // the branches apply to whichever subtype is built.
        final AbstractDirectoryConfiguration directoryConfiguration;
        // The type is checked in order: OpenLDAP, then Global Catalog, and any other value,
        // including null, becomes fixed host Active Directory.
        if (LdapDirectoryConfigType.OPEN_LDAP.equals(ldapDirectoryConfig.getType())) {
            // Only this branch copies the custom user and group search attributes, the membership
            // filter, and the OpenLDAP query and membership settings. The search attribute is
            // passed through unchanged here, while the other branches convert it with
            // DirectorySearchAttribute.valueOf. The second builder chain goes through a cast
            // because the variable is declared as the abstract type.
            directoryConfiguration = new OpenLdapDirectoryConfiguration()
                    .withDomainControllerHost(ldapDirectoryConfig.getHost())
                    .withDomainControllerPort(ldapDirectoryConfig.getPort())
                    .withDomainControllerSecondaryHost(ldapDirectoryConfig.getSecondaryHost())
                    .withDomainControllerSecondaryPort(ldapDirectoryConfig.getSecondaryPort())
                    .withBindAccount(ldapDirectoryConfig.getBindDN())
                    .withBindAccountCredential(ldapDirectoryConfig.getBindDNPassword())
                    .withBaseDn(ldapDirectoryConfig.getBaseDN())
                    .withDirectorySearchAttribute(ldapDirectoryConfig.getDirectorySearchAttribute())
                    .withDirectorySearchUserAttribute(ldapDirectoryConfig.getCustomDirectorySearchAttribute())
                    .withDirectorySearchGroupAttribute(ldapDirectoryConfig.getCustomGroupDirectorySearchAttribute())
                    .withUserMembershipsFilterQuery(ldapDirectoryConfig.getCustomUserMembershipFilter())
                    .withDirectoryConfigId(
                            (ldapDirectoryConfig.getUuid() != null) ? ldapDirectoryConfig.getUuid() : UUID
                                    .randomUUID());

            ((OpenLdapDirectoryConfiguration) directoryConfiguration)
                    .withObjectUuidAttribute(ldapDirectoryConfig.getObjectUuidAttribute())
                    .withUniquelyIdentifiableAttributeForUser(ldapDirectoryConfig.getCustomUserFilter())
                    .withGroupsFilterQuery(ldapDirectoryConfig.getGroupObjectQuery())
                    .withUsersFilterQuery(ldapDirectoryConfig.getUserObjectQuery())
                    .withBindUserFilterQuery(ldapDirectoryConfig.getBindUserObjectQuery())
                    .withUniquelyIdentifiableAttributeForGroup(ldapDirectoryConfig.getCustomGroupFilter())
                    .withMembershipAttribute(ldapDirectoryConfig.getMembershipAttribute());
        } else if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_GLOBAL_CATALOG.equals(
                ldapDirectoryConfig.getType())) {
            // Global Catalog copies only the common connection, bind and search fields, with no
            // change password setting and no custom filters.
            directoryConfiguration = new GlobalCatalogDirectoryConfiguration()
                    .withDomainControllerHost(ldapDirectoryConfig.getHost())
                    .withDomainControllerPort(ldapDirectoryConfig.getPort())
                    .withDomainControllerSecondaryHost(ldapDirectoryConfig.getSecondaryHost())
                    .withDomainControllerSecondaryPort(ldapDirectoryConfig.getSecondaryPort())
                    .withBindAccount(ldapDirectoryConfig.getBindDN())
                    .withBindAccountCredential(ldapDirectoryConfig.getBindDNPassword())
                    .withBaseDn(ldapDirectoryConfig.getBaseDN())
                    .withDirectorySearchAttribute(
                            DirectorySearchAttribute
                                    .valueOf(ldapDirectoryConfig.getDirectorySearchAttribute()))
                    .withObjectUuidAttribute(ldapDirectoryConfig.getObjectUuidAttribute())
                    .withDirectoryConfigId(
                            (ldapDirectoryConfig.getUuid() != null) ? ldapDirectoryConfig.getUuid() : UUID
                                    .randomUUID());
        } else {
            // Fallback for any remaining type. Like the DNS lookup mapping, it explicitly disables
            // change password.
            directoryConfiguration = new ActiveDirectoryConfigurationWithFixedHostPort()
                    .withDomainControllerHost(ldapDirectoryConfig.getHost())
                    .withDomainControllerPort(ldapDirectoryConfig.getPort())
                    .withDomainControllerSecondaryHost(ldapDirectoryConfig.getSecondaryHost())
                    .withDomainControllerSecondaryPort(ldapDirectoryConfig.getSecondaryPort())
                    .withBindAccount(ldapDirectoryConfig.getBindDN())
                    .withBindAccountCredential(ldapDirectoryConfig.getBindDNPassword())
                    .withBaseDn(ldapDirectoryConfig.getBaseDN())
                    .withDirectorySearchAttribute(
                            DirectorySearchAttribute
                                    .valueOf(ldapDirectoryConfig.getDirectorySearchAttribute()))
                    .withEnableChangePassword(false)
                    .withObjectUuidAttribute(ldapDirectoryConfig.getObjectUuidAttribute())
                    .withDirectoryConfigId(
                            (ldapDirectoryConfig.getUuid() != null) ? ldapDirectoryConfig.getUuid() : UUID
                                    .randomUUID());
        }

        // The primary mode combines both the SSL and the StartTLS flags from the source.
        directoryConfiguration.setCommunicationMode(DirectoryConfigurationSecureMode
                .toDirectoryConfigurationSecureMode(ldapDirectoryConfig.getUseSsl(),
                        ldapDirectoryConfig.getUseStartTls()));
        // The secondary mode is set only when a secondary host exists; otherwise it keeps whatever
        // default the configuration object has.
        if (ldapDirectoryConfig.getSecondaryHost() != null) {
            // StartTLS is always passed as false for the secondary connection, so only the
            // secondary SSL flag affects its mode.
            directoryConfiguration.setSecondaryCommunicationMode(DirectoryConfigurationSecureMode
                    .toDirectoryConfigurationSecureMode(ldapDirectoryConfig.getUseSecondarySsl(),
                            false));
        }

        // Both certificates are copied as they are, even when null, whichever branch was taken.
        directoryConfiguration.setCertificate(ldapDirectoryConfig.getSslCertificate());
        directoryConfiguration.setSecondaryCertificate(ldapDirectoryConfig.getSecondarySslCertificate());

        // The subtype is wrapped in the domain DirectoryConfiguration that all three mappers
        // return.
        return new DirectoryConfiguration().withDirectoryConfiguration(directoryConfiguration);
    }

    /**
     * Map {@link LdapDirectoryConfig} to {@link DirectoryConfiguration} with
     * DNS lookup
     *
     * @param ldapDirectoryConfig the {@link LdapDirectoryConfig}
     * @return the {@link DirectoryConfiguration}
     */
    public static DirectoryConfiguration mapToConfigurationWithDnsLookup(
            final LdapDirectoryConfig ldapDirectoryConfig) {

        // No host or port fields are copied, unlike the fixed host mappings. When the source UUID
        // is null a new random UUID is used, so mapping the same UUID-less config twice yields two
        // different ids.
        final AbstractDirectoryConfiguration directoryConfiguration = new ActiveDirectoryConfigurationWithDnsLookup()
                .withBindAccount(ldapDirectoryConfig.getBindDN())
                .withBindAccountCredential(ldapDirectoryConfig.getBindDNPassword())
                .withBaseDn(ldapDirectoryConfig.getBaseDN())
                .withDirectorySearchAttribute(
                        DirectorySearchAttribute.valueOf(ldapDirectoryConfig.getDirectorySearchAttribute()))
                .withEnableChangePassword(false)
                .withObjectUuidAttribute(ldapDirectoryConfig.getObjectUuidAttribute())
                .withDirectoryConfigId(
                        (ldapDirectoryConfig.getUuid() != null) ? ldapDirectoryConfig.getUuid() : UUID
                                .randomUUID());
        // Only the primary communication mode is set here. A secondary mode is never derived, even
        // though the secondary certificate is still copied below.
        directoryConfiguration.setCommunicationMode(DirectoryConfigurationSecureMode
                .toDirectoryConfigurationSecureMode(ldapDirectoryConfig.getUseSsl(),
                        ldapDirectoryConfig.getUseStartTls()));

        directoryConfiguration.setCertificate(ldapDirectoryConfig.getSslCertificate());
        directoryConfiguration.setSecondaryCertificate(ldapDirectoryConfig.getSecondarySslCertificate());
        return new DirectoryConfiguration().withDirectoryConfiguration(directoryConfiguration);
    }

    /**
     * Private so this static helper class cannot be instantiated.
     */
    private LdapDirectoryConfigurationConverterUtils() {
        // Util class
    }
}
