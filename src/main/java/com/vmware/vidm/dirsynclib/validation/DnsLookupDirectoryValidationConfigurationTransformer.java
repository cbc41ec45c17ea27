/*
 * Builds the DNS-lookup directory configuration from a validator configuration, copying only the
 * bind account, its credential and the BaseDn value. No host or port is taken from the input. In
 * START_TLS mode the base configuration is wrapped together with the input's certificate; in every
 * other mode it is returned unchanged.
 */
package com.vmware.vidm.dirsynclib.validation;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.model.validation.AbstractDirectoryValidatorConfiguration;

import org.springframework.stereotype.Component;

@Component
public class DnsLookupDirectoryValidationConfigurationTransformer
        implements DirectoryValidationConfigurationTransformer<AbstractDirectoryValidatorConfiguration, DnsLookupConfiguration> {

    /**
     * Convert all configuration from the form that it appears in input to the form
     * which will be passed to the Directory Service
     *
     */
    @Override
    public DnsLookupConfiguration transform(AbstractDirectoryValidatorConfiguration abstractDirectoryValidatorConfiguration) {
        DnsLookupConfiguration dnsLookupConfiguration = new DnsLookupConfiguration(
                abstractDirectoryValidatorConfiguration.getBindAccount(),
                abstractDirectoryValidatorConfiguration.getBindAccountCredential(),
                abstractDirectoryValidatorConfiguration.getBaseDn());

        // Only START_TLS attaches a certificate here, so any other mode, SSL included, returns the
        // plain configuration and the certificate is not carried over. A null mode makes the enum
        // switch throw NullPointerException.
        switch (abstractDirectoryValidatorConfiguration.getCommunicationMode()) {
        case START_TLS:
            return new DnsLookupStartTlsConfiguration(dnsLookupConfiguration, abstractDirectoryValidatorConfiguration.getCertificate());
        default:
            return dnsLookupConfiguration;
        }
    }
}
