/*
 * Converts a directory settings model of type T into a DirectoryConfiguration of type R. As a
 * functional interface, it can also be implemented by a lambda.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

@FunctionalInterface
public interface DirectoryConfigurationTransformer<T extends AbstractDirectoryConfiguration, R extends DirectoryConfiguration> {
    public abstract R transform(T abstractDirectoryConfiguration);
}
