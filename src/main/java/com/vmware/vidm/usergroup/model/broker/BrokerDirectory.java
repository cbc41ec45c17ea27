/*
 * Holds a directory together with its optional sync client configuration, as a mutable bean whose
 * setters and with-methods write the same two fields. The with-methods change this instance and
 * return it, so a chain like new BrokerDirectory().withDirectory(d) builds one object rather than
 * copies.
 */
package com.vmware.vidm.usergroup.model.broker;

import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

public class BrokerDirectory {
    public static final String ALL_USERS_GROUP_DOMAIN = "vcfsso.local";
    private Directory directory;
    private SyncClientConfiguration syncClientConfiguration;

    /**
     * Bean Validation flags this property when the directory is unset; the setter itself still
     * accepts null.
     */
    @NotNull
    public Directory getDirectory() {
        return directory;
    }

    public void setDirectory(Directory directory) {
        this.directory = directory;
    }

    @Nullable
    public SyncClientConfiguration getSyncClientConfiguration() {
        return syncClientConfiguration;
    }

    public void setSyncClientConfiguration(SyncClientConfiguration syncClientConfiguration) {
        this.syncClientConfiguration = syncClientConfiguration;
    }

    public BrokerDirectory withDirectory(Directory directory) {
        setDirectory(directory);
        return this;
    }
    public BrokerDirectory withSyncClientConfiguration(SyncClientConfiguration syncClientConfiguration) {
        setSyncClientConfiguration(syncClientConfiguration);
        return this;
    }
}
