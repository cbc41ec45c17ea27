/*
 * Unchecked errors for API token authorization. Each static factory picks one fixed key constant,
 * and only the client-id factory also attaches a parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class APITokenAuthorizationException extends FormattableRuntimeException {

    /**
     * Public, so callers may pass keys other than the constants below.
     */
    public APITokenAuthorizationException(String i18nMessageKey) {
        super(i18nMessageKey);
    }

    public static final String KEY_MISSING_TOKEN = "apitoken.missing.token";
    public static final String KEY_TOKEN_NOT_FOUND = "apitoken.token.not.found";
    public static final String KEY_UNAUTHORIZED_ACCESS = "apitoken.unauthorized.access";
    public static final String KEY_CLIENT_ID_UNAUTHORIZED_TO_CREATE_APITOKEN = "apitoken.clientid.not.authorized.to.create.apitokens";

    public static APITokenAuthorizationException missingToken() {
        return new APITokenAuthorizationException(KEY_MISSING_TOKEN);
    }

    public static APITokenAuthorizationException tokenNotFound() {
        return new APITokenAuthorizationException(KEY_TOKEN_NOT_FOUND);
    }

    public static APITokenAuthorizationException unAuthorizedAccess() {
        return new APITokenAuthorizationException(KEY_UNAUTHORIZED_ACCESS);
    }

    /**
     * Attaches the client id under the parameter name "client_id" so the message can name it; the
     * cast lets the chained addParameter result be returned as this class.
     */
    public static APITokenAuthorizationException clientIdUnauthorizedToCreateApiToken(final String clientId) {
        return (APITokenAuthorizationException) new APITokenAuthorizationException(KEY_CLIENT_ID_UNAUTHORIZED_TO_CREATE_APITOKEN).addParameter("client_id", clientId);
    }
}
