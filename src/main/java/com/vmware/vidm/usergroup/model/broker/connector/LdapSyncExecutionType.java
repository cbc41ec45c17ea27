package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The enum of the sync execution status
 */
public enum LdapSyncExecutionType {

    /**
     * The in-progress status.
     */
    INPROGRESS("IN-PROGRESS"),

    /**
     * The completed status.
     */
    COMPLETED("COMPLETED"),

    /**
     * The failed status.
     */
    FAILED("FAILED");

    private String value;

    LdapSyncExecutionType(String value) {
        this.value = value;
    }

    /**
     * For INPROGRESS, toString gives IN-PROGRESS rather than name(), so valueOf(toString()) throws
     * IllegalArgumentException for it; map back with name().
     */
    @Override
    public String toString() {
        return this.value;
    }
}
