package com.vmware.horizon.connector.model;

/**
 * Match operation of a sync profile user filter, turned into a regex by SyncUtil.getRegexPattern.
 */
public enum Operations {
    CONTAINS,
    DOES_NOT_CONTAIN,
    BEGINS_WITH,
    ENDS_WITH
}
