/*
 * Builds a Kerberos directory configuration from Iwa settings, copying the bind account,
 * credential, base DN, user search attribute and object UUID attribute. It wraps the result with
 * the certificate when StartTLS is requested.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.KerberosStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.IwaDirectoryConfiguration;

import org.springframework.stereotype.Component;

@Component
public class KerberosDirectoryConfigurationTransformer implements DirectoryConfigurationTransformer {

    @Override
    public SimpleKerberosConfiguration transform(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        SimpleKerberosConfiguration kerberosConfiguration = new SimpleKerberosConfiguration(
                abstractDirectoryConfiguration.getBindAccount(),
                abstractDirectoryConfiguration.getBindAccountCredential(),
                abstractDirectoryConfiguration.getBaseDn());
        kerberosConfiguration.setUserSearchAttribute(abstractDirectoryConfiguration.getUserSearchAttribute());
        // The cast requires an IwaDirectoryConfiguration. The dispatcher sends only that type
        // here, and a caller passing any other subtype gets a ClassCastException.
        IwaDirectoryConfiguration iwaDirectoryConfiguration = (IwaDirectoryConfiguration) abstractDirectoryConfiguration;
        kerberosConfiguration.setObjectUuidAttribute(iwaDirectoryConfiguration.getObjectUuidAttribute());

        // Only START_TLS wraps, and SSL mode returns the plain Kerberos configuration. The
        // certificate handed to the wrapper may be null.
        if (abstractDirectoryConfiguration.getCommunicationMode() == DirectoryConfigurationSecureMode.START_TLS) {
            return new KerberosStartTlsConfiguration(kerberosConfiguration, abstractDirectoryConfiguration.getCertificate());
        } else {
            return kerberosConfiguration;
        }
    }
}
