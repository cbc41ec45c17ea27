/*
 * Outcome categories for a group fetch, carried by GroupsFetchResult.
 */
package com.vmware.vidm.dirsynclib.model.syncprofile;

public enum GroupsSyncConfigFetchStatus {
    VALID,
    INVALID,
    LIMIT_EXCEEDED
}
