/*
 * Holds the names of the query parameters that login requests support, covering token and
 * temporary-login tokens, org ID, device enrollment, FIDO2 and hub enrollment, device UDID,
 * over-the-air and support flags.
 */
package com.vmware.vidm.federation.login;

public class LoginParamConstants
{
    // The following are a list of supported query parameters:
    public static final String REQUEST_PARAM_TOKEN_AUTH = "token";
    public static final String REQUEST_PARAM_VCS_AUTH = "vcsauth";
    public static final String REQUEST_PARAM_ORG_ID = "orgId";
    public static final String REQUEST_PARAM_DEVICE_ENROLLMENT = "isDeviceEnrollmentFlow";
    public static final String REQUEST_PARAM_STRICT_HINTS = "strictHints";
    public static final String REQUEST_PARAM_FIDO2_ENROLLMENT = "fido2Enrollment";
    public static final String REQUEST_PARAM_HUB_ENROLLMENT = "hubEnrollment";
    public static final String REQUEST_PARAM_DEVICE_UDID = "udid";
    public static final String REQUEST_PARAM_UEM_OTA = "uemOta";
    public static final String REQUEST_PARAM_WS1_SUPPORT = "ws1support";
    public static final String REQUEST_PARAM_TEMP_LOGIN_TOKEN = "tempLoginToken";

    /**
     * The private constructor means the class is used only through its static constants and is
     * never instantiated.
     */
    private LoginParamConstants() {
    }
}
