/*
 * Constants for token audit records: event names for creating and claiming one-time access tokens,
 * success and failure flags, labels for the identifier a revocation targeted, a comma separator
 * and an enum of action categories.
 */
package com.vmware.vidm.token.audit;

public class AuditConstants {

    public static final String EVENT_NAME_OTA_GENERATION = "CREATE";
    public static final String EVENT_NAME_OTA_REDEMPTION = "CLAIM";
    public static final boolean AUDIT_SUCCESS = true;
    public static final boolean AUDIT_FAILURE = false;

    /**
     * Each label names one kind of revocation target, matching the per-identifier revocation
     * audits.
     */
    public static final String TOKEN_REVOCATION_OBJECT_NAME_TOKEN_ID = "TOKEN_ID";
    public static final String TOKEN_REVOCATION_OBJECT_NAME_REFERENCE_TOKEN_ID = "REFERENCE_TOKEN_ID";
    public static final String TOKEN_REVOCATION_OBJECT_NAME_USER_ID = "USER_ID";
    public static final String TOKEN_REVOCATION_OBJECT_NAME_USER_IDS = "USER_IDS";
    public static final String TOKEN_REVOCATION_OBJECT_NAME_OAUTH_CLIENT_ID = "OAUTH_CLIENT_ID";
    public static final Character COMMA_SEPARATOR = ',';

    @SuppressWarnings("SpellCheckingInspection")
    public enum ActionType {
        OneTimeAccessToken, TOKEN_REVOCATION, FINGERPRINT_VALIDATION
    }
}
