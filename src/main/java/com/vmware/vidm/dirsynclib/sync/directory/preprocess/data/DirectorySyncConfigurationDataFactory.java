/*
 * Chooses the group and attribute handler for a directory configuration by its runtime type.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess.data;

import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectorySyncConfigurationDataFactory {

    @Autowired
    private ActiveDirectorySyncConfigurationDataHandler activeDirectoryConfigurationDataHandler;

    @Autowired
    private OpenLdapDirectorySyncConfigurationDataHandler openLdapDirectoryConfigurationDataHandler;

    public AbstractDirectorySyncConfigurationDataHandler getDirectoryConfigMapper(AbstractDirectoryConfiguration directoryConfiguration) {
        // Only OpenLdapDirectoryConfiguration instances, including subclasses, get the OpenLDAP
        // handler. Every other type falls back to the Active Directory handler, and so does null,
        // because instanceof is false for null. The Active Directory handler does not cast the
        // configuration.
        if (directoryConfiguration instanceof OpenLdapDirectoryConfiguration) {
            return openLdapDirectoryConfigurationDataHandler;
        } else {
            return activeDirectoryConfigurationDataHandler;
        }
    }
}
