package com.vmware.vidm.dirsynclib.gateway.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A user whose photo is synced: the user's attributes plus the raw image bytes. Being a SyncUser,
 * it is pushed through the user processor.
 */
@SuppressWarnings("unused")
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoSyncUser extends SyncUser {

	private byte[] imageData;

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
}
