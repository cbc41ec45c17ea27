/*
 * Runtime exception for invalid token requests. Unlike the single-key exceptions here, each
 * instance method adds a FormattableImpl through withFormatable and returns the result cast to
 * this type, so calls can be chained on one instance.
 */
package com.vmware.vidm.token.exception;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class InvalidTokenException extends MultiFormattableRuntimeException {

    private static final long serialVersionUID = -2410119422741627813L;

    public static final String KEY_INVALID_TOKEN_TYPE = "invalid.token.type";
    public static final String KEY_MISSING_CLIENT_ID_AND_USER_ID = "missing.client.id.and.user.id";
    public static final String KEY_MISSING_FIELDS_FINGERPRINT_METADATA = "missing.fingerprint.metadata.fields";

    public static final String PARAM_TOKEN_TYPE = "tokenType";
    public static final String PARAM_CLIENT_ID = "clientId";
    public static final String PARAM_USER_ID = "userId";

    /**
     * Reports an unsupported token type under tokenType.
     */
    public InvalidTokenException withTokenType(String tokenType) {
        return (InvalidTokenException) withFormatable(
                new FormattableImpl(KEY_INVALID_TOKEN_TYPE).addParameter(PARAM_TOKEN_TYPE, tokenType));
    }

    /**
     * Records both the client id and the user id under the missing-ids key.
     */
    public InvalidTokenException withClientIdOrUserId(String oauthClientId, String userId) {
        return (InvalidTokenException) withFormatable(new FormattableImpl(KEY_MISSING_CLIENT_ID_AND_USER_ID)
                .addParameter(PARAM_CLIENT_ID, oauthClientId).addParameter(PARAM_USER_ID, userId));
    }
    
    /**
     * Adds the missing fingerprint metadata key with no parameters.
     */
    public InvalidTokenException invalidFingerprintMetadata() {
        return (InvalidTokenException) withFormatable(new FormattableImpl(KEY_MISSING_FIELDS_FINGERPRINT_METADATA));
    }

}
