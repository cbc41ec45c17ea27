/*
 * Shared string constants for the internal authentication exchange: form field names, the default
 * JWT signing algorithm, and link relation names for the request and response endpoints. The
 * private constructors stop both classes from being instantiated.
 */
package com.vmware.vidm.federation.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InternalAuthenticationConstants {

    private InternalAuthenticationConstants() {
    }

    public static final String FORM_FIELD_JWT = "jwt";
    public static final String FORM_FIELD_RELAY_STATE = "relay-state";
    public static final String FORM_FIELD_IS_LOCAL_ADMIN = "is-local-admin";

    /**
     * RS256 is the JWS algorithm name for an RSA signature with SHA-256.
     */
    public static final String DEFAULT_JWT_SIGN_ALG = "RS256";

    public static final String AUTH_ENDPOINT_REQUEST_REL = "hw-internal-auth-request-endpoint";
    public static final String AUTH_ENDPOINT_RESPONSE_REL = "hw-internal-auth-response-endpoint";

    public static class UserAttributeName {

        private UserAttributeName() {
        }

        public static final String USERNAME = "userName";
        public static final String EMAIL = "email";
        public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
        public static final String WORKSPACE_ID = "UDID";
        public static final String USER_ID = "userId";
        public static final String EXTERNAL_ID = "ExternalId";

        /**
         * Wrapped as unmodifiable, so add or remove calls on it throw
         * UnsupportedOperationException. It holds the six attribute names above in their declared
         * order.
         */
        public static final List<String> USER_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(USERNAME,
                EMAIL, USER_PRINCIPAL_NAME, WORKSPACE_ID, USER_ID, EXTERNAL_ID));
    }

}
