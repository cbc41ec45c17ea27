/*
 * Describes one group a user belongs to, seen from the user's side. The user's internal id fills
 * the base class's member slot, next to the group's internal id, UUID and display name.
 */
package com.vmware.vidm.usergroup.model;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.UUID;

public class GroupMembership extends Membership<GroupMembership> {

    private String groupDisplayName;

    private UUID groupId;

    public GroupMembership() {
    }

    public GroupMembership(Long userInternalId, String groupDisplayName, UUID groupId, Long groupInternalId) {
        super(userInternalId, groupInternalId);
        this.groupDisplayName = groupDisplayName;
        this.groupId = groupId;
    }

    public void setGroupDisplayName(String groupDisplayName) {
        this.groupDisplayName = groupDisplayName;
    }

    /**
     * A display name that was never set, or was set to null, comes back as an empty Optional
     * instead of null.
     */
    public Optional<String> getGroupDisplayName() {
        return Optional.ofNullable(groupDisplayName);
    }

    @Nullable
    public UUID getGroupId() {
        return groupId;
    }

    public void setGroupId(UUID id) {
        this.groupId = id;
    }

    public GroupMembership withDisplayName(String groupName) {
        setGroupDisplayName(groupName);
        return this;
    }
}
