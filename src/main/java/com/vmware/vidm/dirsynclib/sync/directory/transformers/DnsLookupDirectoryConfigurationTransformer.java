/*
 * Builds a DNS-lookup directory configuration from the settings model, copying the bind account,
 * credential, base DN, user search attribute and object UUID attribute. transform first builds the
 * plain configuration through the static helper. It then wraps that in a StartTLS variant carrying
 * the certificate when a secure mode is requested or a certificate is present.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractActiveDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import org.springframework.stereotype.Component;

@Component
public class DnsLookupDirectoryConfigurationTransformer implements DirectoryConfigurationTransformer {

    @Override
    public DnsLookupConfiguration transform(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {

        DnsLookupConfiguration dnsLookupConfiguration = getDnsLookupConfiguration(abstractDirectoryConfiguration);

        // Any one of three conditions picks the wrapper: START_TLS mode, SSL mode, or a non-null
        // certificate even in plain mode. In START_TLS or SSL mode with no certificate, null is
        // passed as the certificate.
        if (abstractDirectoryConfiguration.getCommunicationMode() == DirectoryConfigurationSecureMode.START_TLS
                || abstractDirectoryConfiguration.getCommunicationMode() == DirectoryConfigurationSecureMode.SSL
                || abstractDirectoryConfiguration.getCertificate() != null) {
            return new DnsLookupStartTlsConfiguration(dnsLookupConfiguration, abstractDirectoryConfiguration.getCertificate());
        } else {
            return dnsLookupConfiguration;
        }
    }

    private static DnsLookupConfiguration getDnsLookupConfiguration(final AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        DnsLookupConfiguration dnsLookupConfiguration = new DnsLookupConfiguration(
                abstractDirectoryConfiguration.getBindAccount(),
                abstractDirectoryConfiguration.getBindAccountCredential(),
                abstractDirectoryConfiguration.getBaseDn());
        dnsLookupConfiguration.setUserSearchAttribute(abstractDirectoryConfiguration.getUserSearchAttribute());
        // The cast requires an AbstractActiveDirectoryConfiguration, and any other subtype throws
        // a ClassCastException here.
        AbstractActiveDirectoryConfiguration abstractActiveDirectoryConfiguration = (AbstractActiveDirectoryConfiguration) abstractDirectoryConfiguration;
        dnsLookupConfiguration.setObjectUuidAttribute(abstractActiveDirectoryConfiguration.getObjectUuidAttribute());
        return dnsLookupConfiguration;
    }
}
