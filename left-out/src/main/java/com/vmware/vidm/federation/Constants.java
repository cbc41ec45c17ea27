/*
 * Shared string names for query and request parameters read from login-related requests, two
 * vendor media-type prefixes, a default access-policy name, an embedded login path and a comma
 * delimiter. The class holds only static constants and cannot be instantiated.
 */
package com.vmware.vidm.federation;

public class Constants {
    /**
     * Concatenates to "application/vnd.vmware.vidm.federation."; the trailing dot leaves room for
     * a type suffix appended after it.
     */
    public static final String FEDERATION_SERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm" + ".federation.";
    public static final String QUERY_PARAM_LOGIN_CONTEXT_ID = "loginContextId";
    public static final String QUERY_PARAM_USER_DOMAIN = "domain";
    public static final String LEGACY_QUERY_PARAM_USER_NAME_HINT = "u";
    /**
     * The legacy and current relay-state names differ only in the case of the first letter, so any
     * lookup that honours both must check each spelling.
     */
    public static final String LEGACY_QUERY_PARAM_RELAY_STATE = "RelayState";
    public static final String QUERY_PARAM_RELAY_STATE = "relayState";
    public static final String LEGACY_QUERY_PARAM_CLEAR_USER_STORE = "clearuserstore";
    public static final String QUERY_PARAM_SKIP_OPTIONAL_VIDM_CHECK = "skipOptionalVidmCheck";
    public static final String QUERY_PARAM_EMAIL_HINT = "email";
    public static final String QUERY_PARAM_FORCE_NEW_AUTHENTICATION = "forceNewAuthentication";
    public static final String QUERY_PARAM_FORCE_AUTH_REQUEST_AUTHN_CONTEXT = "forceAuthRequestedAuthnContext";
    public static final String QUERY_PARAM_DESTINATION = "dest";
    public static final String QUERY_PARAM_RESOURCE_UUID = "resourceUuid";
    public static final String QUERY_PARAM_WINDOWS_10_ENROLLMENT_FLOW = "isWindows10EnrollmentFlow";
    public static final String QUERY_PARAM_RETURN_FAILURE_RESPONSE = "returnFailureResponse";
    public static final String QUERY_PARAM_LOGIN_PROMPT = "loginprompt";
    public static final String REQUEST_PARAM_TOKEN_AUTH = "token";
    public static final String REQUEST_PARAM_VCS_AUTH = "vcsauth";
    public static final String REQUEST_PARAM_WS1_SUPPORT = "ws1Support";
    public static final String REQUEST_PARAM_ORG_ID = "orgId";
    public static final String REQUEST_PARAM_DEVICE_ENROLLMENT = "isDeviceEnrollmentFlow";
    public static final String REQUEST_PARAM_STRICT_HINTS = "strictHints";
    public static final String REQUEST_PARAM_FIDO2_ENROLLMENT = "fido2Enrollment";
    public static final String REQUEST_PARAM_HUB_ENROLLMENT = "hubEnrollment";
    public static final String REQUEST_PARAM_DEVICE_UDID = "udid";
    public static final String REQUEST_PARAM_UEM_OTA = "uemOta";
    public static final String REQUEST_PARAM_LOGIN_HINT = "login_hint";
    /**
     * Joins to "application/vnd.vmware.vidm.federation.broker.", which begins with the federation
     * prefix above and also ends in a dot.
     */
    public static final String BROKER_SERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.federation.broker" +
            ".";
    public static final String BROKER_DEFAULT_ACCESS_POLICY_NAME = "default_access_policy_set";
    public static final String EMBEDDED_AUTHENTICATION_URL = "/vidb/login";
    public static final String COMMA_DELIMITER = ",";

    /**
     * Private constructor so the class serves only as a holder of constants.
     */
    private Constants() { }
}
