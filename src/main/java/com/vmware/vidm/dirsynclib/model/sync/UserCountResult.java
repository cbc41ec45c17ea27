/*
 * Carries the result of a user-count lookup: the count, the search DN it applied to, the directory
 * id, a fetch status flag and a message key, built fluently through with* methods.
 */
package com.vmware.vidm.dirsynclib.model.sync;

import java.util.UUID;

public class UserCountResult {

    /**
     * Defaults to 0, so an unset count cannot be told apart from a real count of zero.
     */
    private int count;

    private String searchDn;

    /**
     * Defaults to false until set.
     */
    private boolean fetchStatus;

    private String messageKey;

    private UUID directoryId;

    public boolean isFetchStatus() {
        return fetchStatus;
    }

    public void setFetchStatus(boolean fetchStatus) {
        this.fetchStatus = fetchStatus;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getSearchDn() {
        return searchDn;
    }

    public void setSearchDn(String searchDn) {
        this.searchDn = searchDn;
    }

    public UUID getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(UUID directoryId) {
        this.directoryId = directoryId;
    }

    /**
     * Each with* method calls its setter and returns this, so a result is built by chaining on one
     * mutable instance.
     */
    public UserCountResult withCount(final int count) {
        this.setCount(count);
        return this;
    }

    public UserCountResult withSearchDn(final String searchDn) {
        this.setSearchDn(searchDn);
        return this;
    }

    public UserCountResult withDirectoryId(final UUID directoryId) {
        this.setDirectoryId(directoryId);
        return this;
    }

    public UserCountResult withMessageKey(final String messageKey) {
        this.setMessageKey(messageKey);
        return this;
    }

    public UserCountResult withFetchStatus(final boolean fetchStatus) {
        this.setFetchStatus(fetchStatus);
        return this;
    }
}
