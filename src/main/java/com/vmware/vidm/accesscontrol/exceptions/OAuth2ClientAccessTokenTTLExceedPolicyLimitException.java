/*
 * Formattable exception raised when a client's requested access token TTL is above the limit set
 * by policy.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OAuth2ClientAccessTokenTTLExceedPolicyLimitException extends FormattableRuntimeException {

    public static final String KEY_ACCESS_TOKEN_TTL_EXCEED_POLICY_LIMIT = "oauth2.client.access.token.ttl.exceed.policy.limit";
    public static final String PARAM_POLICY_LIMIT_TTL = "policy_limit_ttl";

    public OAuth2ClientAccessTokenTTLExceedPolicyLimitException(String key) {
        super(key);
    }

    /**
     * The limit arrives as an int and is stored boxed under policy_limit_ttl, so the message can
     * quote the allowed maximum.
     */
    public static OAuth2ClientAccessTokenTTLExceedPolicyLimitException forAccessTokenTTL(int policyLimitTTL){
        return new OAuth2ClientAccessTokenTTLExceedPolicyLimitException(KEY_ACCESS_TOKEN_TTL_EXCEED_POLICY_LIMIT)
            .addParameter(PARAM_POLICY_LIMIT_TTL, policyLimitTTL);
    }
}
