/*
 * Mutable holder linking a user's external id to a directory UUID and a sync UUID, with an
 * optional Integer internal id; getters and setters read and replace fields without checks.
 */
package com.vmware.vidm.dirsynclib.gateway.models;

import java.util.UUID;

public class DirectoryUsersSync {
	/**
	 * Integer so it can be null when the three-argument constructor is used.
	 */
	private Integer internalId;
	private UUID directoryId;
	private String userExternalId;
	private UUID syncId;

	public DirectoryUsersSync(Integer internalId, UUID directoryId,
			String userExternalId, UUID syncId) {
		super();
		this.internalId = internalId;
		this.directoryId = directoryId;
		this.userExternalId = userExternalId;
		this.syncId = syncId;
	}
	
	/**
	 * Leaves internalId null; setInternalId can fill it later.
	 */
	public DirectoryUsersSync(UUID directoryId, String userExternalId, UUID syncId) {
		super();
		this.directoryId = directoryId;
		this.userExternalId = userExternalId;
		this.syncId = syncId;
	}

	public Integer getInternalId() {
		return internalId;
	}

	public void setInternalId(Integer internalId) {
		this.internalId = internalId;
	}

	public UUID getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(UUID directoryId) {
		this.directoryId = directoryId;
	}

	public String getUserExternalId() {
		return userExternalId;
	}

	public void setUserExternalId(String userExternalId) {
		this.userExternalId = userExternalId;
	}

	public UUID getSyncId() {
		return syncId;
	}

	public void setSyncId(UUID syncId) {
		this.syncId = syncId;
	}

}
