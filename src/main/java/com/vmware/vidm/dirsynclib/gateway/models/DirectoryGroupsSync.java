/*
 * Mutable holder that ties a group's external id to a directory UUID and a sync UUID, with
 * optional DN, name, base DN and a members string. Four constructors fill different subsets of the
 * fields and leave the rest null. The two without an internal id leave it null until setInternalId
 * is called. Getters and setters read and replace each field with no checks.
 */
package com.vmware.vidm.dirsynclib.gateway.models;

import java.util.UUID;

public class DirectoryGroupsSync {
	/**
	 * Integer rather than int, so it can stay null when a constructor does not set it.
	 */
	private Integer internalId;
	private UUID directoryId;
	private String groupExternalId;
	private String groupDn;
	private String groupName;
	private UUID syncId;
	private String baseDn;
	/**
	 * Members are held as one String, and this class neither parses nor validates its format.
	 */
	private String members;

	public DirectoryGroupsSync() {
	}

	/**
	 * Minimal form: groupDn, groupName, baseDn and members stay null.
	 */
	public DirectoryGroupsSync(final Integer internalId,
			final UUID directoryId, final String groupExternalId,
			final UUID syncId) {
		super();
		this.internalId = internalId;
		this.directoryId = directoryId;
		this.groupExternalId = groupExternalId;
		this.syncId = syncId;
	}

	public DirectoryGroupsSync(final Integer internalId,
			final UUID directoryId, final String groupExternalId,
			final String groupDn, final String groupName, final UUID syncId,
			final String baseDn, final String members) {
		super();
		this.internalId = internalId;
		this.directoryId = directoryId;
		this.groupExternalId = groupExternalId;
		this.groupDn = groupDn;
		this.groupName = groupName;
		this.syncId = syncId;
		this.baseDn = baseDn;
		this.members = members;
	}

	/**
	 * Same as the full constructor without internalId and groupName, which both stay null.
	 */
	public DirectoryGroupsSync(final UUID directoryId,
			final String groupExternalId, final String groupDn,
			final UUID syncId, final String baseDn, final String members) {
		super();
		this.directoryId = directoryId;
		this.groupExternalId = groupExternalId;
		this.groupDn = groupDn;
		this.syncId = syncId;
		this.baseDn = baseDn;
		this.members = members;
	}

    /**
     * Everything except internalId, which stays null until setInternalId is called.
     */
    public DirectoryGroupsSync(final UUID directoryId, final String groupExternalId, final String groupDn,
        final String groupName, final UUID syncId, final String baseDn, final String members) {
      super();
      this.directoryId = directoryId;
      this.groupExternalId = groupExternalId;
      this.groupDn = groupDn;
      this.groupName = groupName;
      this.syncId = syncId;
      this.baseDn = baseDn;
      this.members = members;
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

	public String getGroupExternalId() {
		return groupExternalId;
	}

	public void setGroupExternalId(String groupExternalId) {
		this.groupExternalId = groupExternalId;
	}

	public UUID getSyncId() {
		return syncId;
	}

	public void setSyncId(UUID syncId) {
		this.syncId = syncId;
	}

	/**
	 * Returns this instead of void, so it can start a chain, as in
	 * record.setGroupDn(dn).getGroupDn(); the other setters cannot be chained.
	 */
	public DirectoryGroupsSync setGroupDn(String groupDn) {
		this.groupDn = groupDn;
		return this;
	}

	public String getGroupDn() {
		return groupDn;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

}
