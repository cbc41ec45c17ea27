/*
 * Converts a model-layer OpenLDAP directory configuration into the datastore
 * OpenLdapDirectoryConfiguration used by the sync code. transform casts the abstract input to the
 * model OpenLDAP type. It picks the SSL datastore subtype when the communication mode is SSL and
 * the plain one otherwise. Either result then goes to setAttributes, which copies the search
 * attributes, filter queries, membership attribute and identifier attributes onto it. The
 * constructors take only the connection and bind details and setAttributes fills in the rest, so
 * both must run to get a complete configuration.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapSslDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import org.springframework.stereotype.Component;

@Component
public class OpenLdapDirectoryConfigurationTransformer implements DirectoryConfigurationTransformer {
    @Override
    public OpenLdapDirectoryConfiguration transform(AbstractDirectoryConfiguration abstractDirectoryConfig) {
        // The cast throws ClassCastException if the input is any other
        // AbstractDirectoryConfiguration subtype, so callers must route only OpenLDAP model
        // configurations here.
        com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration directoryConfiguration =
                (com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration) abstractDirectoryConfig;
        // Only SSL selects this branch; every other mode, and a null mode, falls through to the
        // plain configuration, which carries no certificate.
        if (abstractDirectoryConfig.getCommunicationMode() == DirectoryConfigurationSecureMode.SSL) {
            // The SSL target takes the same seven connection values as the plain one plus the
            // certificate; being a subtype, it can be passed to setAttributes and returned under
            // the plain return type.
            OpenLdapSslDirectoryConfiguration targetConfiguration = new OpenLdapSslDirectoryConfiguration(directoryConfiguration.getDomainControllerHost(),
                    directoryConfiguration.getDomainControllerPort(),
                    directoryConfiguration.getDomainControllerSecondaryHost(),
                    directoryConfiguration.getDomainControllerSecondaryPort(),
                    directoryConfiguration.getBindAccount(),
                    directoryConfiguration.getBindAccountCredential(),
                    directoryConfiguration.getBaseDn(),
                    directoryConfiguration.getCertificate()
            );

            setAttributes(targetConfiguration, directoryConfiguration);

            return targetConfiguration;
        } else {
            OpenLdapDirectoryConfiguration targetConfiguration = new OpenLdapDirectoryConfiguration(directoryConfiguration.getDomainControllerHost(),
                    directoryConfiguration.getDomainControllerPort(),
                    directoryConfiguration.getDomainControllerSecondaryHost(),
                    directoryConfiguration.getDomainControllerSecondaryPort(),
                    directoryConfiguration.getBindAccount(),
                    directoryConfiguration.getBindAccountCredential(),
                    directoryConfiguration.getBaseDn()
            );

            setAttributes(targetConfiguration, directoryConfiguration);

            return targetConfiguration;
        }
    }

    /**
     * Source and target names differ, for example getGroupsFilterQuery feeds setGroupObjectQuery
     * and getUserMembershipsFilterQuery feeds setCustomUserMembershipFilter; each value is passed
     * on as read, with no defaults substituted for nulls.
     */
    private void setAttributes(OpenLdapDirectoryConfiguration configuration,
                               com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration directoryConfiguration
    ) {
        configuration.setUserSearchAttribute(directoryConfiguration.getDirectorySearchUserAttribute());
        configuration.setGroupSearchAttribute(directoryConfiguration.getDirectorySearchGroupAttribute());
        configuration.setGroupObjectQuery(directoryConfiguration.getGroupsFilterQuery());
        configuration.setBindUserObjectQuery(directoryConfiguration.getBindUserFilterQuery());
        configuration.setUserObjectQuery(directoryConfiguration.getUsersFilterQuery());
        configuration.setMembershipAttribute(directoryConfiguration.getMembershipAttribute());
        configuration.setObjectUuidAttribute(directoryConfiguration.getObjectUuidAttribute());
        configuration.setUniquelyIdentifiableAttributeForGroup(directoryConfiguration.getUniquelyIdentifiableAttributeForGroup());
        configuration.setUniquelyIdentifiableAttributeForUser(directoryConfiguration.getUniquelyIdentifiableAttributeForUser());
        configuration.setCustomUserMembershipFilter(directoryConfiguration.getUserMembershipsFilterQuery());
    }
}
