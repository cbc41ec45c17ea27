/*
 * Turns a saved LDAP directory config and its attribute mappings into dirsync
 * DirectoryConfiguration objects. Two shapes are built: fixed host and port, optionally wrapped
 * for SSL, or DNS lookup, optionally with StartTLS. Every shape gets the user search attribute,
 * the object UUID attribute and the mapping's values as a set. Certificates are the primary and
 * secondary joined together, each taken as empty when null.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedSslConfiguration;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class DirectoryConfigurationDataStoreTransformer {

    /**
     * Primary and secondary host and port go into the base object. The SSL wrapper is chosen only
     * when useSsl is Boolean.TRUE, so a null useSsl means no SSL.
     */
    public DirectoryConfiguration mapToADConfigurationWithFixedHostPort(LdapDirectoryConfig savedLdapDirectoryConfig,
                                                                        Map<String, String> attributeMappings) {

        HostPortFixedDirectoryConfiguration hostPortFixedDirectoryConfiguration =
                new HostPortFixedDirectoryConfiguration(savedLdapDirectoryConfig.getHost(),
                        savedLdapDirectoryConfig.getPort(),
                        savedLdapDirectoryConfig.getSecondaryHost(),
                        savedLdapDirectoryConfig.getSecondaryPort(),
                        savedLdapDirectoryConfig.getBindDN(),
                        savedLdapDirectoryConfig.getBindDNPassword(),
                        savedLdapDirectoryConfig.getBaseDN());

        hostPortFixedDirectoryConfiguration.setUserSearchAttribute(savedLdapDirectoryConfig.getDirectorySearchAttribute());
        // Map keys are dropped and duplicate values collapse, so two keys mapped to the same
        // attribute yield one entry.
        hostPortFixedDirectoryConfiguration.withUserAttributeMappings(new HashSet<>(attributeMappings.values()));
        hostPortFixedDirectoryConfiguration.withObjectUuidAttribute(savedLdapDirectoryConfig.getObjectUuidAttribute());
        //Global catalog configuration
        hostPortFixedDirectoryConfiguration.setGlobalCatalog(LdapDirectoryConfigType.ACTIVE_DIRECTORY_GLOBAL_CATALOG.equals(savedLdapDirectoryConfig.getType()));
        if (Boolean.TRUE.equals(savedLdapDirectoryConfig.getUseSsl())) {
            // For primary A and secondary B the wrapper gets A followed directly by B with no
            // separator; a null side adds nothing.
            return new HostPortFixedSslConfiguration(hostPortFixedDirectoryConfiguration,
                    Objects.requireNonNullElse(savedLdapDirectoryConfig.getSslCertificate(), "")
                            + Objects.requireNonNullElse(savedLdapDirectoryConfig.getSecondarySslCertificate(), ""));
        } else {
            return hostPortFixedDirectoryConfiguration;
        }
    }

    public DirectoryConfiguration mapToADConfigurationWithDnsLookup(LdapDirectoryConfig ldapDirectoryConfig, Map<String, String> attributeMappings) {
        // StartTLS is chosen only for the DNS lookup type with a non-null primary certificate. A
        // secondary certificate alone falls through to plain DNS lookup. The type must not be
        // null, since equals is called on it.
        if (ldapDirectoryConfig.getType().equals(LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP)
                && ldapDirectoryConfig.getSslCertificate() != null) {
            DnsLookupStartTlsConfiguration dnsLookupStartTlsConfiguration = getDnsLookupStartTlsConfiguration(ldapDirectoryConfig);
            dnsLookupStartTlsConfiguration.withUserAttributeMappings(new HashSet<>(attributeMappings.values()));
            dnsLookupStartTlsConfiguration.withObjectUuidAttribute(ldapDirectoryConfig.getObjectUuidAttribute());
            return dnsLookupStartTlsConfiguration;
        }

        // This branch passes only bind DN, password and base DN; host, port and certificates are
        // not used.
        DnsLookupConfiguration dnsLookupConfiguration =
                new DnsLookupConfiguration(ldapDirectoryConfig.getBindDN(),
                        ldapDirectoryConfig.getBindDNPassword(),
                        ldapDirectoryConfig.getBaseDN());
        dnsLookupConfiguration.setUserSearchAttribute(ldapDirectoryConfig.getDirectorySearchAttribute());
        dnsLookupConfiguration.withUserAttributeMappings(new HashSet<>(attributeMappings.values()));
        dnsLookupConfiguration.withObjectUuidAttribute(ldapDirectoryConfig.getObjectUuidAttribute());

        return dnsLookupConfiguration;
    }

    /**
     * Builds the StartTLS base from credentials, base DN and joined certificates and sets the
     * search attribute. The caller adds the mappings and the UUID attribute afterwards.
     */
    private static DnsLookupStartTlsConfiguration getDnsLookupStartTlsConfiguration(LdapDirectoryConfig ldapDirectoryConfig) {
        DnsLookupStartTlsConfiguration dnsLookupStartTlsConfiguration =
                new DnsLookupStartTlsConfiguration(ldapDirectoryConfig.getBindDN(),
                        ldapDirectoryConfig.getBindDNPassword(),
                        ldapDirectoryConfig.getBaseDN(),
                        Objects.requireNonNullElse(ldapDirectoryConfig.getSslCertificate(), "")
                                + Objects.requireNonNullElse(ldapDirectoryConfig.getSecondarySslCertificate(), ""));
        dnsLookupStartTlsConfiguration.setUserSearchAttribute(ldapDirectoryConfig.getDirectorySearchAttribute());
        return dnsLookupStartTlsConfiguration;
    }
}
