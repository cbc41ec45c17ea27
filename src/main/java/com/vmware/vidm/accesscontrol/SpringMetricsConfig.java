/*
 * Builds the beans that turn a request or outbound-call path into a short use-case name for
 * metrics tags. Two maps of UriTemplate to name are built separately: servicePaths for this
 * service's /acs endpoints and remoteServiceCallPaths for calls to other services.
 * knownPathPrefixes merges the two into one map and logs it. processPath uses that merged map: it
 * strips the query string and any tenant segment, then returns the name of the first template that
 * matches, or a fallback tag. A null path gives "root", and an unmatched one gives
 * NO_USE_CASE_MAPPING_FOUND.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.util.UriTemplate;

/**
 * Spring config class that includes metrics tags mapping end points to identifier
 */
@Configuration
public class SpringMetricsConfig {

    private static final Logger log = LoggerFactory.getLogger(SpringMetricsConfig.class);

    /**
     * Tag values returned by processPath. Changing a value changes the tag that the metrics
     * report, and several templates deliberately share one name.
     */
    private static final String RULESETS_ASSOCIATION = "rulesets_association";
    private static final String RULESETS_ASSOCIATION_BULK = "rulesets_association_bulk";
    private static final String RULESETS = "rulesets";
    private static final String EFFECTIVERULESETS = "effectiverulesets";
    private static final String RULES = "rules";
    private static final String USERGROUPCHANGE = "usergroupchange";
    /**
     * OAuth2 client tags are split by route family: plain /acs/oauth2clients, /acs/service
     * (internal) and /acs/operator (system). The singular form is for the path with an id and the
     * plural form is for the collection.
     */
    private static final String OAUTH_2_CLIENT = "oauth2client";
    private static final String OAUTH_2_CLIENT_INTERNAL = "oauth2client_internal";
    private static final String OAUTH_2_CLIENT_SYSTEM = "oauth2client_system";
    private static final String OAUTH_2_CLIENTS = "oauth2clients";
    private static final String OAUTH_2_CLIENTS_INTERNAL = "oauth2clients_internal";
    private static final String OAUTH_2_CLIENTS_SYSTEM = "oauth2clients_system";
    private static final String OAUTH_2_TEMPLATES = "oauth2templates";
    private static final String OAUTH_2_CLIENTS_TEMPLATE = "oauth2clients_template";
    private static final String SERVICEAUTHORIZE = "serviceauthorize";
    private static final String GENERATE_ACTIVATION_TOKEN = "generateActivationToken";
    private static final String ACTIVATE = "activate";
    private static final String USERINFO = "userinfo";
    private static final String OPENID_CONFIGURATION = "openid_configuration";
    private static final String REVOKE_TOKEN = "revoke_token";
    private static final String GRANT = "grant";
    private static final String AUTHORIZE = "authorize";
    private static final String TOKEN = "token";
    private static final String SERVICES = "services";
    private static final String ACS_CONFIG_GLOBAL = "acs_config_global";
    private static final String ROOT = "root";
    /**
     * Both health constants hold "health", so /acs/health/ready and /acs/health report one tag.
     */
    private static final String HEALTH = "health";
    private static final String HEALTH1 = "health";

    private static final String OTA_VALIDATE = "ota_validate";

    /**
     * The CDS, federation, OIDC, SaaS, crypto, token and audit tags below name outbound calls and
     * are used only by remoteServiceCallPaths.
     */
    private static final String CDS_CONFIG_FETCH_GLOBAL = "cds_config_fetch_global";
    private static final String CDS_CONFIG_FETCH_TENANT = "cds_config_fetch_tenant";
    private static final String CDS_CONFIG_SAVE_GLOBAL = "cds_config_save_global";
    private static final String CDS_FEATURE_FETCH_GLOBAL = "cds_feature_fetch_global";

    private static final String FEDERATION_POLICY_LOOKUP = "federation_policy_lookup";
    private static final String FEDERATION_FAILURE_CONTEXT = "federation_failure_context";
    private static final String FEDERATION_PASSWORD_GRANT = "federation_password_grant";

    private static final String OIDC_APP_LOOKUP = "oidc_app_lookup";
    private static final String OIDC_APP_ENTITLEMENT_CHECK = "oidc_app_entitlement_check";

    private static final String SAAS_POLICY_RESOLVE = "saas_policy_resolve";
    private static final String SCIM_USER_FETCH = "scim_user_fetch";
    private static final String SCIM_USER_SEARCH = "scim_user_search";
    private static final String TENANT_ALIAS_FETCH = "tenant_alias_fetch";

    private static final String SAAS_AUTH_TOKEN = "saas_auth_token";

    private static final String AUTHCONTROL_AUTHENTICATE = "authcontrol_authenticate";

    private static final String CRYPTO_SIGNATURE = "crypto_signature";
    private static final String CRYPTO_BOOTSTRAP_OTA = "crypto_bootstrap_ota";

    private static final String TOKEN_FETCH = "token_fetch";

    private static final String AUDIT = "audit";

    private static final String TOKEN_REVOCATION_CHECK = "token_revocation_check";

    private static final String CLIENT_CRED_SERVICE_USER = "client_cred_service_user";

    private static final String INTERNAL_RULESETS_ASSOCIATION = "internal_rulesets_association";

    private static final String INTERNAL_RULESETS = "internal_rulesets";

    private static final String OPENID_LOGOUT = "openid_logout";

    private static final String USERGROUP_USER_SEARCH = "usergroup_user_search";

    private static final String USERGROUP_USER_FETCH = "usergroup_user_fetch";

    /**
     * Returned when a non-null path matches no known template. The test reads this value directly.
     */
    @VisibleForTesting
    static final String NO_USE_CASE_MAPPING_FOUND = "no-use-case-mapping-found";

    /**
     * Returns a function rather than a value, so the merged map is captured once and the function
     * is applied to each path.
     */
    @Bean
    @VisibleForTesting
    public UnaryOperator<String> processPath(@Qualifier("knownPathPrefixes") final Map<UriTemplate, String> knownPathPrefixes) {
        return path -> {
            // A null path skips every step and yields ROOT. The query string is cut first, so
            // "/acs/rules?x=1" is matched as "/acs/rules".
            return Optional.ofNullable(path)
                    .map(uri -> StringUtils.substringBefore(uri, "?"))
                    .map(uri -> {
                        // The contains check is only a cheap pre-filter: "/token/revocations"
                        // passes it but is left unchanged because the regex needs "/t/". The lazy
                        // match removes the first "/t/<tenant>/" and puts back one slash, so
                        // "/acs/t/tenant1/rulesets" becomes "/acs/rulesets". A path such as
                        // "/acs/t/x", with no slash after the tenant, is not altered.
                        if (uri.contains("/t")) {
                            return uri.replaceFirst("(\\/t\\/.*?)\\/", "/");
                        }
                        return uri;
                    })
                    .map(uri -> {
                        // Each template is tested against the whole normalized path. If more than
                        // one template matches, findFirst takes whichever comes first in HashMap
                        // iteration order, which is not insertion order.
                        return knownPathPrefixes.entrySet()
                                .stream()
                                .filter(knownEntry -> knownEntry.getKey().matches(uri))
                                .findFirst()
                                .map(Map.Entry::getValue)
                                .orElseGet(() -> {
                                            // The warning logs both the normalized path and the
                                            // raw path, which makes a missing template easy to
                                            // spot.
                                            log.warn("unmatched url: {}, path : {}", uri, path);
                                            return NO_USE_CASE_MAPPING_FOUND;
                                        }
                                );
                    })
                    .orElse(ROOT);
        };
    }

    @Bean(name = {"knownPathPrefixes"})
    public Map<UriTemplate, String> knownPathPrefixes(@Qualifier("remoteServiceCallPaths") final Map<UriTemplate, String> remoteServiceCallPaths,
                                                      @Qualifier("servicePaths") final Map<UriTemplate, String> servicePaths) {
        // Starts from a copy of servicePaths and then adds the remote-call entries, so neither
        // source bean's map is changed. The full mapping is logged once when the bean is created.
        final Map<UriTemplate, String> knownPathPrefixes = new HashMap<>(servicePaths);
        knownPathPrefixes.putAll(remoteServiceCallPaths);
        log.info("Mapped known paths");
        log.info("===================================================================");
        knownPathPrefixes.forEach((key, value) -> log.info("{} -> {}", key, value));
        log.info("===================================================================");
        return knownPathPrefixes;
    }

    @Bean(name = {"remoteServiceCallPaths"})
    public Map<UriTemplate, String> remoteServiceCallPaths() {
        final Map<UriTemplate, String> pathToUseCaseMapping = new HashMap<>();
        // Config-service reads are told apart by their literal "global"/"tenant" and
        // "config"/"features" segments. The template without {name} marks the global save call.
        pathToUseCaseMapping.put(new UriTemplate("/cds/items/{service}/config/global/{name}"), CDS_CONFIG_FETCH_GLOBAL);

        pathToUseCaseMapping.put(new UriTemplate("/cds/items/{service}/features/global/{name}"), CDS_FEATURE_FETCH_GLOBAL);
        pathToUseCaseMapping.put(new UriTemplate("/cds/items/{service}/config/tenant/{tenant}/{name}"), CDS_CONFIG_FETCH_TENANT);
        pathToUseCaseMapping.put(new UriTemplate("/cds/items/{service}/config/global"), CDS_CONFIG_SAVE_GLOBAL);

        pathToUseCaseMapping.put(new UriTemplate("/federation/internal/rulesetresolver"), FEDERATION_POLICY_LOOKUP);
        pathToUseCaseMapping.put(new UriTemplate("/federation/internal/failurecontext/{contextId}"), FEDERATION_FAILURE_CONTEXT);
        pathToUseCaseMapping.put(new UriTemplate("/federation/internal/oidc/auth"), FEDERATION_PASSWORD_GRANT);

        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/catalogitems/oidc"), OIDC_APP_LOOKUP);
        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/catalogitems/lookup/user/{userId}/resource/{catalogItemUuid}"), OIDC_APP_ENTITLEMENT_CHECK);

        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/app/access/resolvepolicy"), SAAS_POLICY_RESOLVE);

        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/scim/Users/{userId}"), SCIM_USER_FETCH);
        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/scim/Users"), SCIM_USER_SEARCH);

        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/tenants/tenantalias"), TENANT_ALIAS_FETCH);

        // Both SaaS token endpoints share one tag, so their calls are counted together.
        pathToUseCaseMapping.put(new UriTemplate("/SAAS/API/1.0/oauth2/token"), SAAS_AUTH_TOKEN);
        pathToUseCaseMapping.put(new UriTemplate("/SAAS/API/1.0/REST/auth/token"), SAAS_AUTH_TOKEN);

        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/messaging/global/destinations/analytics"), AUDIT);

        pathToUseCaseMapping.put(new UriTemplate("/SAAS/jersey/manager/api/user/service"), CLIENT_CRED_SERVICE_USER);

        pathToUseCaseMapping.put(new UriTemplate("/authcontrol/internal/authenticate"), AUTHCONTROL_AUTHENTICATE);

        // The OTA signing call has its own literal template next to the general {keyContainerType}
        // signature template.
        pathToUseCaseMapping.put(new UriTemplate("/crypto/{keyContainerType}/signature"), CRYPTO_SIGNATURE);
        pathToUseCaseMapping.put(new UriTemplate("/crypto/jwt/ota/signature"), CRYPTO_BOOTSTRAP_OTA);

        // Token lookups by id and revocation checks get separate tags.
        pathToUseCaseMapping.put(new UriTemplate("/token/tokens/{tokenId}"), TOKEN_FETCH);
        pathToUseCaseMapping.put(new UriTemplate("/token/revocations"), TOKEN_REVOCATION_CHECK);

        // The template with an id tags a single-user fetch, and the bare collection path tags a
        // search. The SCIM Users paths above follow the same split.
        pathToUseCaseMapping.put(new UriTemplate("/usergroup/scim/v2/Users/{userId}"), USERGROUP_USER_FETCH);
        pathToUseCaseMapping.put(new UriTemplate("/usergroup/scim/v2/Users"), USERGROUP_USER_SEARCH);

        return pathToUseCaseMapping;
    }

    @Bean(name = {"servicePaths"})
    public Map<UriTemplate, String> servicePaths() {

        final Map<UriTemplate, String> pathToUseCaseMapping = new HashMap<>();
        // The most specific association template, with subject type and id, is tagged apart from
        // the bulk form that has only the ruleset id.
        pathToUseCaseMapping.put(new UriTemplate("/acs/associations/rulesets/{ruleset_id}/{subject_type}/{subject_id}"), RULESETS_ASSOCIATION);
        pathToUseCaseMapping.put(new UriTemplate("/acs/internal/rulesets/associations"), INTERNAL_RULESETS_ASSOCIATION);
        pathToUseCaseMapping.put(new UriTemplate("/acs/associations/rulesets/{ruleset_id}"), RULESETS_ASSOCIATION_BULK);
        // Rulesets with and without an id, and all three rules forms (including the literal
        // /acs/rules/me), report one tag each.
        pathToUseCaseMapping.put(new UriTemplate("/acs/rulesets/{id}"), RULESETS);
        pathToUseCaseMapping.put(new UriTemplate("/acs/rulesets"), RULESETS);
        pathToUseCaseMapping.put(new UriTemplate("/acs/internal/rulesets"), INTERNAL_RULESETS);
        pathToUseCaseMapping.put(new UriTemplate("/acs/effectiverulesets"), EFFECTIVERULESETS);
        pathToUseCaseMapping.put(new UriTemplate("/acs/rules"), RULES);
        pathToUseCaseMapping.put(new UriTemplate("/acs/rules/me"), RULES);
        pathToUseCaseMapping.put(new UriTemplate("/acs/rules/{subject_type}/{subject_id}"), RULES);
        pathToUseCaseMapping.put(new UriTemplate("/acs/notify/usergroupchange"), USERGROUPCHANGE);

        pathToUseCaseMapping.put(new UriTemplate("/acs/oauth2clients/{id}"), OAUTH_2_CLIENT);
        pathToUseCaseMapping.put(new UriTemplate("/acs/oauth2clients"), OAUTH_2_CLIENTS);
        pathToUseCaseMapping.put(new UriTemplate("/acs/service/oauth2clients/{id}"), OAUTH_2_CLIENT_INTERNAL);
        pathToUseCaseMapping.put(new UriTemplate("/acs/service/oauth2clients"), OAUTH_2_CLIENTS_INTERNAL);
        pathToUseCaseMapping.put(new UriTemplate("/acs/operator/oauth2clients/{id}"), OAUTH_2_CLIENT_SYSTEM);
        pathToUseCaseMapping.put(new UriTemplate("/acs/operator/oauth2clients"), OAUTH_2_CLIENTS_SYSTEM);

        pathToUseCaseMapping.put(new UriTemplate("/acs/oauth2templates/{id}"), OAUTH_2_TEMPLATES);
        pathToUseCaseMapping.put(new UriTemplate("/acs/oauth2templates"), OAUTH_2_TEMPLATES);
        // The template path for OAuth2 clients has its own tag, separate from the single-client
        // {id} template under the same prefix.
        pathToUseCaseMapping.put(new UriTemplate("/acs/oauth2clients/template/{appProductId}"), OAUTH_2_CLIENTS_TEMPLATE);

        pathToUseCaseMapping.put(new UriTemplate("/acs/serviceauthorize"), SERVICEAUTHORIZE);
        pathToUseCaseMapping.put(new UriTemplate("/acs/generateActivationToken/{id}"), GENERATE_ACTIVATION_TOKEN);
        pathToUseCaseMapping.put(new UriTemplate("/acs/activate"), ACTIVATE);

        //OAUTH2 ---------
        pathToUseCaseMapping.put(new UriTemplate("/acs/userinfo"), USERINFO);
        pathToUseCaseMapping.put(new UriTemplate("/acs/.well-known/openid-configuration"), OPENID_CONFIGURATION);
        pathToUseCaseMapping.put(new UriTemplate("/acs/revoke"), REVOKE_TOKEN);
        pathToUseCaseMapping.put(new UriTemplate("/acs/grant"), GRANT);
        pathToUseCaseMapping.put(new UriTemplate("/acs/authorize"), AUTHORIZE);
        pathToUseCaseMapping.put(new UriTemplate("/acs/token"), TOKEN);

        pathToUseCaseMapping.put(new UriTemplate("/acs/services"), SERVICES);
        pathToUseCaseMapping.put(new UriTemplate("/acs/services/{id}"), SERVICES);

        pathToUseCaseMapping.put(new UriTemplate("/acs/config/global/{id}"), ACS_CONFIG_GLOBAL);
        // The bare "/acs" path reports ROOT, the same tag processPath gives a null path.
        pathToUseCaseMapping.put(new UriTemplate("/acs"), ROOT);

        // Health
        pathToUseCaseMapping.put(new UriTemplate("/acs/health/ready"), HEALTH);
        pathToUseCaseMapping.put(new UriTemplate("/acs/health"), HEALTH1);

        pathToUseCaseMapping.put(new UriTemplate("/acs/ota/validate"), OTA_VALIDATE);

        pathToUseCaseMapping.put(new UriTemplate("/acs/openid/logout"), OPENID_LOGOUT);

        return pathToUseCaseMapping;
    }
}
