package com.vmware.vidm.dirsynclib.datastore.configuration;

import java.io.Serializable;

/**
 * Interface for a DirectoryConfiguration.
 */
public interface DirectoryConfiguration extends Cloneable,
        Serializable {
}
