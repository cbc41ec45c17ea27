package com.vmware.vidm.federation.validations;

/**
 * The two size limits work out to 204800 and 20480.
 */
public class ValidationConstants {

    // Combined form data and request body max size allowed
    public static final int MAX_FORM_DATA_AND_REQUEST_BODY_SIZE = 200 * 1024;

    // Combined headers maximum size allowed
    public static final int MAX_HEADER_SIZE = 20 * 1024;

    public static final String INVALID_LOGIN_PARAM = "invalid.login.param";
    public static final String INVALID_LOGOUT_PARAM = "invalid.logout.param";

    /**
     * Private constructor keeps this constants holder from being instantiated.
     */
    private ValidationConstants() {
        super();
    }
}
