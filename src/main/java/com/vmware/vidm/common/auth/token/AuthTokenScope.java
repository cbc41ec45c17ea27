package com.vmware.vidm.common.auth.token;

/**
 * Enumerate some of the widely used scope strings that can be present
 * in the auth tokens.
 */
public class AuthTokenScope {
    public static final String SCOPE_OPERATOR = "operator";
    public static final String SCOPE_USER = "user";
    public static final String SCOPE_ADMIN = "admin";
    public static final String SCOPE_PROFILE = "profile";
    public static final String SCOPE_EMAIL = "email";
    public static final String SCOPE_DEVICEPOLICY = "devicepolicy";
    public static final String SCOPE_NAPPS = "napps";
    public static final String SCOPE_OPENID = "openid";
    public static final String SCOPE_SYSTEM = "system";
    public static final String SCOPE_CROSS_TENANT = "cross-tenant";

    /**
     * The constructor is private so the class is never instantiated. It only holds scope strings
     * as shared constants.
     */
    private AuthTokenScope() {
    }
}
