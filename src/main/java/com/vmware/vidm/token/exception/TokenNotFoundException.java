/*
 * Runtime exception for a token that cannot be found or has been revoked. Each of the four
 * factories uses its own key and attaches the token id under tokenId.
 */
package com.vmware.vidm.token.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TokenNotFoundException extends FormattableRuntimeException {

    private static final long serialVersionUID = -8636510953973991465L;

    /**
     * Revoked tokens reuse this not-found type and are told apart only by key.
     */
    public static final String KEY_TOKEN_NOT_FOUND = "token.not.found";
    public static final String KEY_OTA_TOKEN_REVOKED = "ota.token.revoked";
    public static final String KEY_REFERENCE_TOKEN_REVOKED = "reference.token.revoked";
    public static final String KEY_REFERENCE_TOKEN_NOT_FOUND = "reference.token.not.found";
    public static final String PARAM_TOKEN_ID = "tokenId";

    public TokenNotFoundException(String key) {
        super(key);
    }

    /**
     * Plain not-found case with the generic token.not.found key.
     */
    public static TokenNotFoundException withTokenId(String tokenId) {
        return (TokenNotFoundException) new TokenNotFoundException(TokenNotFoundException.KEY_TOKEN_NOT_FOUND)
                .addParameter(TokenNotFoundException.PARAM_TOKEN_ID, tokenId);
    }

    /**
     * Used for a revoked reference token, with key reference.token.revoked.
     */
    public static TokenNotFoundException withReferenceTokenRevoked(String tokenId) {
        return (TokenNotFoundException) new TokenNotFoundException(TokenNotFoundException.KEY_REFERENCE_TOKEN_REVOKED)
                .addParameter(TokenNotFoundException.PARAM_TOKEN_ID, tokenId);
    }

    /**
     * Same shape for a revoked OTA token, with key ota.token.revoked.
     */
    public static TokenNotFoundException withOtaTokenRevoked(String tokenId) {
        return (TokenNotFoundException) new TokenNotFoundException(TokenNotFoundException.KEY_OTA_TOKEN_REVOKED)
                .addParameter(TokenNotFoundException.PARAM_TOKEN_ID, tokenId);
    }
    
    /**
     * Reference-token variant of the not-found case, with its own key reference.token.not.found.
     */
    public static TokenNotFoundException withReferenceTokenNotFound(String tokenId) {
        return (TokenNotFoundException) new TokenNotFoundException(TokenNotFoundException.KEY_REFERENCE_TOKEN_NOT_FOUND)
                .addParameter(TokenNotFoundException.PARAM_TOKEN_ID, tokenId);
    }
}
