/*
 * Bulk sync operation for a group whose reference data is a new group with only the original's
 * external id set.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.bulk;

import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

public class GroupSyncRequestOperation extends SyncRequestOperation<SyncGroup> {

    private GroupSyncRequestOperation() {
        super();
    }

    public GroupSyncRequestOperation(HttpMethod httpMethod, SyncGroup syncGroup) {
        super(httpMethod, syncGroup);
    }

    public SyncGroup getRequestReferenceData() {
        SyncGroup syncGroup = new SyncGroup();
        // Throws NullPointerException when the operation was built without an entity.
        syncGroup.setExternalId(this.getSyncableEntity().getExternalId());
        return syncGroup;
    }
}
