/*
 * Maps an LdapDirectoryConfig and a set of user attribute mappings to an OpenLDAP directory
 * configuration. It picks the SSL subtype when SSL is on and the plain type otherwise. Both
 * branches share the same connection arguments and then go through one setter helper for search
 * attributes, queries and filters, so the two types end up with matching settings.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapSslDirectoryConfiguration;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class OpenLdapDirectoryConfigTransformer  {

    public OpenLdapDirectoryConfiguration mapToOpenLdapDirectoryConfiguration(LdapDirectoryConfig ldapDirectoryConfig, Map<String, String> attributeMappings) {
        // Boolean.TRUE.equals treats a null SSL flag as false, so a null flag gives the plain
        // configuration.
        if(Boolean.TRUE.equals(ldapDirectoryConfig.getUseSsl())) {
            var openLdapSslDirectoryConfiguration = new OpenLdapSslDirectoryConfiguration(ldapDirectoryConfig.getHost(),
                    ldapDirectoryConfig.getPort(),
                    ldapDirectoryConfig.getSecondaryHost(),
                    ldapDirectoryConfig.getSecondaryPort(),
                    ldapDirectoryConfig.getBindDN(),
                    ldapDirectoryConfig.getBindDNPassword(),
                    ldapDirectoryConfig.getBaseDN(),
                    Objects.requireNonNullElse(ldapDirectoryConfig.getSslCertificate(), "") +
                            Objects.requireNonNullElse(ldapDirectoryConfig.getSecondarySslCertificate(), ""));
            // The SSL object is passed to the helper as its base type, so the settings below apply
            // to it in the same way.
            setAttributes(openLdapSslDirectoryConfiguration, ldapDirectoryConfig, attributeMappings);
            return openLdapSslDirectoryConfiguration;
        }
        var openLdapDirectoryConfiguration = new OpenLdapDirectoryConfiguration(ldapDirectoryConfig.getHost(),
                ldapDirectoryConfig.getPort(),
                ldapDirectoryConfig.getSecondaryHost(),
                ldapDirectoryConfig.getSecondaryPort(),
                ldapDirectoryConfig.getBindDN(),
                ldapDirectoryConfig.getBindDNPassword(),
                ldapDirectoryConfig.getBaseDN());

        setAttributes(openLdapDirectoryConfiguration, ldapDirectoryConfig, attributeMappings);
        return openLdapDirectoryConfiguration;
    }

    private void setAttributes(OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration,
                               LdapDirectoryConfig ldapDirectoryConfig,
                               Map<String, String> attributeMappings) {
        openLdapDirectoryConfiguration.setUserSearchAttribute(ldapDirectoryConfig.getCustomDirectorySearchAttribute());
        openLdapDirectoryConfiguration.setGroupSearchAttribute(ldapDirectoryConfig.getCustomGroupDirectorySearchAttribute());
        openLdapDirectoryConfiguration.setGroupObjectQuery(ldapDirectoryConfig.getGroupObjectQuery());
        openLdapDirectoryConfiguration.setBindUserObjectQuery(ldapDirectoryConfig.getBindUserObjectQuery());
        openLdapDirectoryConfiguration.setUserObjectQuery(ldapDirectoryConfig.getUserObjectQuery());
        openLdapDirectoryConfiguration.setMembershipAttribute(ldapDirectoryConfig.getMembershipAttribute());
        openLdapDirectoryConfiguration.setObjectUuidAttribute(ldapDirectoryConfig.getObjectUuidAttribute());
        // The custom group and user filters go to the uniquely-identifiable attribute setters, not
        // to a filter setter; the membership filter, by contrast, maps by name.
        openLdapDirectoryConfiguration.setUniquelyIdentifiableAttributeForGroup(ldapDirectoryConfig.getCustomGroupFilter());
        openLdapDirectoryConfiguration.setUniquelyIdentifiableAttributeForUser(ldapDirectoryConfig.getCustomUserFilter());
        openLdapDirectoryConfiguration.setCustomUserMembershipFilter(ldapDirectoryConfig.getCustomUserMembershipFilter());
        // Only the map's values are used and its keys are dropped. The HashSet removes duplicates,
        // so {a: mail, b: mail} yields just {mail}. The map must be non-null.
        openLdapDirectoryConfiguration.withUserAttributeMappings(new HashSet<>(attributeMappings.values()));
    }
}
