/*
 * Describes a per-directory group record for sync, linking a group's external ID, DN, name, base
 * DN, members text and sync ID to a directory and to timestamps. The interface holds no state
 * itself: implementers supply the getters and setters, and the default with-methods only call a
 * setter and return this, so chains work for any implementation.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import java.time.LocalDateTime;
import java.util.UUID;

public interface DirectoryGroupsSyncXref {
    /**
     * Wrapper type, so an unset ID reads as null rather than zero.
     */
    Integer getInternalId();

    void setInternalId(Integer internalId);

    UUID getDirectoryId();

    void setDirectoryId(UUID directoryId);

    String getGroupExternalId();

    void setGroupExternalId(String groupExternalId);

    String getGroupDn();

    void setGroupDn(String groupDn);

    String getGroupName();

    void setGroupName(String groupName);

    UUID getSyncId();

    void setSyncId(UUID syncId);

    String getBaseDn();

    void setBaseDn(String baseDn);

    /**
     * Members travel as one String; this interface imposes no format on it.
     */
    String getMembers();

    void setMembers(String members);

    LocalDateTime getCreatedDate();

    void setCreatedDate(LocalDateTime createdDate);

    LocalDateTime getLastModifiedDate();

    void setLastModifiedDate(LocalDateTime modifiedDate);

    /**
     * Returns this typed as the interface, so a chain that starts on an implementing class loses
     * that class's own methods after the first with-call.
     */
    default DirectoryGroupsSyncXref withInternalId(Integer internalId) {
        setInternalId(internalId);
        return this;
    }

    default DirectoryGroupsSyncXref withDirectoryId(UUID directoryId) {
        setDirectoryId(directoryId);
        return this;
    }

    default DirectoryGroupsSyncXref withGroupExternalId(String groupExternalId) {
        setGroupExternalId(groupExternalId);
        return this;
    }

    default DirectoryGroupsSyncXref withGroupDn(String groupDn) {
        setGroupDn(groupDn);
        return this;
    }

    default DirectoryGroupsSyncXref withGroupName(String groupName) {
        setGroupName(groupName);
        return this;
    }

    default DirectoryGroupsSyncXref withBaseDn(String baseDn) {
        setBaseDn(baseDn);
        return this;
    }

    default DirectoryGroupsSyncXref withMembers(String members) {
        setMembers(members);
        return this;
    }

    default DirectoryGroupsSyncXref withSyncId(UUID syncId) {
        setSyncId(syncId);
        return this;
    }

    default DirectoryGroupsSyncXref withCreatedDate(LocalDateTime createdDate) {
        setCreatedDate(createdDate);
        return this;
    }

    default DirectoryGroupsSyncXref withLastModifiedDate(LocalDateTime modifiedDate) {
        setLastModifiedDate(modifiedDate);
        return this;
    }
}
