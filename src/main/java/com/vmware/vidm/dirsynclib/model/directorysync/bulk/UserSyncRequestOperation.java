/*
 * Bulk sync operation for a user whose reference data is a new user with only the original's
 * external id set.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.bulk;

import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

public class UserSyncRequestOperation extends SyncRequestOperation<SyncUser> {

    private UserSyncRequestOperation() {
        super();
    }

    public UserSyncRequestOperation(HttpMethod httpMethod, SyncUser user) {
        super(httpMethod, user);
    }

    public Object getRequestReferenceData() {
        // Builds a separate object, so the reference and the entity are never the same instance.
        SyncUser syncUser = new SyncUser();
        syncUser.setExternalId(this.getSyncableEntity().getExternalId());
        return syncUser;
    }
}
