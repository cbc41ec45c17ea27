/*
 * Request that names a search DN and the directory configuration to count users under, validated
 * by Jakarta Bean Validation with these message keys.
 */
package com.vmware.vidm.dirsynclib.model.sync;

import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class UserCountRequest {
    /**
     * Same key string as GroupSyncConfiguration.MSG_DIRECTORY_CONFIG_REQUIRED, so both report a
     * missing configuration with one message.
     */
    public static final String MSG_DIRECTORY_CONFIG_REQUIRED = "dirsynclib.directory.config.required";
    public static final String MSG_SEARCH_DN_REQUIRED = "dirsynclib.directory.sync.user.count.searchdn.required";

    @NotEmpty(message = MSG_SEARCH_DN_REQUIRED)
    private String searchDn;

    /**
     * Cascades validation into the configuration object after the null check.
     */
    @Valid
    @NotNull(message = MSG_DIRECTORY_CONFIG_REQUIRED)
    private AbstractDirectoryConfiguration directoryConfiguration;

    public UserCountRequest() {
    }

    public UserCountRequest(String searchDn, AbstractDirectoryConfiguration directoryConfiguration) {
        this.directoryConfiguration = directoryConfiguration;
        this.searchDn = searchDn;
    }

    public AbstractDirectoryConfiguration getDirectoryConfiguration() {
        return directoryConfiguration;
    }

    public void setDirectoryConfiguration(AbstractDirectoryConfiguration directoryConfiguration) {
        this.directoryConfiguration = directoryConfiguration;
    }

    public String getSearchDn() {
        return searchDn;
    }

    public void setSearchDn(String searchDn) {
        this.searchDn = searchDn;
    }
}
