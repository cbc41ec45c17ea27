package com.vmware.horizon.connector.management.rest.media.syncprofile.eds;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.horizon.connector.management.model.syncprofile.PhotoSyncSchedule;

/**
 * The photo sync schedule of a directory, as returned to the sync library.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryPhotoSyncScheduleConfigMedia {

    private PhotoSyncSchedule photoSyncSchedule;

    public PhotoSyncSchedule getPhotoSyncSchedule() {
        return photoSyncSchedule;
    }

    public void setPhotoSyncSchedule(PhotoSyncSchedule photoSyncSchedule) {
        this.photoSyncSchedule = photoSyncSchedule;
    }
}
