package com.vmware.vidm.accesscontrol.enums;

/**
 * Token type string representation of the actor token. Allowed values :
 * <ol>
 *     <li><b>urn:ietf:params:oauth:token-type:access-token</b>: access token (aka vIDM Token), JWT/string formatted.</li>
 * </ol>
 */
public enum ActorTokenType {


    /**
     * vIDM Access Token
     */
    OAUTH_ACTOR_TOKEN_TYPE_ACCESS_TOKEN("urn:ietf:params:oauth:token-type:access-token"),
    ;

    private String param;

    ActorTokenType(final String param) {
        this.param = param;
    }

    @Override
    public String toString() {
        // Returns the token-type URN rather than the constant name, so the constant can go
        // straight into a request parameter.
        return param;
    }
}
