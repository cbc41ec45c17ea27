package com.vmware.vidm.usergroup.model.broker.connector.asynctasks;

/**
 * Represents an enum of types of async tasks.
 * Each enum value has a 'value' field, returned by toString.
 */
public enum AsyncTaskType {
    DELETE_DIRECTORY("DELETE_DIRECTORY"),
    DELETE_TENANT("DELETE_TENANT"),
    DELETE_TENANT_RESOURCES("DELETE_TENANT_RESOURCES"),
    DELETE_API_CLIENTS("DELETE_API_CLIENTS"),
    DELETE_EMERGENCY_CLIENTS("DELETE_EMERGENCY_CLIENTS"),
    DELETE_API_TOKENS("DELETE_API_TOKENS");

    /**
     * Each value equals its constant name, so toString output parses back through fromString.
     */
    private String value;

    AsyncTaskType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Upper-cases before lookup, so "delete_tenant" resolves. Null or unknown names both become
     * IllegalArgumentException naming the input.
     */
    public static AsyncTaskType fromString(String name) {
        try {
            return AsyncTaskType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid task type: " + name);
        }
    }
}
