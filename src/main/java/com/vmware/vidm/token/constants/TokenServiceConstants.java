package com.vmware.vidm.token.constants;

/**
 * Holds shared string keys only. The private constructor prevents instances, so members are used
 * statically.
 */
public class TokenServiceConstants {
    
    public static final String TOKEN_SERVICE = "acs";
    public static final String INPUT_VALIDATION_SKIP_ENFORCEMENT = "inputValidationSkipEnforcement";
    public static final String INVALID_URL = "invalid.url";
    public static final String ENABLE_REQUEST_BODY_SIZE_LIMIT = "enableRequestBodySizeLimit";

    /**
     * Clouds CSP deployment type.
     */
    public static final String CLOUD_CSP = "CLOUD_CSP";

    /**
     * Hide default constructor, utility classes should not have public or default constructors.
     */
    private TokenServiceConstants() {
        // Nothing to do
    }
}
