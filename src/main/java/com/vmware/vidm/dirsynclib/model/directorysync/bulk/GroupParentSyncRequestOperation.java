/*
 * Bulk sync operation for a group-parent entity whose reference data is the full entity itself,
 * not a reduced copy.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.bulk;

import com.vmware.vidm.dirsynclib.gateway.models.SyncGroupParent;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

public class GroupParentSyncRequestOperation extends SyncRequestOperation<SyncGroupParent> {

    private GroupParentSyncRequestOperation() {
        super();
    }

    public GroupParentSyncRequestOperation(HttpMethod httpMethod, SyncGroupParent syncableEntity) {
        super(httpMethod, syncableEntity);
    }

    /**
     * Returns the same instance as getSyncableEntity, so a change to one is seen through the
     * other.
     */
    public SyncGroupParent getRequestReferenceData() {
        return getSyncableEntity();
    }
}
