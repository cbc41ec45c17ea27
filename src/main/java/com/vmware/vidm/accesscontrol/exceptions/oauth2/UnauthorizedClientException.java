/*
 * Client-rejection errors that can only be built through the static factories, because the
 * constructor is private. Every instance falls in the CLIENT_EXCEPTION_UNACCOUNTED bucket.
 * invalidCredentials reports invalid_client, while the other three report unauthorized_client with
 * different message keys.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class UnauthorizedClientException extends OAuth2Exception {

    public static final String INVALID_CREDENTIALS = "oauth2.authorization.credentials.invalid";
    public static final String UNAUTHORIZED_RESPONSE_TYPE = "oauth2.authorization.responsetype.invalid";
    public static final String UNAUTHORIZED_ACTOR_TOKEN_FOR_TOKEN_EXCHANGE= "oauth2.unauthorized.actor.token.for.tokenexchange";
    public static final String UNAUTHORIZED_CLIENT_FOR_TOKEN_EXCHANGE= "oauth2.client.unauthorized.for.tokenexchange";

    /**
     * Private and cause-free: a new rejection kind needs its own factory here, and no underlying
     * exception can be chained.
     */
    private UnauthorizedClientException(OAuth2ErrorType oAuth2ErrorType, String message) {
        super(oAuth2ErrorType, ExceptionMetricType.CLIENT_EXCEPTION_UNACCOUNTED, message);
    }

    public static UnauthorizedClientException invalidCredentials() {
        return new UnauthorizedClientException(
                OAuth2ErrorType.INVALID_CLIENT, INVALID_CREDENTIALS);
    }

    public static UnauthorizedClientException unauthorizedResponseType() {
        return new UnauthorizedClientException(
                OAuth2ErrorType.UNAUTHORIZED_CLIENT, UNAUTHORIZED_RESPONSE_TYPE);
    }

    /**
     * Both token-exchange factories share unauthorized_client and differ only in message key. One
     * marks a rejected actor token; the other marks a client not allowed to exchange tokens.
     */
    public static UnauthorizedClientException unauthorizedActorTokenForTokenExchange() {
        return new UnauthorizedClientException(
                OAuth2ErrorType.UNAUTHORIZED_CLIENT, UNAUTHORIZED_ACTOR_TOKEN_FOR_TOKEN_EXCHANGE);
    }

    public static UnauthorizedClientException unauthorizedClientForTokenExchange() {
        return new UnauthorizedClientException(
                OAuth2ErrorType.UNAUTHORIZED_CLIENT, UNAUTHORIZED_CLIENT_FOR_TOKEN_EXCHANGE);
    }
}
