/*
 * Collects fixed strings shared across the federation code: vendor media-type prefixes that media
 * classes extend with their own suffix, names of query and request parameters, a default access
 * policy set name, a delimiter and an embedded login path. For example, the federation prefix plus
 * "identityprovider+json" gives "application/vnd.vmware.vidm.federation.identityprovider+json".
 * The private constructor keeps the class from being instantiated, so everything is read through
 * the static fields.
 */
package com.vmware.vidm.federation;

public class Constants {

    private Constants() {
    }

    /**
     * Base name for Federation service media types
     */
    public static final String FEDERATION_SERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.federation.";

    public static final String QUERY_PARAM_LOGIN_CONTEXT_ID = "loginContextId";

    public static final String QUERY_PARAM_USER_DOMAIN = "domain";

    public static final String LEGACY_QUERY_PARAM_USER_NAME_HINT = "u";

    /**
     * The legacy and current relay-state names differ only in the case of the first letter, so a
     * case-sensitive parameter lookup treats them as two separate parameters.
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

    /**
     * The REQUEST_PARAM_ names form their own group; REQUEST_PARAM_LOGIN_HINT alone uses an
     * underscore ("login_hint") while the others are single words or camel case, so the exact
     * spelling matters when matching.
     */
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
    public static final String REQUEST_PARAM_TEMP_LOGIN_TOKEN = "tempLoginToken";

    /**
     * Base name for broker service media types
     */
    public static final String BROKER_SERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.federation.broker.";

    /**
     * Default name of the Access Policy Set
     */
    public static final String BROKER_DEFAULT_ACCESS_POLICY_NAME = "default_access_policy_set";

    public static final String COMMA_DELIMITER = ",";

    /**
     * Starts with a slash, so when used as a URL it resolves against the server root rather than
     * the current request path.
     */
    public static final String EMBEDDED_AUTHENTICATION_URL = "/vidb/login";

}
