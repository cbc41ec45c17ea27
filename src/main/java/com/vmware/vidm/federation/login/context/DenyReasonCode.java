/*
 * Enumerates why a login is denied, each value with an error flag and a human-readable
 * description.
 */
package com.vmware.vidm.federation.login.context;

public enum DenyReasonCode {

    /* User Resolver errors */
    NO_MATCHING_RULE(true, "No matching policy found."),
    CONFIG_ERROR(true, "Identity provider or authentication method not found"),
    DENIED_BY_RULE(false, "Denied by policy"),
    AUTH_FAILED(false, "Authentication failed."),
    AUTH_DENIED(false, "Authentication result was deny."),
    /* User fetching errors */
    MULTIPLE_USERS_FOUND(true, "Multiple users found"),
    USER_NOT_FOUND(false, "User not found"),
    USER_IS_DISABLED(false, "User is disabled"),
    NO_COOKIES_RECEIVED(true, "No cookies were received from browser");

    /**
     * True only for NO_MATCHING_RULE, CONFIG_ERROR, MULTIPLE_USERS_FOUND and NO_COOKIES_RECEIVED;
     * the other five values are false.
     */
    private final boolean isError;
    private final String description;

    DenyReasonCode(boolean isError, String description) {
        this.isError = isError;
        this.description = description;
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Descriptions are plain English text, fixed once per value.
     */
    public String getDescription() {
        return description;
    }
}
