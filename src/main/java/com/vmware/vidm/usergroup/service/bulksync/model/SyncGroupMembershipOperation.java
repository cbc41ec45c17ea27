/*
 * Describes one bulk-sync change to group membership: a user and a group, both named by external
 * id, a direct flag, and the create, update or delete type held by the base class.
 */
package com.vmware.vidm.usergroup.service.bulksync.model;

public class SyncGroupMembershipOperation extends BaseSyncOperation {
    private final String groupExternalId;
    private final String userExternalId;
    /**
     * Stored as given and only read back through isDirect; nothing here derives or checks it.
     */
    private final boolean isDirect;

    public SyncGroupMembershipOperation(SyncOperationType type, String groupExternalId, String userExternalId, boolean isDirect) {
        super(type);
        this.groupExternalId = groupExternalId;
        this.userExternalId = userExternalId;
        this.isDirect = isDirect;
    }

    public String getGroupExternalId() {
        return groupExternalId;
    }

    public String getUserExternalId() {
        return userExternalId;
    }

    public boolean isDirect() {
        return isDirect;
    }
}
