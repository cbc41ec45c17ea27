/*
 * Mutable model that groups a migration's target system details with its SFTP connection details.
 */
package com.vmware.vidm.migration.datastore.model;

public interface MigrationPayload {
    public MigrationSystemDetails getTargetSystem();
    public void setTargetSystem(MigrationSystemDetails targetSystem);
    public SftpDetails getSftpDetails();
    public void setSftpDetails(SftpDetails sftpDetails);
}
