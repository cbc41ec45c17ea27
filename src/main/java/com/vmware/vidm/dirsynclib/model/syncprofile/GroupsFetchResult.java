/*
 * Result of fetching groups under a base DN for one directory: the directory id, base DN and group
 * name, a status from GroupsSyncConfigFetchStatus, the child groups found and a message key. Every
 * field starts null and is filled through setters or the chainable with* methods, which mutate and
 * return the same instance.
 */
package com.vmware.vidm.dirsynclib.model.syncprofile;

import java.util.List;
import java.util.UUID;

public class GroupsFetchResult {

    //this id corresponds to the directory id
    private UUID directoryConfigId;
    /**
     * Filled by withGroupBaseDn, whose parameter is named groupDn.
     */
    private String groupBaseDn;
    private String groupName;
    /**
     * Null until set; not derived from the other fields.
     */
    private GroupsSyncConfigFetchStatus status;
    /**
     * Stored as the list passed in, so later changes to that list show up here; null until set.
     */
    private List<Group> childGroups;
    /**
     * Null unless a caller supplies one.
     */
    private String messageKey;

    public UUID getDirectoryConfigId() {
        return directoryConfigId;
    }

    public void setDirectoryConfigId(UUID directoryConfigId) {
        this.directoryConfigId = directoryConfigId;
    }

    public String getGroupBaseDn() {
        return groupBaseDn;
    }

    public void setGroupBaseDn(String groupBaseDn) {
        this.groupBaseDn = groupBaseDn;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public GroupsSyncConfigFetchStatus getStatus() {
        return status;
    }

    public void setStatus(GroupsSyncConfigFetchStatus status) {
        this.status = status;
    }

    public List<Group> getChildGroups() {
        return childGroups;
    }

    public void setChildGroups(List<Group> childGroups) {
        this.childGroups = childGroups;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * Each with* method calls its setter and returns this for chaining.
     */
    public GroupsFetchResult withDirectoryConfigId (final UUID directoryConfigId) {
        this.setDirectoryConfigId(directoryConfigId);
        return this;
    }

    public GroupsFetchResult withGroupBaseDn (final String groupDn) {
        this.setGroupBaseDn(groupDn);
        return this;
    }

    public GroupsFetchResult withGroupName (final String groupName) {
        this.setGroupName(groupName);
        return this;
    }

    public GroupsFetchResult withStatus(final GroupsSyncConfigFetchStatus status) {
        this.setStatus(status);
        return this;
    }

    /**
     * Keeps the given list reference without copying or filtering it.
     */
    public GroupsFetchResult withChildGroups(final List<Group> groups) {
        this.setChildGroups(groups);
        return this;
    }

    public GroupsFetchResult withMessageKey(final String messageKey) {
        this.setMessageKey(messageKey);
        return this;
    }
}
