package com.vmware.vidm.usergroup.sync.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A user whose photo is synced: the user's attributes plus the raw image bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents a user object whose photo is to be synced")
public class PhotoSyncUser extends SyncUser {

    private byte[] imageData;

    @Schema(description = "The image data of the user photo")
    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }
}
