package com.vmware.vidm.accesscontrol.enums;

/***
 *  Token type identifier for <b>issued_token_type</b> field in a token exchange response message
 *
 *  Allowed values :
 *   <ol>
 *     <li><b>urn:ietf:params:oauth:token-type:access_token</b>: access token (aka vIDM Token)</li>
 *     <li><b>urn:ietf:params:oauth:token-type:jwt</b>: JSON Web Token (JWT)</li>
 *   </ol>
 */
public enum IssuedTokenType {


    /**
     * vIDM Access token
     */
    OAUTH_ISSUED_TOKEN_TYPE_ACCESS_TOKEN("urn:ietf:params:oauth:token-type:access_token"),

    /**
     *  JWT (JSON Web Token)
     */
    OAUTH_ISSUED_TOKEN_TYPE_JWT("urn:ietf:params:oauth:token-type:jwt");

    private String param;

    IssuedTokenType(final String param) {
        this.param = param;
    }

    @Override
    public String toString() {
        // Returns the URN, not the constant name, so string use writes the wire value of the
        // issued_token_type field.
        return param;
    }
}
