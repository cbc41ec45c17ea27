/*
 * Defines the URL paths, path-parameter names, and OpenAPI tag names and descriptions for the
 * service's HTTP API. Most full paths are built by concatenation from BASE_API (/acs) or
 * BASE_API_INTERNAL (/acs/internal) plus a tag or segment, so changing a base value moves every
 * path derived from it. Constants containing braces, such as {id}, are route templates. Constants
 * starting with FORMAT_ put %s slots in the same positions, for building concrete URLs with
 * String.format. Some constants are relative segments that are not rooted at /acs.
 */
package com.vmware.vidm.accesscontrol;

public class Paths {
    public static final String TAG_ACS = "acs";
    public static final String TAG_INTERNAL = "internal";
    /**
     * Root of the public paths; every constant built from BASE_API starts with /acs.
     */
    public static final String BASE_API = "/acs";
    /**
     * Written as a literal rather than built from BASE_API, so changing BASE_API alone leaves the
     * internal paths under /acs.
     */
    public static final String BASE_API_INTERNAL = "/acs/internal";
    public static final String TAG_HEALTH = "health";
    public static final String TAG_HEALTH_DESC = "Identity Broker API health endpoints";
    /**
     * Resolves to /acs/health.
     */
    public static final String HEALTH = BASE_API + "/health";
    public static final String TAG_READY = "ready";
    /**
     * Relative segment without the /acs base, unlike HEALTH.
     */
    public static final String READY = "/ready";
    public static final String SEARCH = "/search";
    /**
     * Bare parameter name; ID_PATH wraps the same name in braces for use inside route templates.
     */
    public static final String ID = "id";
    public static final String ID_PATH = "{id}";
    public static final String TENANT = "tenant";
    public static final String TENANT_PATH = "{tenant}";
    public static final String STATIC_RESOURCE_PREFIX = "static";
    /**
     * Resolves to /acs/static.
     */
    public static final String STATIC_RESOURCES_PATH = BASE_API + "/" + STATIC_RESOURCE_PREFIX;

    /**
     * Relative template {id}/delete-resources with no leading slash, so whatever it is joined to
     * must supply the separator.
     */
    public static final String DELETE_TENANT_RESOURCES_PATH = ID_PATH + "/delete-resources";

    public static final String RULESET_ID = "ruleset_id";
    /**
     * Built from RULESET_ID so the braced template name {ruleset_id} and the plain parameter name
     * stay in step; the subject constants below follow the same pattern.
     */
    public static final String RULESET_ID_PATH = "{" + RULESET_ID + "}";
    public static final String SUBJECT_ID = "subject_id";
    public static final String SUBJECT_ID_PATH = "{" + SUBJECT_ID + "}";
    public static final String SUBJECT_TYPE = "subject_type";
    public static final String SUBJECT_TYPE_PATH = "{" + SUBJECT_TYPE + "}";

    public static final String TAG_RULESETS = "rulesets";
    /**
     * Resolves to /acs/rulesets.
     */
    public static final String RULESETS = BASE_API + "/" + TAG_RULESETS;
    public static final String TAG_RULESETS_ASSOCIATION_INTERNAL = "ruleSetsAssociationsInternal";
    public static final String TAG_RULESETS_INTERNAL = "ruleSetsInternal";
    /**
     * Resolves to /acs/internal/rulesets; it reuses TAG_RULESETS, not TAG_RULESETS_INTERNAL, whose
     * value ruleSetsInternal is only a tag name.
     */
    public static final String RULESETS_INTERNAL = BASE_API_INTERNAL + "/" + TAG_RULESETS;
    /**
     * Route template /acs/rulesets/{id}.
     */
    public static final String RULESET = RULESETS + "/" + ID_PATH;

    public static final String TAG_RULESETS_V2 = "rulesetsV2";

    public static final String TAG_SERVICES = "services";
    public static final String SERVICES = BASE_API + "/" + TAG_SERVICES;
    /**
     * Route template /acs/services/{id}.
     */
    public static final String SERVICE = SERVICES + "/" + ID_PATH;

    public static final String TAG_RULESET_ASSOCIATIONS = "associations";
    public static final String ASSOCIATIONS = BASE_API + "/" + TAG_RULESET_ASSOCIATIONS;
    /**
     * Resolves to /acs/associations/rulesets.
     */
    public static final String ASSOCIATION_RULESET_PATH = BASE_API + "/" + TAG_RULESET_ASSOCIATIONS + "/"
                                                          + TAG_RULESETS;
    /**
     * Uses the opposite segment order from the public path: /acs/internal/rulesets/associations.
     */
    public static final String ASSOCIATION_RULESET_INTERNAL_PATH = BASE_API_INTERNAL + "/" + TAG_RULESETS + "/"
                                                                   + TAG_RULESET_ASSOCIATIONS;
    /**
     * Route template /acs/associations/rulesets/{ruleset_id}/{subject_type}/{subject_id}.
     */
    public static final String RULESET_ASSOCIATION =
            ASSOCIATION_RULESET_PATH + "/" + RULESET_ID_PATH + "/" + SUBJECT_TYPE_PATH + "/" + SUBJECT_ID_PATH;
    /**
     * Has a %s wherever RULESET_ASSOCIATION has a parameter, so String.format with r1, user, u1
     * gives /acs/associations/rulesets/r1/user/u1.
     */
    public static final String FORMAT_RULESET_ASSOCIATION =
            ASSOCIATION_RULESET_PATH + "/%s/%s/%s"; // rulesetId/subjectType/subjectId
    /**
     * Template /acs/associations/rulesets/{ruleset_id}; formatting FORMAT_RULESET_ASSOCIATIONS
     * with r1 gives its concrete form /acs/associations/rulesets/r1.
     */
    public static final String RULESET_ASSOCIATIONS =
            ASSOCIATION_RULESET_PATH + "/" + RULESET_ID_PATH;
    public static final String FORMAT_RULESET_ASSOCIATIONS =
            ASSOCIATION_RULESET_PATH + "/%s";

    public static final String TAG_RULES = "rules";
    public static final String RULES = BASE_API + "/" + TAG_RULES;
    /**
     * Relative two-segment template {subject_type}/{subject_id}, with no leading slash and no
     * base.
     */
    public static final String SEGMENT_RULES_SUBJECT = SUBJECT_TYPE_PATH + "/" + SUBJECT_ID_PATH;

    public static final String TAG_MY_RULES = "my_rules";
    /**
     * Resolves to /acs/rules/me; the tag value my_rules does not appear in the path.
     */
    public static final String MY_RULES = RULES + "/me";
    /**
     * The tag itself contains a slash, so ADMIN_USER_CHANGE becomes /acs/notify/usergroupchange,
     * two path segments.
     */
    public static final String TAG_ADMIN_USER_CHANGE = "notify/usergroupchange";
    public static final String ADMIN_USER_CHANGE = BASE_API + "/" + TAG_ADMIN_USER_CHANGE;
    public static final String TAG_EFFECTIVE_RULESET = "effectiverulesets";
    public static final String EFFECTIVE_RULESET = BASE_API + "/" + TAG_EFFECTIVE_RULESET;

    public static final String TAG_METRICS = "metrics";
    public static final String METRICS = BASE_API + "/" + TAG_METRICS;

    public static final String TAG_ROLES_MANAGEMENT = "rolesManagement";
    public static final String ROLES_API = "/roles";
    public static final String ASSIGNMENTS_API = "/assignments";
    /**
     * Resolves to /acs/roles; ROLES_API and ASSIGNMENTS_API on their own are relative segments.
     */
    public static final String ROLES_ENDPOINT = BASE_API + ROLES_API;

    public static final String TAG_RESOURCE_GROUPS_MANAGEMENT = "resourceGroupsManagement";
    /**
     * Resolves to /acs/resource-groups, with the segment written inline instead of taken from a
     * name constant.
     */
    public static final String RESOURCE_GROUPS_ENDPOINT = BASE_API + "/resource-groups";

    // Read-only info endpoint
    public static final String READ_ONLY_INFO_ENDPOINT = BASE_API + "/read-only";
    public static final String TAG_READ_ONLY_INFO = "readOnlyInfo";

    /**
     * Resolves to /acs/internal/migrations/acct.
     */
    public static final String ACCT_MIGRATION_API = BASE_API_INTERNAL + "/migrations/acct";
    public static final String TAG_ACCT_MIGRATION_INTERNAL = "acctMigrationInternal";

    // SECURITY
    public static final String SECURITY_SCHEME_ADMIN = "admin";

    // OPENAPI TAGS AND DESCRIPTIONS
    public static final String TAG_ADMINISTRATION = "administration";
    public static final String TAG_ADMINISTRATION_INTERNAL = "administrationInternal";
    public static final String TAG_ADMINISTRATION_DESCRIPTION = "Identity Broker API management endpoints";

    public static final String TAG_TENANT_MANAGEMENT = "tenantManagement";
    public static final String TAG_TENANT_MANAGEMENT_DESCRIPTION = "Identity Broker API endpoints for tenant management";

    public static final String TAG_OAUTH2_ADMIN = "oauth2Admin";
    public static final String TAG_OAUTH2_ADMIN_DESCRIPTION = "Endpoints for managing OAuth 2.0 clients.";
    public static final String TAG_OAUTH2_INTERNAL = "oauth2Internal";
    public static final String TAG_OAUTH2_INTERNAL_DESCRIPTION = "The authorization endpoint defined by OAuth 2.0";
    public static final String TAG_OAUTH2 = "oauth2";
    public static final String TAG_OAUTH2_DESCRIPTION =
        "Endpoints defined by OAuth 2.0. For more information, check the specification: https://www.rfc-editor.org/rfc/rfc6749.";


    public static final String TAG_AUTHENTICATION = "Authentication";
    public static final String TAG_AUTHENTICATION_DESCRIPTION =
            "Identity Broker API endpoints used in authentication flows";

    public static final String TAG_LOGIN = "login";
    public static final String TAG_LOGIN_DESCRIPTION = "Login endpoints";

    public static final String TAG_OIDC = "oidc";
    public static final String TAG_OIDC_DESCRIPTION =
        "OpenID Connect endpoints. For more information, check the specification: https://openid.net/specs/openid-connect-core-1_0.html.";

    public static final String TAG_MOBILE = "mobile";
    public static final String TAG_ACS_BOOTSTRAP = "acsbootstrap";

    public static final String AUTHORIZE = "authorize";
    /**
     * Resolves to /acs/authorize.
     */
    public static final String AUTHORIZE_ENDPOINT = BASE_API + "/" + AUTHORIZE;
    public static final String BROKER = "broker";
    /**
     * Resolves to /acs/broker/tenants.
     */
    public static final String BROKER_TENANT_ENDPOINT =
        BASE_API + "/" + BROKER + "/tenants";
    public static final String SERVICE_AUTHORIZE = "serviceauthorize";
    public static final String SERVICE_AUTHORIZE_ENDPOINT = BASE_API + "/" + SERVICE_AUTHORIZE;
    /**
     * Resolves to /acs/grant, with the segment written inline instead of taken from a name
     * constant.
     */
    public static final String GRANT_ENDPOINT = BASE_API + "/grant";
    public static final String TOKEN = "token";
    public static final String TOKEN_ENDPOINT = BASE_API + "/" + TOKEN;
    /**
     * Relative segment not rooted at /acs.
     */
    public static final String EXPAND_ACCESS_TOKEN_ENDPOINT = "/expand-access-token";
    public static final String TAG_API_TOKENS = "apiTokens";
    public static final String TAG_API_TOKENS_DESCRIPTION = "Endpoints for managing API tokens";
    public static final String API_TOKENS = "api-tokens";
    public static final String API_TOKENS_ENDPOINT = BASE_API + "/" + API_TOKENS;
    /**
     * Same value as SEARCH, but a separate constant, so changing one leaves the other as it is.
     */
    public static final String API_TOKENS_SEARCH_ENDPOINT = "/search";
    /**
     * Literal /{id}: the same braced name as ID_PATH, but with a leading slash.
     */
    public static final String API_TOKENS_ID_ENDPOINT = "/{id}";
    public static final String RELYING_PARTY = "relying-party";
    public static final String RELYING_PARTY_ENDPOINT = "/" + RELYING_PARTY;
    public static final String EXPAND_ID_TOKEN_ENDPOINT = "/expand-id-token";
    public static final String REVOKE = "revoke";
    public static final String REVOKE_ENDPOINT = BASE_API + "/" + REVOKE;
    public static final String REGENERATE = "regenerate";
    public static final String REGENERATE_ENDPOINT = "/" + REGENERATE;
    public static final String ACTIVATE = "activate";
    public static final String ACTIVATE_ENDPOINT = "/" + ACTIVATE;
    public static final String GENERATE_ACTIVATION_TOKEN = "generateActivationToken";
    /**
     * Relative template /generateActivationToken/{id}; the path uses the camel-case name, not the
     * generate_activation_token spelling in GENERATE_ACTIVATION_TOKEN_PARAM.
     */
    public static final String GENERATE_ACTIVATION_TOKEN_ENDPOINT = "/" + GENERATE_ACTIVATION_TOKEN + "/{id}";
    public static final String USER_INFO = "userinfo";
    public static final String USER_INFO_ENDPOINT = BASE_API + "/" + USER_INFO;
    public static final String JWKS = "jwks";
    public static final String JWKS_ENDPOINT = BASE_API + "/" + JWKS;
    public static final String KEYS = "keys";
    /**
     * Writes broker inline instead of using BROKER; either way the value is /acs/broker/keys.
     */
    public static final String SIGNING_KEY_ENDPOINT = BASE_API + "/broker" + "/" + KEYS;
    public static final String TAG_SIGNING_KEY_ENDPOINT = "signingKey";
    public static final String TAG_SIGNING_KEY_ENDPOINT_DESCRIPTION = "Endpoint for managing signing keys";
    public static final String OAUTH2_TEMPLATES = "oauth2templates";
    public static final String OAUTH2_TEMPLATES_ENDPOINT = BASE_API + "/" + OAUTH2_TEMPLATES;
    public static final String OAUTH2_TEMPLATE_ENDPOINT = OAUTH2_TEMPLATES_ENDPOINT + "/" + ID_PATH;
    /**
     * Formatting with an id such as t1 gives /acs/oauth2templates/t1, the concrete form of
     * OAUTH2_TEMPLATE_ENDPOINT.
     */
    public static final String FORMAT_OAUTH2_TEMPLATE_ENDPOINT = OAUTH2_TEMPLATES_ENDPOINT + "/%s";
    public static final String OAUTH2_CLIENTS = "oauth2clients";
    public static final String OAUTH2_CLIENTS_ENDPOINT = BASE_API + "/" + OAUTH2_CLIENTS;
    public static final String OAUTH2_CLIENT_ENDPOINT = OAUTH2_CLIENTS_ENDPOINT + "/" + ID_PATH;
    public static final String FORMAT_OAUTH2_CLIENT_ENDPOINT = OAUTH2_CLIENTS_ENDPOINT + "/%s";
    public static final String OPERATOR = "operator";
    /**
     * Resolves to /acs/operator/oauth2clients; the service variant below uses SERVICE_AUTH in the
     * same position to give /acs/service/oauth2clients.
     */
    public static final String OAUTH2_OPERATOR_CLIENTS_ENDPOINT = BASE_API + "/" + OPERATOR + "/" + OAUTH2_CLIENTS;
    public static final String OAUTH2_OPERATOR_CLIENT_ENDPOINT = OAUTH2_OPERATOR_CLIENTS_ENDPOINT + "/" + ID_PATH;
    public static final String SERVICE_AUTH = "service";
    public static final String OAUTH2_SERVICE_CLIENTS_ENDPOINT = BASE_API + "/" + SERVICE_AUTH + "/" + OAUTH2_CLIENTS;
    public static final String OAUTH2_SERVICE_CLIENT_ENDPOINT = OAUTH2_SERVICE_CLIENTS_ENDPOINT + "/" + ID_PATH;
    public static final String GENERATE_ACTIVATION_TOKEN_PARAM = "generate_activation_token";
    /**
     * Resolves to /acs/ota/validate.
     */
    public static final String BOOTSTRAP_OTA_ENDPOINT = BASE_API + "/ota" + "/validate";
    public static final String END_SESSION_ENDPOINT = BASE_API + "/openid/logout";
    /**
     * Resolves to /acs/.well-known/openid-configuration, so the discovery document sits under the
     * /acs base.
     */
    public static final String OIDC_DISCOVERY_ENDPOINT = BASE_API + "/.well-known/openid-configuration";

    /**
     * Relative template whose parameter name appProductId is spelled only here.
     */
    public static final String CLIENT_FROM_TEMPLATE = "/template/{appProductId}";
    public static final String RETIRE_PRIMARY_CLIENT_SECRET = "/retirePrimarySecret";

    public static final String TAG_ACS_GLOBAL = "acsConfig";
    public static final String TAG_ACS_TENANT = "acsTenant";
    public static final String TAG_ACS_TENANT_METADATA = "acsTenantMetadata";
    public static final String GLOBAL_CONFIG = "config/global";
    public static final String TENANT_CONFIG = "config/tenant";
    public static final String METADATA = "metadata";
    /**
     * Route template /acs/config/global/{id}.
     */
    public static final String ACS_GLOBAL_CONFIG = BASE_API + "/" + GLOBAL_CONFIG + "/" + ID_PATH;
    /**
     * Route template /acs/config/tenant/{tenant}/{id}, carrying two parameters.
     */
    public static final String ACS_TENANT_CONFIG =
            BASE_API + "/" + TENANT_CONFIG + "/" + TENANT_PATH + "/" + ID_PATH;
    /**
     * Reuses TENANT_CONFIG after the metadata segment to give /acs/metadata/config/tenant/{id},
     * which has no {tenant} parameter.
     */
    public static final String ACS_TENANT_METADATA =
            BASE_API + "/" + METADATA + "/" + TENANT_CONFIG + "/" + ID_PATH;

    public static final String TAG_OAUTH2_CLIENTS = "oauth2Clients";
    public static final String TAG_BROKER_OAUTH2_CLIENTS_DESCRIPTION = "Endpoints for managing OAuth 2.0 clients";
    /**
     * Hyphenated oauth2-clients, unlike OAUTH2_CLIENTS (oauth2clients), so the broker client paths
     * and the plain client paths differ.
     */
    public static final String BROKER_OAUTH2_CLIENTS = "oauth2-clients";
    public static final String BROKER_OAUTH2_CLIENTS_ENDPOINT =
            BASE_API + "/" + BROKER + "/" + BROKER_OAUTH2_CLIENTS;
    public static final String BROKER_OAUTH2_CLIENT_ENDPOINT =
            BROKER_OAUTH2_CLIENTS_ENDPOINT + "/" + ID_PATH;
    /**
     * Resolves to /acs/broker/oauth2-clients/%s, the format counterpart of
     * BROKER_OAUTH2_CLIENT_ENDPOINT.
     */
    public static final String FORMAT_BROKER_OAUTH2_CLIENT_ENDPOINT =
            BROKER_OAUTH2_CLIENTS_ENDPOINT + "/%s";

    public static final String TAG_EMERGENCY_CLIENT_TOKEN = "emergencyClientToken";
    public static final String TAG_EMERGENCY_CLIENT_TOKEN_DESCRIPTION =
            "Endpoints for listing emergency client tokens";
    public static final String BROKER_EMERGENCY_CLIENTS = "emergency-clients";
    public static final String BROKER_EMERGENCY_CLIENTS_TOKEN = "tokens";
    /**
     * Resolves to /acs/broker/emergency-clients/tokens.
     */
    public static final String BROKER_EMERGENCY_CLIENTS_TOKEN_ENDPOINT =
            BASE_API + "/" + BROKER + "/" + BROKER_EMERGENCY_CLIENTS + "/" + BROKER_EMERGENCY_CLIENTS_TOKEN;

    public static final String CORS_ORIGINS = "cors-origins";
    /**
     * Resolves to /acs/broker/cors-origins.
     */
    public static final String BROKER_CORS_ORIGINS_ENDPOINT =
            BASE_API + "/" + BROKER + "/" + CORS_ORIGINS;
    public static final String TAG_BROKER_CORS_ORIGINS = "corsOrigins";
    public static final String TAG_BROKER_CORS_ORIGINS_ENDPOINT_DESCRIPTION =
            "Endpoint for fetching the allowed CORS origins";

    /**
     * Same value as METRICS, /acs/metrics, built by a different expression; the two are separate
     * constants.
     */
    public static final String METRICS_ENDPOINT = BASE_API + "/metrics";
    public static final String PROPERTIES_ENDPOINT = BASE_API + "/properties";
    public static final String TAG_PROPERTIES = "Properties";

    public static final String TAG_FIPS_MODULES = "fipsModules";
    public static final String FIPS_MODULES_ENDPOINT = BASE_API + "/fips/modules";
    public static final String TAG_CONFIGURATION = "configuration";
    /**
     * Writes broker inline: /acs/broker/configuration.
     */
    public static final String CONFIGURATION_ENDPOINT = BASE_API + "/broker/configuration";
    public static final String EXPAND_ROLES_DESCRIPTION = "Determines whether to include roles in the response. If true, roles will be included in the response; otherwise, they will not. Default is false.";
    public static final String SORT_BY_DESCRIPTION = "Specifies the field by which to sort the results.";

    public static final String TAG_SUBJECT_ROLES_MANAGEMENT = "subjectRolesManagement";
    /**
     * These three read ROLE_NAME, GROUP_ID and USER_ID, which are declared below them. The
     * qualified forward reference still gets the right value because all of them are compile-time
     * constants, so this becomes /{userId}.
     */
    public static final String USER_ID_PATH_PARAM = "/{" + Paths.USER_ID + "}";
    public static final String GROUP_ID_PATH_PARAM = "/{" + Paths.GROUP_ID + "}";
    public static final String ROLE_NAME_PATH_PARAM = "/{" + Paths.ROLE_NAME + "}";
    public static final String ROLE_NAME = "roleName";
    public static final String GROUP_ID = "groupId";
    public static final String USER_ID = "userId";
    public static final String USERS_PATH = "/users";
    public static final String GROUPS_PATH = "/groups";

    public static final String TAG_SUBJECT_UTIL = "subjectUtil";
    /**
     * Literal /acs/subject, not built from BASE_API.
     */
    public static final String SUBJECT_PATH = "/acs/subject";

    /**
     * Literal /acs/actuator, not built from BASE_API; HEAP_DUMP_API and THREAD_DUMP_API are
     * relative segments.
     */
    public static final String ACTUATOR = "/acs/actuator";
    public static final String HEAP_DUMP_API = "/heapdump";
    public static final String THREAD_DUMP_API = "/threaddump";
    public static final String ACTUATOR_TAG = "actuator";

    public static final String TEST_LOGIN_TOKENS_API = BASE_API + "/test-login/tokens";
    /**
     * Resolves to /acs/vidb/ui/test-login/callback, one segment beyond
     * TEST_LOGIN_URI_RESPONSE_ENDPOINT.
     */
    public static final String TEST_LOGIN_PKCE_CLIENT_REDIRECT_CALLBACK_ENDPOINT = BASE_API + "/vidb/ui/test-login" + "/callback";
    public static final String TEST_LOGIN_URI_RESPONSE_ENDPOINT = BASE_API + "/vidb/ui/test-login";
    /**
     * Query string with two %s slots, token first and tenant second; formatting with abc and t1
     * gives ?token=abc&tenant=t1.
     */
    public static final String TEST_LOGIN_URI_RESPONSE_ENDPOINT_PARAMS = "?token=%s&tenant=%s";
    public static final String TEST_LOGIN_TOKENS_TOKEN_PATH = "token";
    /**
     * Route template /acs/test-login/tokens/{token}, with the parameter name taken from
     * TEST_LOGIN_TOKENS_TOKEN_PATH.
     */
    public static final String TEST_LOGIN_TOKENS_ID_PATH = TEST_LOGIN_TOKENS_API + "/{" + TEST_LOGIN_TOKENS_TOKEN_PATH + "}";
    public static final String TAG_TEST_LOGIN_TOKENS = "testLoginTokens";
    public static final String TEST_LOGIN_TOKENS_TAG_DESCRIPTION = "Test login token lifecycle operations for IDP creation validation.";

    /**
     * Prevents instances from outside the class; unlike the constructor in
     * AccessControlMetadataConstants, it does not throw.
     */
    private Paths() {}
}
