/*
 * Builds server-side token failures through static factories. Every factory reports SERVER_ERROR,
 * and both constructors fix the metric bucket at SERVICE_EXCEPTION, so the factories differ only
 * in message key and in whether a cause is chained. Callers get an exception back and must throw
 * it themselves.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class TokenGenerationException extends OAuth2Exception {
    /**
     * These constants are message keys handed to the parent as the message, not readable text.
     * Some keys are shared by more than one factory, so a key alone does not always identify the
     * failing step.
     */
    public static final String UNABLE_TO_GENERATE_REFRESH_TOKEN = "oauth2.refreshtoken.failed";
    public static final String UNABLE_TO_GENERATE_API_TOKEN = "oauth2.apitoken.generation.failed";
    public static final String UNABLE_TO_ENCODE_TOKEN = "oauth2.token.encode.failed";
    public static final String UNABLE_TO_PUBLISH_MESSAGES = "oauth2.accesstoken.failed";
    public static final String UNABLE_TO_GENERATE_ID_TOKEN = "oauth2.token.publish.failed";
    public static final String UNABLE_TO_GENERATE_HASH = "oauth2.idtoken.hash.failed";
    public static final String UNABLE_TO_GENERATE_ACS_SERVICE_TOKEN = "oauth2.acs.service.token.failed";
    public static final String UNABLE_TO_GET_SIGNING_CERT = "oauth2.signing.cert.failed";
    public static final String UNABLE_TO_ADD_ACT_CLAIM_TO_DELEGATED_TOKEN = "oauth2.add.act.claim.to.delegated.token.failed";
    public static final String UNABLE_TO_GET_ACT_CLAIM_FROM_DELEGATED_TOKEN = "oauth2.get.act.claim.from.delegated.token.failed";
    public static final String UNABLE_TO_GET_ACCESS_TOKEN = "oauth2.get.access.token.failed";
    public static final String UNABLE_TO_GENERATE_OVERFLOW_TOKEN = "oauth2.overflow.failed";


    /**
     * Both public constructors let a caller pick any error code, but the metric bucket is always
     * SERVICE_EXCEPTION regardless of that choice.
     */
    public TokenGenerationException(OAuth2ErrorType oAuth2ErrorType, String message, Throwable cause) {
        super(oAuth2ErrorType, ExceptionMetricType.SERVICE_EXCEPTION, message, cause);
    }

    public TokenGenerationException(OAuth2ErrorType oAuth2ErrorType, String message) {
        super(oAuth2ErrorType, ExceptionMetricType.SERVICE_EXCEPTION, message);
    }

    /**
     * This factory and couldNotHashSecret take no cause, so the resulting exceptions carry no
     * chained stack trace for diagnosis.
     */
    public static TokenGenerationException failedToGenerateOverflowToken() {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GENERATE_OVERFLOW_TOKEN);
    }

    /**
     * Uses the refresh-token key, so in output it reads the same as failedToCreateRefreshToken.
     * The only difference is that no cause is attached here.
     */
    public static TokenGenerationException couldNotHashSecret() {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GENERATE_REFRESH_TOKEN);
    }

    public static TokenGenerationException failedToCreateRefreshToken(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GENERATE_REFRESH_TOKEN, cause);
    }

    public static TokenGenerationException failedToCreateApiToken(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GENERATE_API_TOKEN, cause);
    }

    public static TokenGenerationException failedToEncodeTokenForSigning(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_ENCODE_TOKEN, cause);
    }

    /**
     * Produces the same error code, bucket and key as failedTryingToPublishMessage for a given
     * cause. The two are indistinguishable once built.
     */
    public static TokenGenerationException failedTryingToAddToTokenService(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_PUBLISH_MESSAGES, cause);
    }

    public static TokenGenerationException failedTryingToPublishMessage(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_PUBLISH_MESSAGES, cause);
    }

    /**
     * Like every factory here, it passes the cause straight through unchanged. A null cause is
     * simply forwarded to the parent constructor.
     */
    public static TokenGenerationException failedToGenerateIDToken(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GENERATE_ID_TOKEN, cause);
    }

    public static TokenGenerationException failedToGenerateHashedValue(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GENERATE_HASH, cause);
    }

    public static TokenGenerationException failedToGenerateAcsServiceToken(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GENERATE_ACS_SERVICE_TOKEN, cause);
    }

    public static TokenGenerationException failedToFetchCertificate(Throwable cause){
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GET_SIGNING_CERT, cause);
    }

    /**
     * The two act-claim factories differ only in key. One covers adding the claim to a delegated
     * token and the other covers reading it back.
     */
    public static TokenGenerationException failedToAddActClaimToDelegatedToken(Throwable cause) {
        return new TokenGenerationException(
            OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_ADD_ACT_CLAIM_TO_DELEGATED_TOKEN, cause);
    }

    public static TokenGenerationException failedToGetActClaimFromDelegatedToken(Throwable cause) {
        return new TokenGenerationException(
            OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GET_ACT_CLAIM_FROM_DELEGATED_TOKEN, cause);
    }

    /**
     * Last factory. To add a new failure kind, define a key constant and a factory in the same
     * pattern so the error code stays SERVER_ERROR.
     */
    public static TokenGenerationException failedToGetAccessToken(Throwable cause) {
        return new TokenGenerationException(
                OAuth2ErrorType.SERVER_ERROR, UNABLE_TO_GET_ACCESS_TOKEN, cause);
    }
}
