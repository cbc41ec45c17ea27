/*
 * Collects the string keys, limits, operators, mappings and error message keys used by the API
 * token service so request parsing, validation, search and responses share one spelling of each
 * name. Request and response key names are translated to token model attribute names through the
 * search and sort maps, and a combined map is built from both when the class is initialised. The
 * class holds only static values and cannot be instantiated.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Defines Constant fields for APITokens Service
 *
 */
public final class APITokensConstants {
    /**
     * Private constructor so the class acts purely as a holder of static values.
     */
    private APITokensConstants() {
    }

    /* Keys in request */
    public static final String TOKEN_DISPLAY_NAME = "token_display_name";
    /**
     * Request key for a token's id; the search map below translates it to the model attribute
     * tokenId.
     */
    public static final String API_TOKEN_ID = "id";
    public static final String MAX_COUNT_OF_USES = "max_count_of_uses";
    public static final String API_TOKEN_TTL = "api_token_ttl";
    public static final String ACCESS_TOKEN_TTL = "access_token_ttl";
    public static final String API_TOKEN_SUFFIX = "token_suffix";

    /* Keys in response */
    public static final String EXPIRATION_DATE = "expiration_date";
    public static final String LAST_ACCESS_TIME = "last_access_time";
    public static final String CREATED_DATE = "created_date";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_DISPLAY_NAME = "client_display_name";
    public static final String CLIENT_TYPE = "client_type";
    public static final String TOKEN_TYPE = "token_type";
    public static final String TOKEN_SUB_TYPE = "token_sub_type";
    public static final String ACCT = "acct";
    public static final String PRINCIPAL_NAME = "principal_name";
    public static final String PRINCIPAL_STATUS = "principal_status";
    public static final String USER_ID = "user_id";
    public static final String USER_STATUS = "user_status";
    public static final String API_TOKEN_STATUS = "token_status";
    public static final String TOKEN_DESCRIPTION = "token_description";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String CLIENT_UUID = "client_uuid";
    public static final String ROLES = "roles";
    public static final String ROLE_ID = "role_id";
    public static final String ROLE_TYPE = "role_type";
    public static final String ROLE_NAME = "role_name";
    public static final String ROLE_DESCRIPTION = "description";
    public static final String ROLE_DISPLAY_NAME = "display_name";

    /* Operators and order for filtering/sorting */
    public static final String OPERATOR_EQUALS = "equals";
    public static final String OPERATOR_LIKE = "like";
    public static final String OPERATOR_IN = "in";
    public static final String OPERATOR_LESS_THAN = "lessThan";
    public static final String OPERATOR_GREATER_THAN = "greaterThan";
    public static final String ASC = "asc";
    public static final String DESC = "desc";

    /* Query parameters */
    public static final String SORT_BY = "sort_by";
    public static final String SORT_ORDER = "sort_order";
    public static final String AND_FILTERS = "and";
    public static final String OR_FILTERS = "or";

    /* Limits and defaults */
    public static final int MIN_LENGTH_TOKEN_DISPLAY_NAME = 3;
    public static final int MAX_LENGTH_TOKEN_DISPLAY_NAME = 255;
    public static final int MIN_LENGTH_CLIENT_DISPLAY_NAME = 3;
    public static final int MAX_LENGTH_CLIENT_DISPLAY_NAME = 255;
    /**
     * Access token TTL bounds, a pair of ints from 30 to 480; they share units with
     * ACCESS_TOKEN_TTL values in requests.
     */
    public static final int MIN_ACCESS_TOKEN_TTL = 30;
    public static final int MAX_ACCESS_TOKEN_TTL = 480;
    /**
     * API token TTL bounds, from 1440 to 259200; checked values that fail are reported under
     * KEY_INVALID_API_TOKEN_TTL_SPECIFIED.
     */
    public static final int MIN_API_TOKEN_TTL = 1440;
    public static final int MAX_API_TOKEN_TTL = 259200;
    /**
     * Use counts held as strings, while DEFAULT_COUNT_OF_USES is an Integer of -1, the same number
     * as MULTIPLE_USE, so the default is the multiple-use form.
     */
    public static final String SINGLE_USE = "1";
    public static final String MULTIPLE_USE = "-1";
    public static final Integer DEFAULT_COUNT_OF_USES = -1;
    public static final int MAX_LENGTH_TOKEN_DESCRIPTION = 4000;

    /**
     * Built from two zero longs; the string form is derived with toString so the UUID and its text
     * always agree.
     */
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static final String NIL_UUID_STRING = NIL_UUID.toString();

    /**
     * Principal type values that distinguish a user principal from a service principal.
     */
    public static final String PRINCIPAL_TYPE_USER = "USER";
    public static final String PRINCIPAL_TYPE_SERVICE = "SERVICE";

    // OAuthClient Constants used for VIDB API Tokens
    public static final String VIDB_API_TOKEN_INTERNAL_CLIENT = "vidb_api_token_internal_client";

    // OAuthClient Constants used for VIDB Tenant admin API Tokens
    public static final String TENANT_ADMIN_CLIENT = "tenant_admin_client";

    // Context Request Attributes used
    public static final String KEY_OAUTH2_SCOPE_CONTEXT = "oauth2ScopeContext";
    /**
     * Request attribute names under which the scope context and grant type are stored for later
     * steps of a request.
     */
    public static final String KEY_GRANT_TYPE = "grantType";

    // Error code keys
    public static final String KEY_INVALID_TOKEN_DISPLAY_NAME_LENGTH = "apitoken.bad.request.token.display.name.length.invalid";
    public static final String KEY_TOKEN_DISPLAY_NAME_NOT_SPECIFIED = "apitoken.bad.request.token.display.name.required";
    public static final String KEY_INVALID_API_TOKEN_TTL_SPECIFIED = "apitoken.bad.request.api.token.ttl.invalid";
    public static final String KEY_INVALID_ACCESS_TOKEN_TTL_SPECIFIED = "apitoken.bad.request.access.token.ttl.invalid";
    public static final String KEY_INVALID_TOKEN_DESCRIPTION_LENGTH = "apitoken.bad.request.token.description.length.invalid";
    public static final String KEY_API_TOKEN_TTL_NOT_SPECIFIED = "apitoken.bad.request.api.token.ttl.required";
    public static final String KEY_ACCESS_TOKEN_TTL_NOT_SPECIFIED = "apitoken.bad.request.access.token.ttl.required";
    public static final String KEY_API_TOKEN_NOT_SPECIFIED = "apitoken.bad.request.token.required";


    // APITokenModel constants


    public static final String TOKEN_MODEL_TENANT_ID = "tenantId";
    public static final String TOKEN_MODEL_USER_ID = "userId";
    public static final String TOKEN_MODEL_CLIENT_ID = "oauthClientId";
    public static final String TOKEN_MODEL_TOKEN_DISPLAY_NAME = "tokenDisplayName";
    public static final String TOKEN_MODEL_PRINCIPAL_NAME = "principal";
    public static final String TOKEN_MODEL_TOKEN_TYPE = "tokenType";
    public static final String TOKEN_MODEL_TOKEN_SUB_TYPE = "tokenSubType";
    public static final String TOKEN_MODEL_API_TOKEN_STATUS = "state";
    public static final String TOKEN_MODEL_ID = "tokenId";
    public static final String TOKEN_MODEL_EXPIRATION_DATE = "expires";
    public static final String TOKEN_MODEL_LAST_ACCESS_TIME = "lastAccessTime";
    public static final String TOKEN_MODEL_CREATED_DATE = "createdDate";
    public static final String TOKEN_MODEL_ACCESS_TOKEN_TTL = "accessTokenTtl";

    /**
     * Collection of fields available in search request
     * Maps search query string to field in Token Model
     */
    public static final ImmutableMap<String, String> APITOKEN_SEARCH_KEY_TO_MODEL_ATTRIBUTE_MAPPING =
            ImmutableMap.of(
                    TOKEN_DISPLAY_NAME, TOKEN_MODEL_TOKEN_DISPLAY_NAME,
                    TOKEN_TYPE, TOKEN_MODEL_TOKEN_TYPE,
                    TOKEN_SUB_TYPE, TOKEN_MODEL_TOKEN_SUB_TYPE,
                    PRINCIPAL_NAME, TOKEN_MODEL_PRINCIPAL_NAME,
                    API_TOKEN_STATUS, TOKEN_MODEL_API_TOKEN_STATUS,
                    API_TOKEN_ID, TOKEN_MODEL_ID,
                    CLIENT_UUID, TOKEN_MODEL_CLIENT_ID,
                    USER_ID, TOKEN_MODEL_USER_ID,
                    CLIENT_ID, TOKEN_MODEL_CLIENT_ID,
                    ACCESS_TOKEN_TTL, TOKEN_MODEL_ACCESS_TOKEN_TTL);

    /**
     * Collection of fields used to filter token query within authz
     */
    public static final ImmutableSet<String> APITOKEN_STANDARD_SEARCH_KEYS =
            ImmutableSet.of(TOKEN_MODEL_TENANT_ID, TOKEN_MODEL_TOKEN_TYPE, TOKEN_MODEL_USER_ID, TOKEN_MODEL_API_TOKEN_STATUS, TOKEN_MODEL_EXPIRATION_DATE);

    /**
     * Collection of fields available in sort request
     * Maps sort by query string to field in Token Model
     */
    public static final ImmutableMap<String, String> APITOKEN_STANDARD_SORT_KEY_TO_MODEL_ATTRIBUTE_MAPPING =
            ImmutableMap.of(
                    EXPIRATION_DATE, TOKEN_MODEL_EXPIRATION_DATE,
                    LAST_ACCESS_TIME, TOKEN_MODEL_LAST_ACCESS_TIME,
                    CREATED_DATE, TOKEN_MODEL_CREATED_DATE);

    /**
     * Collection of fields available in both sort or search request
     */
    public static final Map<String, String> APITOKEN_SORT_KEY_TO_MODEL_ATTRIBUTE_MAPPING =
            Stream.concat(APITOKEN_STANDARD_SORT_KEY_TO_MODEL_ATTRIBUTE_MAPPING.entrySet().stream(),
                            APITOKEN_SEARCH_KEY_TO_MODEL_ATTRIBUTE_MAPPING.entrySet().stream()).
                    collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey,
                            Map.Entry::getValue
                    ));
    /**
     * Named null values, so a call can pass an absent user agent or client id with a readable
     * argument instead of a bare null.
     */
    public static final String NO_USER_AGENT = null;
    public static final String NO_CLIENT_ID_IN_REQUEST = null;
    /**
     * Request key and its two values for an action on an existing token.
     */
    public static final String ACTION = "action";
    public static final String ACTION_REGENERATE = "regenerate";
    public static final String ACTION_INVALID = "invalid";
    /**
     * Status strings reported for a token whose state is inferred as expired or active.
     */
    public static final String TOKEN_STATUS_INFERRED_AS_EXPIRED = "EXPIRED";
    public static final String TOKEN_STATUS_INFERRED_AS_ACTIVE = "ACTIVE";

}
