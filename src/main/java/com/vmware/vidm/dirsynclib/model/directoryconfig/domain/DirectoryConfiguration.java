/*
 * Wraps one directory configuration of any AbstractDirectoryConfiguration subtype so it can be
 * validated as a single required value.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig.domain;

import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class DirectoryConfiguration {
    public static final String MSG_DIRECTORY_CONFIG_REQUIRED = "dirsynclib.directory.config.required";

    @Valid
    @NotNull(message = MSG_DIRECTORY_CONFIG_REQUIRED)
    private AbstractDirectoryConfiguration abstractDirectoryConfiguration;

    /**
     * The accessors are named directoryConfiguration while the field is
     * abstractDirectoryConfiguration.
     */
    public AbstractDirectoryConfiguration getDirectoryConfiguration() {
        return abstractDirectoryConfiguration;
    }

    public void setDirectoryConfiguration(final AbstractDirectoryConfiguration directoryConfiguration) {
        this.abstractDirectoryConfiguration = directoryConfiguration;
    }

    public DirectoryConfiguration withDirectoryConfiguration(
            final AbstractDirectoryConfiguration directoryConfiguration) {
        setDirectoryConfiguration(directoryConfiguration);
        return this;
    }

}
