package com.vmware.vidm.usergroup.model.broker.connector.asynctasks;

/**
 * Represents current status of async task execution.
 * Each enum value has a 'value' field, returned by toString.
 */
public enum AsyncTaskStatus {
    NOT_STARTED("NOT_STARTED"),
    RUNNING("RUNNING"),
    FAILED("FAILED"),
    COMPLETED_SUCCESS("COMPLETED_SUCCESS"),
    COMPLETED_FAILURE("COMPLETED_FAILURE");

    /**
     * toString returns this value, which matches the constant name, so valueOf can parse it back.
     */
    private String value;

    AsyncTaskStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
