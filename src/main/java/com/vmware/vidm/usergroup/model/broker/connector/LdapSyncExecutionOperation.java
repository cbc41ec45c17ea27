package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The enum of the sync execution operation
 */
public enum LdapSyncExecutionOperation {

    /**
     * Add the user/group.
     */
    ADD("ADD"),

    /**
     * Update the user/group.
     */
    UPDATE("UPDATE"),

    /**
     * Remove the user/group.
     */
    REMOVE("REMOVE");

    private final String value;

    LdapSyncExecutionOperation(String value) {
        this.value = value;
    }

    /**
     * toString returns the stored value, identical to name() for every constant, so
     * valueOf(toString()) round-trips.
     */
    @Override
    public String toString() {
        return this.value;
    }
}
