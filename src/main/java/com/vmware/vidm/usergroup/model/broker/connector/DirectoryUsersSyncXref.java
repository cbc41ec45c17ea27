/*
 * Describes a per-directory user record for sync, tying a user's external ID and a sync ID to a
 * directory with creation and modification times. Implementers hold the state; the default
 * with-methods call the matching setter and return this as the interface type, allowing chained
 * setup of any implementation.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import java.time.LocalDateTime;
import java.util.UUID;

public interface DirectoryUsersSyncXref {
    Integer getInternalId();

    void setInternalId(Integer internalId);

    UUID getDirectoryId();

    void setDirectoryId(UUID directoryId);

    String getUserExternalId();

    void setUserExternalId(String userExternalId);

    UUID getSyncId();

    void setSyncId(UUID syncId);

    LocalDateTime getCreatedDate();

    void setCreatedDate(LocalDateTime createdDate);

    LocalDateTime getLastModifiedDate();

    void setLastModifiedDate(LocalDateTime modifiedDate);

    default DirectoryUsersSyncXref withInternalId(Integer internalId) {
        setInternalId(internalId);
        return this;
    }

    default DirectoryUsersSyncXref withDirectoryId(UUID directoryId) {
        setDirectoryId(directoryId);
        return this;
    }

    default DirectoryUsersSyncXref withUserExternalId(String userExternalId) {
        setUserExternalId(userExternalId);
        return this;
    }

    default DirectoryUsersSyncXref withSyncId(UUID syncId) {
        setSyncId(syncId);
        return this;
    }

    default DirectoryUsersSyncXref withCreatedDate(LocalDateTime createdDate) {
        setCreatedDate(createdDate);
        return this;
    }
    /**
     * The parameter is named modifiedDate but sets the last-modified timestamp; both timestamps
     * are LocalDateTime with no zone attached.
     */
    default DirectoryUsersSyncXref withLastModifiedDate(LocalDateTime modifiedDate) {
        setLastModifiedDate(modifiedDate);
        return this;
    }
}
