/*
 * Holds the URL paths and API documentation tag names for the federation service as string
 * constants. Most full paths are built by concatenation from a few roots, so they start with
 * BASE_API, "/federation". Every field is a static final String set from literals and other such
 * constants, so each is a compile-time constant. That means it can appear in annotation
 * attributes, and its value is inlined into the classes that read it, so those classes need
 * recompiling after a change here. Some fields are full paths, others are bare segments or
 * relative suffixes, and the private constructor blocks instantiation.
 */
package com.vmware.vidm.federation;

/**
 * Static strings for resource paths. Should be used by resources /controllers to define API
 * entry points.
 *
 */
public class Paths {
    /*our root context and the swagger tag names */
    public static final String BASE_API = "/federation";

    /**
     * Each tag is a pair of constants, a short name and its description, kept next to each other,
     * so a new tag needs both.
     */
    public static final String TAG_ROOT = "root";
    public static final String TAG_ROOT_DESC = "The root media type for service.";

    public static final String TAG_HEALTH = "health";
    public static final String TAG_HEALTH_DESC = "Identity Broker API health endpoints";

    public static final String TAG_SAML_METADATA = "samlMetadata";
    public static final String TAG_SAML_METADATA_DESC = "Service SAML metadata endpoint";

    public static final String TAG_LOGIN = "login";
    public static final String TAG_LOGIN_DESC = "Login endpoints";

    public static final String TAG_LOGOUT = "logout";
    public static final String TAG_LOGOUT_DESC = "Logout endpoints";

    public static final String TAG_LOGIN_DEVICE_DETECTION = "devicedetection";
    public static final String TAG_LOGIN_DEVICE_DETECTION_DESC = "Device detection endpoint for iOS and iPad";

    public static final String TAG_LOGIN_AUTH_TYPE_CHOICE = "authtypechoice";
    public static final String TAG_LOGIN_AUTH_TYPE_CHOICE_DESC = "Authentication type choice endpoint";

    public static final String TAG_AUTH_RULE_SET = "authRuleSet";
    public static final String TAG_AUTH_RULE_SET_DESC = "Endpoint to resolve login/app ruleset";

    public static final String TAG_APP_RULE_SET = "appRuleSet";
    public static final String TAG_APP_RULE_SET_DESC = "Endpoint to resolve ruleset for collection of apps";

    public static final String TAG_IDPS_V1 = "identityProvidersV1";
    public static final String TAG_IDPS_V1_DESC = "The resource for managing IdentityProvider(s)";

    public static final String TAG_SAML_RESPONSE = "samlresponse";
    public static final String TAG_SAML_RESPONSE_DESC = "The resource that processes SAML response from third party identity providers";

    public static final String TAG_SAML_SLO_RESPONSE = "samlsloresponse";
    public static final String TAG_SAML_SLO_RESPONSE_DESC = "The resource that processes SAML SLO response from third party identity providers";

    public static final String TAG_INTERNAL_RESPONSE = "internalAuthenticationResponse";
    public static final String TAG_INTERNAL_RESPONSE_DESC = "The resource that processes jwt response from internal authentication services.";

    public static final String TAG_CUSTOM_ERRORS = "customerrors";
    public static final String TAG_CUSTOM_ERRORS_DESC = "The resource for managing Custom error(s)";

    public static final String TAG_FAILURE_CONTEXT = "failureContext";
    public static final String TAG_FAILURE_CONTEXT_DESC = "Login failure context endpoint";

    public static final String TAG_OIDC_AUTHORIZE_RESPONSE = "oidcAuthorizeResponse";
    public static final String TAG_OIDC_AUTHORIZE_RESPONSE_DESC = "The resource for OIDC authorize response";

    public static final String TAG_LOGIN_DISCLAIMER = "disclaimer";
    public static final String TAG_LOGIN_DISCLAIMER_DESC = "The resource to process login disclaimer acceptance when a disclaimer is displayed for login";

    public static final String TAG_LANDING = "landing";
    public static final String TAG_LANDING_DESC = "The resource to redirect user to destination or login page";

    public static final String TAG_CONFIG_SETTINGS = "settings";
    public static final String TAG_CONFIG_SETTINGS_DESC = "Endpoints to fetch and update default settings by operators";

    public static final String TAG_TENANT_SETTINGS = "tenantSettings";
    public static final String TAG_TENANT_SETTINGS_DESC = "Endpoints to fetch and update tenant settings by admins";

    public static final String TAG_OIDC_PASSWORD_GRANT = "oidcPasswordGrant";
    public static final String TAG_OIDC_PASSWORD_GRANT_DESC = "The resource for oidc password grant";

    public static final String TAG_OIDC_TOKEN_EXCHANGE = "oidcTokenExchange";
    public static final String TAG_OIDC_TOKEN_EXCHANGE_DESC = "The resource for OIDC On-Behalf-Of Token Exchange";

    public static final String TAG_ADMINISTRATION = "administration";
    public static final String TAG_ADMINISTRATION_DESC = "Identity Broker API management endpoints";

    public static final String TAG_IDPS = "identityProviders";
    public static final String TAG_IDPS_DESC = "Endpoints for operations with identity providers";

    public static final String TAG_SAML_SP_METADATA = "samlSpMetadata";
    public static final String TAG_SAML_SP_METADATA_DESC = "Endpoints to fetch SAML metadata for a service provider (SP)";

    public static final String TAG_IDPS_STATUS = "identityProvidersStatus";
    public static final String TAG_IDPS_STATUS_DESC = "Endpoints for operations with identity providers status";

    public static final String TAG_LDAP_CONNECTOR = "ldapConnector";
    /**
     * This pair and the next use the suffix DESCRIPTION instead of DESC, so code referring to them
     * must use these exact names.
     */
    public static final String TAG_LDAP_CONNECTOR_DESCRIPTION = "Identity Broker API for LDAP connector operations";

    public static final String TAG_CONNECTOR_AUTHORIZATION = "authorization";
    public static final String TAG_CONNECTOR_AUTHORIZATION_DESCRIPTION = "The endpoint that authorizes a user from an Active Directory";

    // security schemes
    public static final String SECURITY_SCHEME_ADMIN = "admin";

    /*static resources paths */
    public static final String STATIC_RESOURCE_PREFIX = "static";
    /**
     * Evaluates to "/federation/static", so changing either BASE_API or STATIC_RESOURCE_PREFIX
     * moves it.
     */
    public static final String STATIC_RESOURCES_PATH = BASE_API + "/" + STATIC_RESOURCE_PREFIX;

    public static final String HEALTH = BASE_API + "/health";
    /**
     * Unlike HEALTH, READY has no BASE_API prefix, so it is a relative segment and not a full
     * path.
     */
    public static final String READY = "/ready";

    // metadata path
    public static final String SAML_METADATA_ENDPOINT = BASE_API + "/metadata/saml/sp.xml";

    //Authentication
    public static final String FEDERATION_AUTH = BASE_API + "/auth";
    /**
     * LOGIN is a bare segment reused in three paths: LOGIN_ENDPOINT is "/federation/auth/login",
     * LOGIN_ADMIN_ENDPOINT is "/federation/login/0" and LOGIN_API_ENDPOINT is
     * "/federation/api/login", so changing it changes all three.
     */
    public static final String LOGIN = "login";
    public static final String LOGIN_ENDPOINT = FEDERATION_AUTH + "/" + LOGIN;
    public static final String LOGIN_INPUT_ENDPOINT = LOGIN_ENDPOINT + "/input";
    /**
     * Relative, with a leading slash and no base path, unlike the full paths around it.
     */
    public static final String CLEAR_USER_INPUT_ENDPOINT = "/input/clear";
    /**
     * Built on LOGIN_INPUT_ENDPOINT, giving "/federation/auth/login/input/devicetype"; the next
     * line gives "/federation/auth/login/input/authtype".
     */
    public static final String LOGIN_DEVICE_TYPE_INPUT_ENDPOINT = LOGIN_INPUT_ENDPOINT + "/devicetype";
    public static final String LOGIN_AUTH_TYPE_CHOICE_ENDPOINT = LOGIN_INPUT_ENDPOINT + "/authtype";
    public static final String LOGIN_DISCLAIMER = "disclaimer";
    public static final String LOGIN_DISCLAIMER_ENDPOINT = LOGIN_ENDPOINT + "/" + LOGIN_DISCLAIMER;
    public static final String FALLBACK_AUTH_PROMPT = "fallback-auth-prompt";
    /**
     * Evaluates to "/federation/auth/login/fallback-auth-prompt", a sibling of the disclaimer path
     * "/federation/auth/login/disclaimer".
     */
    public static final String FALLBACK_AUTH_PROMPT_ENDPOINT = LOGIN_ENDPOINT + "/" + FALLBACK_AUTH_PROMPT;
    public static final String LOGOUT = "logout";
    public static final String LOGOUT_ENDPOINT = FEDERATION_AUTH + "/" + LOGOUT;

    /**
     * AUTH_RESPONSE_BASE_PATH is "/federation/auth/response", and the SAML and internal responses
     * sit under it. SAML_SLO_RESPONSE is built from FEDERATION_AUTH directly and becomes
     * "/federation/auth/slo/response/saml".
     */
    public static final String AUTH_RESPONSE_BASE_PATH = FEDERATION_AUTH + "/response";
    public static final String AUTH_RESPONSE_SAML = AUTH_RESPONSE_BASE_PATH + "/saml";
    public static final String SAML_SLO_RESPONSE = FEDERATION_AUTH + "/slo/response/saml";
    public static final String AUTH_RESPONSE_INTERNAL = AUTH_RESPONSE_BASE_PATH + "/internal";

    /**
     * Shared name of the path variable. IDP_ENDPOINT and BROKER_IDP_ENDPOINT wrap it in braces, as
     * in "/federation/identityproviders/{idpId}", so any binding of that variable by name has to
     * use this value.
     */
    public static final String IDP_ID_PATH_PARAM = "idpId";
    public static final String IDPS = "identityproviders";
    public static final String IDPS_ENDPOINT = BASE_API + "/" + IDPS;
    public static final String IDP_ENDPOINT = IDPS_ENDPOINT + "/{" + IDP_ID_PATH_PARAM + "}";
    /**
     * A suffix, not a segment: it has no leading slash and is appended directly to another
     * segment.
     */
    public static final String IDP_STATUS = "-status";

    //Common IDP api
    public static final String BROKER = "broker";
    public static final String BASE_API_BROKER = BASE_API + "/" + BROKER;
    public static final String BROKER_IDPS = "identity-providers";
    public static final String BROKER_IDPS_ENDPOINT = BASE_API_BROKER + "/" + BROKER_IDPS ;
    public static final String BROKER_IDP_ENDPOINT = BROKER_IDPS_ENDPOINT + "/{" + IDP_ID_PATH_PARAM + "}";
    /**
     * Appends IDP_STATUS straight to BROKER_IDPS, giving
     * "/federation/broker/identity-providers-status", which is a sibling of BROKER_IDPS_ENDPOINT
     * rather than a path below it.
     */
    public static final String BROKER_IDPS_STATUS_ENDPOINT = BASE_API_BROKER + "/" + BROKER_IDPS + IDP_STATUS;

    // saml sp metadata api
    public static final String SAML_SP_METADATA = "saml-sp-metadata";
    /**
     * These four are bare segments with no slashes, and no path in this class joins them.
     */
    public static final String SAML_SP_METADATA_XML = "xml";
    public static final String SAML_SP_METADATA_DETAILS = "details";
    public static final String SAML_SP_METADATA_DOWNLOAD_XML = "download-xml";
    public static final String VALIDATE = "validate";

    /**
     * Evaluates to "/federation/broker/saml-sp-metadata".
     */
    public static final String BROKER_SAML_SP_METADATA = BASE_API_BROKER + "/" + SAML_SP_METADATA;

    //oidc
    public static final String OIDC_AUTHORIZE_RESPONSE = BASE_API + "/auth/response/oauth2";


    //internal api

    public static final String INTERNAL_API_BASE_PATH = BASE_API + "/internal";
    /**
     * Evaluates to "/federation/internal/rulesetresolver"; the app variant below gives
     * "/federation/internal/apprulesetresolver".
     */
    public static final String RULE_SET_RESOLVER = "rulesetresolver";
    public static final String RULE_SET_RESOLVER_ENDPOINT = INTERNAL_API_BASE_PATH + "/" + RULE_SET_RESOLVER;
    public static final String APP_RULE_SET_RESOLVER = "apprulesetresolver";
    public static final String APP_RULE_SET_RESOLVER_ENDPOINT = INTERNAL_API_BASE_PATH + "/" + APP_RULE_SET_RESOLVER;
    public static final String CONTEXT_ID_PATH_PARAM = "contextId";
    /**
     * Spelled out with "/internal" rather than built from INTERNAL_API_BASE_PATH, so it does not
     * follow a change to that constant; its value is "/federation/internal/failurecontext", and
     * the endpoint adds "/{contextId}".
     */
    public static final String LOGIN_FAILURE_CONTEXT = BASE_API + "/internal/failurecontext";
    public static final String LOGIN_FAILURE_CONTEXT_ENDPOINT = LOGIN_FAILURE_CONTEXT + "/{" + CONTEXT_ID_PATH_PARAM + "}";
    public static final String CUSTOM_ERROR_ID_PATH_PARAM = "errorId";
    public static final String CUSTOM_ERRORS = "customerrors";
    /**
     * Custom errors sit directly under BASE_API, not under the internal base: the collection is
     * "/federation/customerrors" and one error is "/federation/customerrors/{errorId}".
     */
    public static final String CUSTOM_ERRORS_ENDPOINT = BASE_API + "/" + CUSTOM_ERRORS;
    public static final String CUSTOM_ERROR_ENDPOINT = CUSTOM_ERRORS_ENDPOINT + "/{" + CUSTOM_ERROR_ID_PATH_PARAM + "}";

    public static final String LOGIN_ADMIN_ENDPOINT = BASE_API + "/" + LOGIN + "/0";
    public static final String LOGIN_API_ENDPOINT = BASE_API + "/api/" + LOGIN;
    public static final String LOGOUT_API_ENDPOINT = BASE_API + "/api/" + LOGOUT;
    public static final String LANDING_ENDPOINT = BASE_API + "/landing";
    /**
     * Written out in full: it equals LOGIN_API_ENDPOINT plus "/externalaccesstoken" but is not
     * derived from it.
     */
    public static final String EXTERNAL_ACCESS_TOKEN_AUTH_API_ENDPOINT = BASE_API + "/api/login/externalaccesstoken";

    public static final String CONFIG_SETTINGS = BASE_API + "/settings";
    /**
     * Evaluates to "/federation/settings/default". CONFIG_TENANTS is
     * "/federation/settings/tenant/{tenant}", and its variable name is a literal rather than a
     * constant like IDP_ID_PATH_PARAM.
     */
    public static final String CONFIG_DEFAULTS = CONFIG_SETTINGS + "/default";
    /**
     * This, CONFIG_IPAD_DETECTION, CONFIG_AUDIT_DISABLED and CONFIG_REST_TOKEN_PUBLISHING_ENABLED
     * are bare segments that no settings path in this class joins.
     */
    public static final String CONFIG_LOGIN_DISCLAIMER = "logindisclaimer";
    public static final String CONFIG_TENANTS = CONFIG_SETTINGS + "/tenant/{tenant}";
    public static final String CONFIG_IPAD_DETECTION = "ipaddetection";
    public static final String CONFIG_AUDIT_DISABLED = "isauditdisabled";

    public static final String CONFIG_REST_TOKEN_PUBLISHING_ENABLED = "rest-token-publishing";

    /**
     * Like LOGIN_FAILURE_CONTEXT, these two write "/internal" literally, giving
     * "/federation/internal/oidc/auth" and "/federation/internal/oidc/tokenexchange".
     */
    public static final String OIDC_PASSWORD_GRANT = BASE_API + "/internal/oidc/auth";
    public static final String TOKEN_EXCHANGE = BASE_API + "/internal/oidc/tokenexchange";
    public static final String METRICS_ENDPOINT = BASE_API + "/metrics";

    // LDAP Connector rest paths

    public static final String CONNECTOR_PATH = BASE_API + "/ldapConnector";
    /**
     * Evaluates to "/federation/ldapConnector/authorize", with a camel-case segment unlike most
     * segments elsewhere.
     */
    public static final String CONNECTOR_AUTHORIZATION_PATH = CONNECTOR_PATH + "/authorize";
    /**
     * Relative, with no base path, and not derived from CONNECTOR_PATH.
     */
    public static final String LDAP_AUTH_RESPONSE_PATH = "/ldap/authorize";

    /**
     * Private, so the class is never instantiated and only serves its constants.
     */
    private Paths() {
    }
}
