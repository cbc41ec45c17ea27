/*
 * Builds a Kerberos directory configuration from a validator configuration, which must actually be
 * an IwaDirectoryValidationConfiguration. It copies the bind account, its credential and BaseDn.
 * In START_TLS mode the result is wrapped with the input's certificate, and other modes return it
 * bare.
 */
package com.vmware.vidm.dirsynclib.validation;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.KerberosStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.model.validation.AbstractDirectoryValidatorConfiguration;
import com.vmware.vidm.dirsynclib.model.validation.IwaDirectoryValidationConfiguration;

import org.springframework.stereotype.Component;

@Component
public class KerberosDirectoryValidationConfigurationTransformer
        implements DirectoryValidationConfigurationTransformer<AbstractDirectoryValidatorConfiguration, SimpleKerberosConfiguration> {

    @Override
    public SimpleKerberosConfiguration transform(AbstractDirectoryValidatorConfiguration abstractDirectoryValidatorConfiguration) {
        // The cast throws ClassCastException for any other AbstractDirectoryValidatorConfiguration
        // subtype, so callers must pass only Iwa configurations.
        IwaDirectoryValidationConfiguration iwaDirectoryValidationConfiguration = (IwaDirectoryValidationConfiguration)abstractDirectoryValidatorConfiguration;

        SimpleKerberosConfiguration simpleKerberosConfiguration = new SimpleKerberosConfiguration(
                iwaDirectoryValidationConfiguration.getBindAccount(),
                iwaDirectoryValidationConfiguration.getBindAccountCredential(),
                iwaDirectoryValidationConfiguration.getBaseDn());

        // Mode and certificate are read through the original reference, which points to the same
        // object as the cast one. Any mode other than START_TLS, SSL included, drops the
        // certificate.
        switch (abstractDirectoryValidatorConfiguration.getCommunicationMode()) {
        case START_TLS:
            return new KerberosStartTlsConfiguration(simpleKerberosConfiguration, abstractDirectoryValidatorConfiguration.getCertificate());
        default:
            return simpleKerberosConfiguration;
        }
    }
}
