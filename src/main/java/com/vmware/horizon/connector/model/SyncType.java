package com.vmware.horizon.connector.model;

/**
 * Kind of a sync run; getName gives the value reported in sync execution media.
 */
public enum SyncType {
    DIRECTORY_SYNC("DIRECTORY_SYNC");

    private final String name;

    SyncType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
