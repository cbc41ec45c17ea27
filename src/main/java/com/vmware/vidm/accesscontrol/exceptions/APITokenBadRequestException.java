/*
 * Unchecked errors for malformed or disallowed API token requests: missing or unknown client ids,
 * unsupported search filters and sort values, bad update actions, unknown, invalid or revoked
 * tokens, and TTLs above policy limits. Each static factory builds the exception with one fixed
 * key constant. Where the failure concerns a specific value, the factory attaches that value under
 * a named parameter so the message can include it. Factories that take arguments chain
 * addParameter and cast the result back to this class.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class APITokenBadRequestException extends FormattableRuntimeException {

    /**
     * Public, so any key can be used, but only the factories below pair each key with its expected
     * parameter names.
     */
    public APITokenBadRequestException(String i18nMessageKey) {
        super(i18nMessageKey);
    }

    public static final String KEY_MISSING_CLIENT_ID = "apitoken.bad.request.missing.client.id";
    public static final String KEY_CLIENT_ID_DOES_NOT_EXIST = "apitoken.bad.request.client.id.does.not.exist";
    public static final String SEARCH_WITH_ATTRIBUTE_NOT_SUPPORTED = "apitoken.bad.request.search.with.attribute.not.supported";
    public static final String SEARCH_WITH_INVALID_ATTRIBUTE_VALUE = "apitoken.bad.request.search.with.invalid.attribute.value";
    public static final String SEARCH_WITH_INVALID_SORT_BY_VALUE = "apitoken.bad.request.search.with.invalid.sort.by.value";
    public static final String INVALID_ACTION_FOR_TOKEN = "apitoken.invalid.action.for.token.id";
    public static final String TOKEN_NOT_OF_TYPE_API_TOKEN = "apitoken.being.updated.not.of.apitoken.type";
    public static final String APITOKEN_WITH_ID_NOT_FOUND = "apitoken.with.id.notfound";
    public static final String APITOKEN_IS_INVALID = "apitoken.invalid";
    public static final String APITOKEN_WITH_ID_ALREADY_REVOKED = "apitoken.with.id.already.revoked";
    public static final String ACCESS_TOKEN_TTL_EXCEED_GLOBAL_POLICY_LIMIT = "apitoken.accesstoken.ttl.exceed.policy.limit";
    public static final String API_TOKEN_TTL_EXCEED_GLOBAL_POLICY_LIMIT = "apitoken.ttl.exceed.policy.limit";
    public static final String MULTIPLE_CLIENT_ID_FILTERS_NOT_ALLOWED = "apitoken.bad.request.search.multiple.client.id.filters.not.allowed";

    public static APITokenBadRequestException clientIdNotSpecified() {
        return new APITokenBadRequestException(KEY_MISSING_CLIENT_ID);
    }

    /**
     * The unknown client id goes under "client_id", the same name the authorization exception
     * uses.
     */
    public static APITokenBadRequestException clientIdDoesNotExist(final String clientId) {
        return (APITokenBadRequestException) new APITokenBadRequestException(KEY_CLIENT_ID_DOES_NOT_EXIST).addParameter("client_id", clientId);
    }

    /**
     * Only the unsupported attribute name is attached, under "key"; no value is reported.
     */
    public static APITokenBadRequestException searchWithAttributeNotSupported(final String attributeName) {
        return (APITokenBadRequestException) new APITokenBadRequestException(SEARCH_WITH_ATTRIBUTE_NOT_SUPPORTED)
                .addParameter("key", attributeName);
    }

    /**
     * Both the attribute name and the rejected value are attached, as "key" and "value", so the
     * message can quote the pair.
     */
    public static APITokenBadRequestException searchWithInvalidAttributeValue(final String attributeName, final String attributeValue) {
        return (APITokenBadRequestException) new APITokenBadRequestException(SEARCH_WITH_INVALID_ATTRIBUTE_VALUE)
                .addParameter("key", attributeName).addParameter("value", attributeValue);
    }

    /**
     * Uses the same "key" and "value" parameter names as the filter case, under a different
     * message key.
     */
    public static APITokenBadRequestException searchWithInvalidSortByValue(final String attributeName, final String attributeValue) {
        return (APITokenBadRequestException) new APITokenBadRequestException(SEARCH_WITH_INVALID_SORT_BY_VALUE)
                .addParameter("key", attributeName).addParameter("value", attributeValue);
    }

    /**
     * The rejected action string goes under "action".
     */
    public static APITokenBadRequestException invalidActionForTokenUpdate(final String action) {
        return (APITokenBadRequestException) new APITokenBadRequestException(INVALID_ACTION_FOR_TOKEN).addParameter("action", action);
    }

    public static APITokenBadRequestException tokenBeingUpdatedNotOfAPITokenType() {
        return new APITokenBadRequestException(TOKEN_NOT_OF_TYPE_API_TOKEN);
    }

    /**
     * The token id goes under "id".
     */
    public static APITokenBadRequestException apiTokenNotFound(final String apiTokenId) {
        return (APITokenBadRequestException) new APITokenBadRequestException(APITOKEN_WITH_ID_NOT_FOUND).addParameter("id", apiTokenId);
    }

    public static APITokenBadRequestException apiTokenIsInvalid() {
        return new APITokenBadRequestException(APITOKEN_IS_INVALID);
    }

    /**
     * Uses the same "id" parameter as apiTokenNotFound, so only the key tells the two cases apart.
     */
    public static APITokenBadRequestException apiTokenWithIdAlreadyRevoked(final String apiTokenId) {
        return (APITokenBadRequestException) new APITokenBadRequestException(APITOKEN_WITH_ID_ALREADY_REVOKED).addParameter("id", apiTokenId);
    }

    /**
     * Both TTLs arrive as strings, so the caller decides their units and formatting; they go under
     * requested_access_token_ttl and max_allowed_access_token_ttl.
     */
    public static APITokenBadRequestException accessTokenTtlExceedGlobalPolicyLimit(final String requestedTtl,
                                                                                    final String maxAllowedTll) {
        return (APITokenBadRequestException) new APITokenBadRequestException(ACCESS_TOKEN_TTL_EXCEED_GLOBAL_POLICY_LIMIT)
                .addParameter("requested_access_token_ttl", requestedTtl)
                .addParameter("max_allowed_access_token_ttl", maxAllowedTll);
    }

    /**
     * Same shape as the access-token case but with api-token parameter names, so the two limits
     * are reported distinctly.
     */
    public static APITokenBadRequestException apiTokenTtlExceedGlobalPolicyLimit(final String requestedTtl,
                                                                                 final String maxAllowedTll) {
        return (APITokenBadRequestException) new APITokenBadRequestException(API_TOKEN_TTL_EXCEED_GLOBAL_POLICY_LIMIT)
                .addParameter("requested_api_token_ttl", requestedTtl)
                .addParameter("max_allowed_api_token_ttl", maxAllowedTll);
    }

    public static APITokenBadRequestException multipleClientIdFiltersNotAllowed() {
        return new APITokenBadRequestException(MULTIPLE_CLIENT_ID_FILTERS_NOT_ALLOWED);
    }
}
