package com.vmware.vidm.accesscontrol.enums;

/***
 * Token type identifier for <b>requested_token_type</b> field in a token exchange request message
 *
 * Allowed values :
 *  <ol>
 *     <li><b>urn:ietf:params:oauth:token-type:access-token</b>: access token (aka vIDM Token)</li>
 *  </ol>
 */

public enum RequestedTokenType {


    /**
     * vIDM access token requested through the <b>requested_token_type</b> parameter.
     */
    OAUTH_REQUESTED_TOKEN_TYPE_ACCESS_TOKEN("urn:ietf:params:oauth:token-type:access-token"),
    ;

    private String param;

    RequestedTokenType(final String param) {
        this.param = param;
    }

    @Override
    public String toString() {
        // Returns the URN, so string concatenation or formatting produces the requested_token_type
        // value rather than the enum name.
        return param;
    }
}
