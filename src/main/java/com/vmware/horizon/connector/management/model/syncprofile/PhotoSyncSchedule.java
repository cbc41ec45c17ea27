package com.vmware.horizon.connector.management.model.syncprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Photo sync settings of a directory's sync profile: the directory attribute the user photo is
 * read from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoSyncSchedule {

    private String photoAttribute;

    public String getPhotoAttribute() {
        return photoAttribute;
    }

    public void setPhotoAttribute(String photoAttribute) {
        this.photoAttribute = photoAttribute;
    }
}
