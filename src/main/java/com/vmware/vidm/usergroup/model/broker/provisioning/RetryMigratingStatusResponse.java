/*
 * Pairs a directory configuration id with a DirectoryConfigMigrationStatus value in a mutable bean
 * whose with-methods call the matching setter and return the same instance.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.util.UUID;

public class RetryMigratingStatusResponse {
    private UUID directoryConfigurationId;

    /**
     * Stays null until set; nothing here gives it a default.
     */
    private DirectoryConfigMigrationStatus migrationStatus;


    public UUID getDirectoryConfigurationId() {
        return directoryConfigurationId;
    }

    public void setDirectoryConfigurationId(UUID directoryConfigurationId) {
        this.directoryConfigurationId = directoryConfigurationId;
    }

    public DirectoryConfigMigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    public void setMigrationStatus(DirectoryConfigMigrationStatus migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    /**
     * Returns this rather than a new object, so chained calls all modify one response.
     */
    public RetryMigratingStatusResponse withDirectoryConfigurationId(UUID directoryConfigurationId){
        this.setDirectoryConfigurationId(directoryConfigurationId);
        return this;
    }

    public RetryMigratingStatusResponse withMigrationStatus(DirectoryConfigMigrationStatus migrationStatus){
        this.setMigrationStatus(migrationStatus);
        return this;
    }
}
