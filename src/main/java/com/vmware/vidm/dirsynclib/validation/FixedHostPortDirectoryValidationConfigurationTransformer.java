/*
 * Builds a fixed host/port directory configuration from a validator configuration. It copies the
 * primary and secondary domain controller hosts and ports, plus the bind account, its credential
 * and BaseDn. DirectoryValidationConfigurationTransformerUtil routes every input that is not
 * DnsLookupConfigurable here. In SSL mode the result is wrapped with the input's certificate, and
 * every other mode gets the unwrapped configuration.
 */
package com.vmware.vidm.dirsynclib.validation;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedSslConfiguration;
import com.vmware.vidm.dirsynclib.model.validation.AbstractDirectoryValidatorConfiguration;

import org.springframework.stereotype.Component;

@Component
public class FixedHostPortDirectoryValidationConfigurationTransformer
        implements DirectoryValidationConfigurationTransformer<AbstractDirectoryValidatorConfiguration, HostPortFixedDirectoryConfiguration> {

    @Override
    public HostPortFixedDirectoryConfiguration transform(AbstractDirectoryValidatorConfiguration abstractDirectoryValidatorConfiguration) {
        // The constructor arguments are positional: primary host, primary port, secondary host,
        // secondary port, then account, credential and BaseDn. Swapping two arguments of the same
        // type would still compile, so keep this order in step with the constructor.
        HostPortFixedDirectoryConfiguration directoryConfiguration =
                new HostPortFixedDirectoryConfiguration(abstractDirectoryValidatorConfiguration.getDomainControllerHost(),
                                                        abstractDirectoryValidatorConfiguration.getDomainControllerPort(),
                                                        abstractDirectoryValidatorConfiguration.getDomainControllerSecondaryHost(),
                                                        abstractDirectoryValidatorConfiguration.getDomainControllerSecondaryPort(),
                                                        abstractDirectoryValidatorConfiguration.getBindAccount(),
                                                        abstractDirectoryValidatorConfiguration.getBindAccountCredential(),
                                                        abstractDirectoryValidatorConfiguration.getBaseDn());
        // Only SSL attaches the certificate here; START_TLS falls to default and gets no
        // certificate, the reverse of the DNS-lookup transformer. A null mode makes the enum
        // switch throw NullPointerException.
        switch (abstractDirectoryValidatorConfiguration.getCommunicationMode()) {
        case SSL:
            return new HostPortFixedSslConfiguration(directoryConfiguration, abstractDirectoryValidatorConfiguration.getCertificate());
        default:
            return directoryConfiguration;
        }
    }
}
