/*
 * Builds a fixed host-and-port directory configuration, with primary and secondary controller
 * addresses, from the settings model. The plain object is created first, and it is replaced by an
 * SSL wrapper when SSL mode is set. The result is then either marked as global catalog or given
 * the UUID attribute, so those last settings land on whichever object is returned.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedSslConfiguration;
import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractActiveDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.GlobalCatalogDirectoryConfiguration;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class FixedHostPortDirectoryConfigurationTransformer implements DirectoryConfigurationTransformer {

    @Override
    public HostPortFixedDirectoryConfiguration transform(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {

        HostPortFixedDirectoryConfiguration directoryConfiguration = new HostPortFixedDirectoryConfiguration(
                abstractDirectoryConfiguration.getDomainControllerHost(),
                abstractDirectoryConfiguration.getDomainControllerPort(),
                abstractDirectoryConfiguration.getDomainControllerSecondaryHost(),
                abstractDirectoryConfiguration.getDomainControllerSecondaryPort(),
                abstractDirectoryConfiguration.getBindAccount(),
                abstractDirectoryConfiguration.getBindAccountCredential(),
                abstractDirectoryConfiguration.getBaseDn());
        directoryConfiguration.setUserSearchAttribute(abstractDirectoryConfiguration.getUserSearchAttribute());
        // Only SSL mode wraps, and START_TLS and plain modes both return the unwrapped type. The
        // user search attribute is set before this, so it is already on the object handed to the
        // wrapper constructor.
        if (abstractDirectoryConfiguration.getCommunicationMode() == DirectoryConfigurationSecureMode.SSL) {
            // Both certificates are joined into one string, with null read as empty. For example,
            // primary "A" with no secondary gives "A", and two nulls give an empty result.
            directoryConfiguration = new HostPortFixedSslConfiguration(
                    directoryConfiguration, Objects.requireNonNullElse(abstractDirectoryConfiguration.getCertificate(), "") +
                    Objects.requireNonNullElse(abstractDirectoryConfiguration.getSecondaryCertificate(), ""));
        }
        if (abstractDirectoryConfiguration instanceof GlobalCatalogDirectoryConfiguration) {
            directoryConfiguration.setGlobalCatalog(true);
            GlobalCatalogDirectoryConfiguration globalCatalogDirectoryConfiguration = (GlobalCatalogDirectoryConfiguration) abstractDirectoryConfiguration;
            directoryConfiguration.setObjectUuidAttribute(globalCatalogDirectoryConfiguration.getObjectUuidAttribute());
        } else {
            // Settings that are not global catalog must be an
            // AbstractActiveDirectoryConfiguration, otherwise this cast throws a
            // ClassCastException.
            AbstractActiveDirectoryConfiguration abstractActiveDirectoryConfiguration = (AbstractActiveDirectoryConfiguration) abstractDirectoryConfiguration;
            directoryConfiguration.setObjectUuidAttribute(abstractActiveDirectoryConfiguration.getObjectUuidAttribute());
        }
        return directoryConfiguration;
    }
}
