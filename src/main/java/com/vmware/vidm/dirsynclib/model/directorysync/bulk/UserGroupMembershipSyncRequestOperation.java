/*
 * Bulk sync operation for a user-group membership whose reference data is a new membership built
 * from four values of the entity.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.bulk;

import com.vmware.vidm.dirsynclib.gateway.models.SyncUserGroupMembership;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

public class UserGroupMembershipSyncRequestOperation
        extends SyncRequestOperation<SyncUserGroupMembership> {

    private UserGroupMembershipSyncRequestOperation() {
        super();
    }

    public UserGroupMembershipSyncRequestOperation(
            HttpMethod httpMethod, SyncUserGroupMembership syncableEntity) {
        super(httpMethod, syncableEntity);
    }

    public Object getRequestReferenceData() {
        // Copies the user id, user name, group id and group name into a new object rather than
        // returning the entity; throws NullPointerException when the entity is null.
        return new SyncUserGroupMembership(this.getSyncableEntity().getUserExternalId(),
                this.getSyncableEntity().getUserName(),this.getSyncableEntity().getGroupExternalId(),this.getSyncableEntity().getGroupName());

    }
}
