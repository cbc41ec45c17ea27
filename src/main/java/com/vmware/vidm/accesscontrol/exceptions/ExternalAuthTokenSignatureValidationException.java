/*
 * Errors raised while checking the signature of an externally issued auth token: the token failing
 * to parse, its JWKS or well-known configuration document failing to parse, or a key verifier
 * failing to build. Every factory keeps the underlying throwable as the cause. All but the
 * token-parse factory also attach the URL or key id involved.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ExternalAuthTokenSignatureValidationException extends FormattableRuntimeException {

    public static final String MSG_KEY_EXTERNAL_AUTH_TOKEN_PARSE_ERROR =  "external.auth.token.parse.error";
    public static final String MSG_KEY_EXTERNAL_AUTH_TOKEN_JWKS_PARSE_ERROR =  "external.auth.token.jwks.parse.error";
    public static final String MSG_KEY_EXTERNAL_AUTH_TOKEN_WELL_KNOWN_CONFIG_PARSE_ERROR =  "external.auth.token.wellknown.config.parse.error";
    public static final String MSG_KEY_EXTERNAL_AUTH_TOKEN_FAILURE_TO_CREATE_KEY_VERIFIER =  "external.auth.token.failure.to.create.key.verifier";

    /**
     * Both the JWKS and the well-known factories put their address under "url", so the message key
     * alone tells those two cases apart.
     */
    public static final String PARAM_URL = "url";
    public static final String PARAM_KEY = "key";

    private ExternalAuthTokenSignatureValidationException(String i18nMessageKey, Throwable t) {
        super(i18nMessageKey, t);
    }

    /**
     * Only the cause is attached here; no URL or key id is added.
     */
    public static ExternalAuthTokenSignatureValidationException withTokenParseException(Throwable t) {
        return new ExternalAuthTokenSignatureValidationException(MSG_KEY_EXTERNAL_AUTH_TOKEN_PARSE_ERROR, t);
    }

    public static ExternalAuthTokenSignatureValidationException withJwksParseException(String jwksUrl, Throwable t) {
        return (ExternalAuthTokenSignatureValidationException) new ExternalAuthTokenSignatureValidationException(MSG_KEY_EXTERNAL_AUTH_TOKEN_JWKS_PARSE_ERROR, t)
                        .addParameter(PARAM_URL, jwksUrl);
    }

    public static ExternalAuthTokenSignatureValidationException withWkeParseException(String wkeUrl, Throwable t) {
        return (ExternalAuthTokenSignatureValidationException) new ExternalAuthTokenSignatureValidationException(MSG_KEY_EXTERNAL_AUTH_TOKEN_WELL_KNOWN_CONFIG_PARSE_ERROR, t)
                .addParameter(PARAM_URL, wkeUrl);
    }

    /**
     * The key id goes under "key", so the message can name the signing key that could not be
     * turned into a verifier.
     */
    public static ExternalAuthTokenSignatureValidationException withKeyVerifierCreationError(String keyID, Throwable t) {
        return (ExternalAuthTokenSignatureValidationException) new ExternalAuthTokenSignatureValidationException(MSG_KEY_EXTERNAL_AUTH_TOKEN_FAILURE_TO_CREATE_KEY_VERIFIER, t)
                .addParameter(PARAM_KEY, keyID);
    }
}
