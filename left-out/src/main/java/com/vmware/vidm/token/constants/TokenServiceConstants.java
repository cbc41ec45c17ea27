package com.vmware.vidm.token.constants;

/** Token service related constants. */
public class TokenServiceConstants {

    //------------------------------
    // Token Service Constants
    //------------------------------
    public static final String TOKEN_SERVICE = "token";

    //------------------------------
    // Token Service Configurations
    //------------------------------
    public static final String INPUT_VALIDATION_SKIP_ENFORCEMENT = "inputValidationSkipEnforcement";
    /**
     * These values are the keys readers see. Renaming a value, not just the constant, changes
     * which key is looked up.
     */
    public static final String INVALID_URL = "invalid.url";

    //------------------------------
    // Service Tenant Deployment Configurations
    //------------------------------
    /** enableRequestBodySizeLimit */
    public static final String ENABLE_REQUEST_BODY_SIZE_LIMIT = "enableRequestBodySizeLimit";

    /** CLOUD_CSP */
    public static final String CLOUD_CSP = "CLOUD_CSP";

    // private constructor
    private TokenServiceConstants() {
    }
}
