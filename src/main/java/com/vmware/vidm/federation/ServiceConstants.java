/*
 * Constant values for the federation service: ruleset action and resource patterns, cache TTLs,
 * fixed authentication types with their SAML authentication context URNs, fixed UUIDs, destination
 * URIs, a session duration and support identity-provider names.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;

import java.net.URI;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ServiceConstants {

    public static final String RULESET_SERVICE_PREFIX = "fed";
    public static final String ALL_ACTIONS = "*";
    public static final String ALL_RESOURCES = "*";
    /**
     * Evaluates to "fed:*", and the next line to "vrn:fed:*", both built from the service prefix
     * and the wildcard.
     */
    public static final String FED_ACTION = RULESET_SERVICE_PREFIX + ":" + ALL_ACTIONS;
    public static final String FED_RESOURCE = "vrn:" + RULESET_SERVICE_PREFIX + ":" + ALL_RESOURCES;

    // Local admin rule ruleset resolutions caching
    public static final Integer LOCAL_ADMIN_RULE_RESOLUTION_TTL_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);

    /**
     * One hour, or 3600 seconds, the same as the local admin rule TTL; the cast to int is exact
     * for this value.
     */
    public static final Integer WS1_SUPPORT_RULE_RESOLUTION_TTL_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    
    // Local password auth type
    public static final AuthType LOCAL_PASSWORD_AUTH_TYPE =
            new AuthType(UUID.fromString("00000000-0000-0000-0000-000000000014"), AuthTypeOwner.INTERNAL);
    /**
     * SAML authentication context URN paired with the local password auth type above.
     */
    public static final String LOCAL_PASSWORD_API_AUTH_SAML_AUTHN_CONTEXT =
            "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

    // unspecified SAML authentication context class
    public static final String UNSPECIFIED_SAML_AUTHN_CONTEXT =
            "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";

    // External access token authentication
    public static final AuthType EXTERNAL_ACCESS_TOKEN_AUTH_TYPE =
            new AuthType(UUID.fromString("00000000-0000-0000-0000-000000000012"), AuthTypeOwner.INTERNAL);
    // property key pointing to the external access token auth type name
    public static final String EXTERNAL_ACCESS_TOKEN_AUTH_TYPE_NAME =
            "identityProvider.embedded.authMethod.airwatchExternalAccessToken";

    /**
     * SAML authentication context URN paired with the external access token auth type.
     */
    public static final String EXTERNAL_ACCESS_TOKEN_AUTH_SAML_AUTHN_CONTEXT =
            "urn:vmware:names:ac:classes:AirWatchExtAccessTokenAuth";

    // Login Risk Score
    public static final UUID LOGIN_RISK_SCORE_AUTH_ID = UUID.fromString("00000000-0000-0000-0000-000000000025");
    /**
     * Built from LOGIN_RISK_SCORE_AUTH_ID, so the bare UUID and this auth type always carry the
     * same ID.
     */
    public static final AuthType LOGIN_RISK_SCORE_AUTH_TYPE =
            new AuthType(LOGIN_RISK_SCORE_AUTH_ID, AuthTypeOwner.INTERNAL);

    // Magic Link
    public static final AuthType MAGIC_LINK_TOKEN_AUTH_TYPE =
            new AuthType(UUID.fromString("00000000-0000-0000-0000-000000000015"), AuthTypeOwner.INTERNAL);

    // OIDC
    public static final String OIDC_AUTH_RESPONSE_PATH = "/auth/response/oauth2";
    
    // Device Compliance
    public static final UUID DEVICE_COMPLIANCE_AUTH_TYPE_ID = UUID.fromString("00000000-0000-0000-0000-000000000003");

    // Shift Based
    public static final UUID SHIFT_BASED_AUTH_TYPE_ID = UUID.fromString("00000000-0000-0000-0000-000000000027");

    public static final UUID DEFAULT_RESOURCE_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    public static final String SAML_RELAY_STATE_LOGIN_CONTEXT_UUID_PREFIX = "ctx_";

    // Destination
    public static final URI USER_PORTAL = URI.create("/catalog-portal/ui");
    /**
     * Destinations are relative URIs with no scheme or host; PROFILE_PAGE adds a #/settings
     * fragment to the user portal path.
     */
    public static final URI ADMIN_UI_HOME =  URI.create("/ws1adminui");
    public static final URI PROFILE_PAGE = URI.create("/catalog-portal/ui#/settings");
    public static final URI TERMS_AND_CONDITIONS = URI.create("/SAAS/admin/terms");

    public static final String EMPTY_DIRECTORY_NAME = "";
    /**
     * A Duration of two hours, named as the maximum login session length.
     */
    public static final Duration MAX_LOGIN_SESSION_DURATION = Duration.ofHours(2);

    public static final String WS1_SUPPORT_IDP_NAME = "ws1-support-idp";
    /**
     * Relative path to the OpenID Connect discovery document, /.well-known/openid-configuration
     * under /acs.
     */
    public static final URI WS1_SUPPORT_WELL_KNOWN_CONFIGURATION_PATH = URI.create("/acs/.well-known/openid-configuration");
            
    /**
     * Private constructor, since the class holds only static constants.
     */
    private ServiceConstants() {
    }
}
