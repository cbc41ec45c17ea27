/*
 * Request pairing a list of group DNs with the directory configuration they belong to, checked by
 * Jakarta Bean Validation with the message keys below as constraint messages.
 */
package com.vmware.vidm.dirsynclib.model.sync;

import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public class SyncGroups {
    public static final String MSG_DIRECTORY_CONFIG_REQUIRED = "dirsynclib.directory.sync.directory.config.required";
    public static final String MSG_GROUP_DNS_REQUIRED = "dirsynclib.directory.group.dn.required";

    /**
     * Rejects a null or empty list, but the individual DN strings inside it are not checked.
     */
    @NotEmpty(message = MSG_GROUP_DNS_REQUIRED)
    private List<String> groupDNs;

    @Valid
    @NotNull(message = MSG_DIRECTORY_CONFIG_REQUIRED)
    private AbstractDirectoryConfiguration directoryConfiguration;

    /**
     * No-arg constructor lets frameworks create the object and fill it through setters; neither
     * constructor runs validation.
     */
    public SyncGroups() {
    }

    public SyncGroups(List<String> groupDNs, AbstractDirectoryConfiguration directoryConfiguration) {
        this.directoryConfiguration = directoryConfiguration;
        this.groupDNs = groupDNs;
    }

    public AbstractDirectoryConfiguration getDirectoryConfiguration() {
        return directoryConfiguration;
    }

    public void setDirectoryConfiguration(AbstractDirectoryConfiguration directoryConfiguration) {
        this.directoryConfiguration = directoryConfiguration;
    }

    public List<String> getGroupDNs() {
        return groupDNs;
    }

    public void setGroupDNs(List<String> groupDNs) {
        this.groupDNs = groupDNs;
    }
}
