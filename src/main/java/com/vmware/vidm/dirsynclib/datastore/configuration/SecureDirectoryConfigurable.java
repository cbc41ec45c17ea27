package com.vmware.vidm.dirsynclib.datastore.configuration;

/**
 * Interface for a certificates from a directory.
 */
public interface SecureDirectoryConfigurable extends DirectoryConfiguration {
    /**
     * @return The certificates from a directory
     */
    String getCerts();
}
