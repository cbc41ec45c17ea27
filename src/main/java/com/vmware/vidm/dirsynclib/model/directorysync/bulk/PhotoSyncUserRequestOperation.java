/*
 * Pairs an HTTP method with a photo-user entity as one bulk sync operation, which Jackson reads
 * and writes under the type name "photoUser".
 */
package com.vmware.vidm.dirsynclib.model.directorysync.bulk;

import com.vmware.vidm.dirsynclib.gateway.models.PhotoSyncUser;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

/**
 * Does not override getRequestReferenceData, so this type yields null.
 */
public class PhotoSyncUserRequestOperation extends SyncRequestOperation<PhotoSyncUser> {

    /**
     * Lets Jackson create an empty instance before it fills the fields directly.
     */
    private PhotoSyncUserRequestOperation() {
        super();
    }

    public PhotoSyncUserRequestOperation(HttpMethod httpMethod, PhotoSyncUser photoUser) {
        super(httpMethod, photoUser);
    }

}
