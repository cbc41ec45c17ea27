/*
 * Audit message templates with numbered placeholders from {0} to {2}, plus the outcome words
 * "succeeded" and "failed" that fit an outcome slot.
 */
package com.vmware.vidm.token.audit;

public class AuditMessages {

    public static final String OTA_GENERATION_MESSAGE = "OneTimeAccess Token create request {0}.";
    public static final String OTA_REDEMPTION_MESSAGE = "OneTimeAccess Token claim request {0}.";
    public static final String TOKEN_REVOCATION_MESSAGE = "Token revocation is {0} for {1}:{2}.";
    public static final String TOKEN_FINGERPRINT_FAILURE_MESSAGE = "Failed during validation of token fingerprint.";

    public static final String SUCCEEDED_MESSAGE = "succeeded";
    public static final String FAILED_MESSAGE = "failed";

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private AuditMessages() {

    }
}
