/*
 * Holds the fixed key names and readable message texts used when recording audit entries for
 * OAuth2 and OIDC events; it has only constants.
 */
package com.vmware.vidm.accesscontrol.audit;

public class AuditMessages {

    /**
     * The two KEYNAME constants serve as keys, while the remaining constants are message bodies to
     * store under them.
     */
    public static final String SUCCESS_MESSAGE_KEYNAME = "success";
    public static final String TOKEN_ID_KEYNAME = "tokenId";

    public static final String OAUTH2_AUTHORIZE_SUCCESS_VALUE = "Redirect URL generated for OAuth2 authorization request.";
    public static final String OAUTH2_AUTHORIZE_FAILURE_VALUE = "OAuth2 authorization request failed.";
    public static final String OIDC_APP_LAUNCH_FAILURE = "OIDC app launch failed.";
    public static final String OAUTH2_ACCESS_TOKEN_ISSUED = "OAuth2 access token issued.";
    public static final String ID_TOKEN_ISSUED = "ID Token issued.";
    public static final String TOKEN_REVOKED = "Token revoked successfully";
    public static final String OAUTH2_CLIENT_ACTIVATED = "Oauth2 client claimed its activation token.";
    public static final String OAUTH2_CLIENT_PRIMARY_SECRET_RETIRED = "OAuth2 client primary secret retired";

    /**
     * Throwing here also blocks creation through reflection, not just through ordinary calls.
     */
    private AuditMessages() {
        throw new IllegalStateException("Utility class");
    }
}
