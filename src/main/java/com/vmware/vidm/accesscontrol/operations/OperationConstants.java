/*
 * Shared string constants for the operation clients: relative request paths added to each client's
 * base URI, query parameter names and the tenant header name. Paths with {name} segments are
 * templates resolved by name. Paths with %s need the value substituted before use, and the rest
 * are used as they stand.
 */
package com.vmware.vidm.accesscontrol.operations;

public class OperationConstants {

    //Access Control Service API
    public static final String ACCESS_POLICY_RESOLUTION_PATH = "access/resolvepolicy";
    // WS1C Search API
    public static final String OIDC_APP_LOOKUP_PATH = "catalogitems/oidc";
    // WS1C Search API
    public static final String RESOURCE_LOOKUP_ACTIVATION_PATH = "catalogitems/lookup/user/{userId}/resource/{catalogItemUuid}";
    // WS1C Scim API
    public static final String USER_ID_PATH_VARIABLE = "userId";
    /**
     * Holds the {userId} segment, which is filled by resolving the USER_ID_PATH_VARIABLE name.
     */
    public static final String SCIM_SAAS_USER_PATH = "scim/Users/{userId}";
    public static final String SCIM_SAAS_USER_SEARCH_PATH = "scim/Users";
    public static final String SCIM_USER_GROUP_USER_PATH = "usergroup/scim/v2/Users/{userId}";
    /**
     * Has a leading slash, unlike the SCIM SAAS paths; strings are passed to the client as given,
     * so that difference reaches its path handling.
     */
    public static final String SCIM_USER_GROUP_USER_SEARCH_PATH = "/usergroup/scim/v2/Users";
    public static final String SCIM_USER_GROUP_GROUP_SEARCH_PATH = "/usergroup/scim/v2/Groups";
    /**
     * Differs from SCIM_USER_GROUP_USER_SEARCH_PATH only by the /.search suffix.
     */
    public static final String SCIM_USER_GROUP_USER_POST_SEARCH_PATH = "/usergroup/scim/v2/Users/.search";
    public static final String SCIM_USER_GROUP_GROUP_POST_SEARCH_PATH = "/usergroup/scim/v2/Groups/.search";
    public static final String SCIM_USER_GROUP_INIT_TENANT_PATH = "/usergroup/tenantlifecycle";
    public static final String USERGROUP_FETCH_DOMAINS = "/usergroup/internal/fetchdomains";
    //Crypto API
    public static final String CRYPTO_JWT_KEYS = "/crypto/jwt/keys";
    public static final String CRYPTO_SAML_KEYS = "/crypto/saml/keys";
    public static final String CRYPTO_SAMLENC_KEYS = "/crypto/samlenc/keys";
    // Auth Control Service
    public static final String SERVICE_USER_CREATION_PATH = "/user/service";
    public static final String TENANT_ALIAS_FETCH_PATH = "/tenants/tenantalias";
    //Query Param for User and Group service
    public static final String FILTER_PARAM = "filter";
    public static final String ATTRIBUTES_PARAM = "attributes";
    public static final String CUSTOM_SCHEMA_EXTENSION_TYPES_PARAM = "customSchemaExtensionTypes";

    /**
     * Header name each operation client uses to pass the tenant id; the alias fetch sets it to a
     * fixed value.
     */
    public static final String TENANT_ID_HEADER = "x-tenant-id";

    /**
     * The %s fills the containers segment and must be substituted before use.
     */
    public static final String SAAS_SIGN_PATH = "/SAAS/jersey/manager/api/signature/containers/%s";

    //Crypto Sign and verify API
    public static final String CRYPTO_SIGN_PATH = "/crypto/%s/signature";

    public static final String USER_PASSWORD_AUTH_PATH = "userpasswordauth";

    public static final String CRYPTO_CERT_PATH = "/crypto/jwt/cert";
    public static final String CRYPTO_ACTIVE_SIGNING_KEY_PATH = "/crypto/jwt/signing-key";

    /* ResourceQuery API parameters */
    public static final String PARAM_USER_ID = "userId";
    /**
     * Matches the {catalogItemUuid} template name in RESOURCE_LOOKUP_ACTIVATION_PATH, which the
     * catalog client resolves with a literal instead of this constant.
     */
    public static final String PARAM_CATALOG_ITEM_UUID = "catalogItemUuid";
    /**
     * Query parameter that carries the client id in the OIDC catalog lookup.
     */
    public static final String PARAM_OAUTH2_CLIENT_ID = "oauth2ClientId";

    /* Federation API Paths */
    public static final String FEDERATION_FAILURE_CONTEXT_FETCH_PATH = "/federation/internal/failurecontext/%s";
    public static final String FEDERATION_POLICY_PATH = "/federation/internal/rulesetresolver";
    public static final String FEDERATION_TOKEN_EXCHANGE = "/federation/internal/oidc/tokenexchange";
    public static final String AUTHCONTROL_PASSWORD_VALIDATION_PATH = "/authcontrol/internal/authenticate";

    /* WS1C Notification API Paths */
    public static final String WS1C_NOTIFICATION_PATH = "/v1/notifications/eventbus";

    /**
     * Throwing, rather than leaving the constructor empty, means even reflective instantiation
     * fails.
     */
    private OperationConstants() {
        throw new IllegalStateException("Utility class");
    }

}
