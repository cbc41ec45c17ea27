/*
 * Checks the claims of OIDC ID tokens and CSP access tokens taken from a Vert.x OAuth2 User,
 * throwing OidcTokenValidationException at the first failed check. validateIDToken runs issuer,
 * subject, issue-time and expiry checks, then nonce and audience checks unless the call is a VCS
 * token exchange. validateVcsAccessTokenJwt checks the access token's issuer and expiry and then
 * maps its perms claim to rule-set UUIDs through determineVcsAdminRoles. That method first tries
 * the org and admin-role perm patterns, and on failure falls back to the access-role patterns
 * matched against cluster and tenant. All time checks share idpDriftTimeSeconds as a tolerance and
 * read the clock through now().
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.utils.oidc.ProvisionedOidcIdentityProviderHelper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring creates this as a bean and fills both constructor arguments from properties; both fields
 * are final and set only in the constructor, so calls keep no state between them.
 */
@Component
class OidcAuthenticationValidator {
    private static final Logger log = LoggerFactory.getLogger(OidcAuthenticationValidator.class);
    private static final String SERVICE_ID = "serviceId";
    private static final String RESOURCE_ID = "resourceId";
    private static final String ORG_ID = "orgId";
    private static final String ROLE = "role";
    private static final String CSP_ACCESS_ROLE = "cspAccessRole";
    private static final String CSP_TENANT_NAME = "cspTenantName";
    private static final String CSP_SOURCE_SYSTEM_ID = "cspSourceSystemId";
    /**
     * Matches perms of the form external/<service>/<resource>/<org>:<role>; e.g.
     * external/svc/res/org1:member gives serviceId svc, resourceId res, orgId org1, role member.
     * Because \S+ also matches slashes, extra slashes are absorbed by the greedy groups rather
     * than rejecting the perm.
     */
    private static final Pattern CSP_PERMS_REGEX_FOR_ORG_ID = Pattern.compile(String.format("^external\\/(?<%s>\\S+)\\/(?<%s>\\S+)\\/(?<%s>\\S+):(?<%s>\\S+)$", SERVICE_ID, RESOURCE_ID, ORG_ID, ROLE));
    /**
     * Same form with one segment fewer; e.g. external/svc/res:basic gives serviceId svc,
     * resourceId res, role basic.
     */
    private static final Pattern CSP_PERMS_REGEX_FOR_ADMIN_ROLE = Pattern.compile(String.format("^external\\/(?<%s>\\S+)\\/(?<%s>\\S+):(?<%s>\\S+)$", SERVICE_ID, RESOURCE_ID, ROLE));
    /**
     * Matches access-role perms naming a rule-set id plus a tenant and cluster pair; e.g.
     * external/svc/access/role/<uuid>:access/tenant/t1_c9/ws1c:access_admin gives cspAccessRole
     * <uuid>, cspTenantName t1, cspSourceSystemId c9. The tenant group is greedy, so t_1_c9 splits
     * into tenant t_1 and source system c9.
     */
    private static final Pattern CSP_PERMS_REGEX_FOR_ACCESS_ROLE = Pattern.compile(
            String.format("^external\\/(?<%s>\\S+)\\/access\\/role\\/(?<%s>\\S+):access\\/tenant\\/(?<%s>\\S+)_(?<%s>\\S+)\\/ws1c:access_admin",
                    SERVICE_ID, CSP_ACCESS_ROLE, CSP_TENANT_NAME, CSP_SOURCE_SYSTEM_ID));
    /**
     * Roles the admin pattern accepts; a service holding admin yields the super admin rule set,
     * and one holding only basic yields read-only.
     */
    private static final String CSP_ADMIN_ROLE = "admin";
    private static final String CSP_BASIC_ROLE = "basic";

    /**
     * Passed as isVcsAuth when checking access tokens, so their issuer may also match the trusted
     * issuer list.
     */
    private static final boolean IS_VCS_AUTH = true;

    // OIDC ID token constants
    static final String OIDC_ID_TOKEN_CLAIM_ISSUER = "iss";
    static final String OIDC_ID_TOKEN_CLAIM_ISSUE_TIME = "iat";
    static final String OIDC_ID_TOKEN_CLAIM_AUDIENCE = "aud";
    static final String OIDC_ID_TOKEN_CLAIM_EXPIRY = "exp";
    static final String OIDC_ID_TOKEN_CLAIM_NONCE = "nonce";
    static final String OIDC_ID_TOKEN_CLAIM_AUTH_TIME = "auth_time";

    // Access token constants
    static final String ACCESS_TOKEN_ATTR = "accessToken";
    static final int ZERO_NANOS = 0;
    static final String OIDC_ID_TOKEN_CLAIM_SUBJECT = "sub";
    static final String ACCESS_TOKEN_CLAIM_ISSUER = "iss";
    static final String ACCESS_TOKEN_CLAIM_EXPIRY = "exp";
    static final String ACCESS_TOKEN_CLAIM_PERMS = "perms";
    static final String ACCESS_TOKEN_CLAIM_JTI = "jti";

    /**
     * Tolerance in seconds that is added to expiry, subtracted from issue time and used as leeway
     * for User.expired; it defaults to 60.
     */
    private final int idpDriftTimeSeconds;
    private final List<String> vcsAuthTrustedIssuerUrls;

    OidcAuthenticationValidator(@Value("${federation.idp.drift.time.seconds:60}") int idpDriftTimeSeconds,
                                @Value("${federation.vcsauth.issuers:}") String vcsAuthIssuerHostNames) {
        vcsAuthTrustedIssuerUrls = Arrays.stream(StringUtils.split(vcsAuthIssuerHostNames, ','))
                                    .map(trustedHost -> "https://" + trustedHost.trim())
                                    .collect(Collectors.toList());
        this.idpDriftTimeSeconds = idpDriftTimeSeconds;
        log.info("Configured vcsAuthTrustedIssuerUrls: {}, idpDriftTimeSeconds: {}",
                 vcsAuthIssuerHostNames, idpDriftTimeSeconds);
    }

    // Checks that the OAuth2 user is present and not expired
    CompletableFuture<User> validateOAuth2Result(final User oauth2User) {
        // Failures are thrown directly rather than returned as a failed future. expired() gets the
        // drift as leeway, so a token up to idpDriftTimeSeconds past its expiry still passes.
        if (oauth2User == null) {
            throw new OidcTokenValidationException("Access token not found");
        }
        if (oauth2User.expired(idpDriftTimeSeconds)) {
            throw new OidcTokenValidationException("Access token is already expired");
        }
        return CompletableFuture.completedFuture(oauth2User);
    }

    /**
     * Returns an empty Optional without reading the token when the profile does not restrict login
     * to admins. Otherwise it returns the rule-set ids granted by the perms claim or throws. The
     * token is read from the User's accessToken attribute.
     */
    Optional<Set<UUID>> validateVcsAccessTokenJwt(final User oauth2User, @Nonnull final IdpOidcProfile idpOidcProfile, String clusterId, String tenantId) {

        log.debug("Validate CSP access token for admins? {}", idpOidcProfile.isAllowAdminsOnly());
        if (!idpOidcProfile.isAllowAdminsOnly()) {
            return Optional.empty();
        }

        final JsonObject accessTokenJwt = oauth2User.attributes().getJsonObject(ACCESS_TOKEN_ATTR);

        if (accessTokenJwt == null) {
            throw new OidcTokenValidationException("Access token JWT is missing or invalid");
        }
        log.debug("Validating CSP access token id {}", accessTokenJwt.getString(ACCESS_TOKEN_CLAIM_JTI));

        // Both validations throw an exception if the token is invalid or expired.
        validateIssuer(accessTokenJwt.getString(ACCESS_TOKEN_CLAIM_ISSUER), idpOidcProfile.getIssuerUrl(), IS_VCS_AUTH);
        validateExpiry(accessTokenJwt.getLong(ACCESS_TOKEN_CLAIM_EXPIRY));

        // The external org identifier is the org the perms must name; clusterId and tenantId are
        // used only if the admin-role check fails.
        return Optional.of(determineVcsAdminRoles(accessTokenJwt.getJsonArray(ACCESS_TOKEN_CLAIM_PERMS), idpOidcProfile.getExternalOrgIdentifier(),
                clusterId, tenantId));
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so a token with several defects
     * reports only the first. contextUuid doubles as the expected nonce.
     */
    void validateIDToken(@Nullable JsonObject idToken, @Nonnull IdpOidcProfile idpOidcProfile, @Nonnull String contextUuid, boolean tokenExchange, boolean vcsAuth) {
        log.debug("Validating ID token for login context Id: {}", contextUuid);

        if (idToken == null) {
            throw new OidcTokenValidationException("ID token not found");
        }

        validateIssuer(idToken.getString(OIDC_ID_TOKEN_CLAIM_ISSUER), idpOidcProfile.getIssuerUrl(), vcsAuth);
        validateSubject(idToken.getString(OIDC_ID_TOKEN_CLAIM_SUBJECT));
        validateIssueTime(idToken.getLong(OIDC_ID_TOKEN_CLAIM_ISSUE_TIME));
        validateExpiry(idToken.getLong(OIDC_ID_TOKEN_CLAIM_EXPIRY));

        // Nonce and audience are not checked for a VCS token exchange
        if (!tokenExchange || !vcsAuth) {
            validateNonce(idToken.getString(OIDC_ID_TOKEN_CLAIM_NONCE), contextUuid);
            // getValue is used because aud may be a single string or an array.
            validateAudience(idToken.getValue(OIDC_ID_TOKEN_CLAIM_AUDIENCE), idpOidcProfile.getClientId());
        }
    }

    /**
     * Accepts the issuer if it exactly equals the profile's issuer URL or, when isVcsAuth is true,
     * any trusted issuer URL. Blank issuers are rejected first, so the equality checks never see
     * null.
     */
    @VisibleForTesting
    void validateIssuer(String issuer, String issuerUrlInIdpConfig, boolean isVcsAuth) {
        if (StringUtils.isBlank(issuer)) {
            throw new OidcTokenValidationException("Missing issuer claim in token");
        }

        if (issuer.equals(issuerUrlInIdpConfig)) {
            return;
        }

        if (isVcsAuth && vcsAuthTrustedIssuerUrls.stream().anyMatch(issuer::equals)) {
            log.debug("Using VCS trusted issuer URLs to match issuer: {} in token", issuer);
            return;
        }
        throw new OidcTokenValidationException("Invalid issuer claim in token: " + issuer);
    }

    @VisibleForTesting
    void validateSubject(String sub) {
        if (StringUtils.isBlank(sub)) {
            throw new OidcTokenValidationException("Missing sub claim in ID token");
        }
    }

    /**
     * Requires a positive iat no further ahead than the drift. With drift 60 and now at exactly
     * epoch 1000, iat 1060 passes and iat 1061 fails; iat 0 or below always fails.
     */
    @VisibleForTesting
    void validateIssueTime(Long issueTime) {
        if (issueTime == null) {
            throw new OidcTokenValidationException("Missing iat claim in ID token");
        }
        if (issueTime > 0 && !isTimeIssuedInFuture(issueTime)) {
            return;
        }
        throw new OidcTokenValidationException("Issue time in ID token is invalid");
    }

    /**
     * An array passes if any element equals the client id, a string must equal it exactly, and any
     * other type fails the equals check.
     */
    @VisibleForTesting
    void validateAudience(Object audience, String clientId) {
        if (audience == null) {
            throw new OidcTokenValidationException("Missing or invalid aud claim in ID token");
        }
        if (audience instanceof JsonArray) {
            if (!((JsonArray)audience).contains(clientId)) {
                throw new OidcTokenValidationException("Missing or invalid aud claim in ID token " + audience);
            }
        } else if (!(audience.equals(clientId))) {
            throw new OidcTokenValidationException("Missing or invalid aud claim in ID token " + audience);
        }
    }

    /**
     * A missing exp counts as expired. With drift 60, exp 1000 is accepted until the clock passes
     * epoch 1060. The access token's exp goes through this check as well.
     */
    @VisibleForTesting
    void validateExpiry(Long expiry) {
        if (expiry != null && !isTokenExpired(expiry)) {
            return;
        }
        throw new OidcTokenValidationException("ID token is already expired " + expiry);
    }

    /**
     * The nonce must equal the login context id exactly, and blank nonces are rejected before the
     * comparison.
     */
    @VisibleForTesting
    void validateNonce(String nonce, String contextUuid) {
        if (StringUtils.isBlank(nonce) || !nonce.equals(contextUuid)) {
            throw new OidcTokenValidationException("Missing or invalid nonce claim in ID token " + nonce);
        }
    }
 
    /**
     * Empty or missing perms fail before either check. A successful admin-role check yields
     * exactly one id. Any OidcTokenValidationException from it, including a missing org, falls
     * through to the access-role path, whose own exception reaches the caller.
     */
    @VisibleForTesting
    Set<UUID> determineVcsAdminRoles(JsonArray perms, String externalOrgId, String clusterId, String tenantId) {
        if (perms == null || perms.isEmpty()) {
            log.debug("Missing or empty perm claim in CSP Access token for tenant: {}", tenantId);
            throw new OidcTokenValidationException("Missing perm structure in CSP Access token");
        }

        Set<UUID> ruleSetIds = new HashSet<>();
        try {
            boolean isReadOnlyAdmin = validateOrgIdAndAdminRole(perms, externalOrgId);
            if (isReadOnlyAdmin) {
                    ruleSetIds.add(ProvisionedOidcIdentityProviderHelper.READONLY_ADMIN_RULESET_ID);
            } else {
                    ruleSetIds.add(ProvisionedOidcIdentityProviderHelper.SUPER_ADMIN_RULESET_ID);
            }
        } catch (OidcTokenValidationException e) {
            ruleSetIds.addAll(extractRolesFromCspAccessToken(perms, externalOrgId, clusterId, tenantId));
        }
        return ruleSetIds;
    }

    /**
     * Returns true when the service that names the configured org holds basic but not admin, and
     * false when it holds admin. Example: perms external/svc/res/org1:member and
     * external/svc/res:basic with org org1 give serviceId svc and roles {basic}, so it returns
     * true.
     */
    @VisibleForTesting
    boolean validateOrgIdAndAdminRole(JsonArray perms, String externalOrgIdConfigured) {
        Map<String, Set<String>> serviceIdsAndAdminRoles = new HashMap<>();
        String serviceIdFromOrgIdPerm = "";

        // toString lets non-string entries be matched by their text form.
        for (Object perm : perms.getList()) {
            String inputString = perm.toString();

            Matcher matcherForOrgId = CSP_PERMS_REGEX_FOR_ORG_ID.matcher(inputString);
            if (matcherForOrgId.find() && matcherForOrgId.group(ORG_ID).equals(externalOrgIdConfigured)) {
                // If several perms name the org, the service id of the last one wins.
                serviceIdFromOrgIdPerm = matcherForOrgId.group(SERVICE_ID);
            }

            Matcher matcherForAdminRole = CSP_PERMS_REGEX_FOR_ADMIN_ROLE.matcher(inputString);
            if (matcherForAdminRole.find() && (matcherForAdminRole.group(ROLE).equals(CSP_ADMIN_ROLE)
                    || matcherForAdminRole.group(ROLE).equals(CSP_BASIC_ROLE))) {
                // Roles are collected per service across all perms, so admin and basic given on
                // separate perms combine into one set.
                Set<String> roles = serviceIdsAndAdminRoles.getOrDefault(matcherForAdminRole.group(SERVICE_ID), new HashSet<>());
                roles.add(matcherForAdminRole.group(ROLE));
                serviceIdsAndAdminRoles.put(matcherForAdminRole.group(SERVICE_ID), roles);
            }
        }

        // An empty service id means no perm named the org; determineVcsAdminRoles catches this and
        // falls back to access roles.
        if (StringUtils.isBlank(serviceIdFromOrgIdPerm)) {
            log.warn("CSP access token perms {} does not contain the externalOrgId configured {}", perms, externalOrgIdConfigured);
            throw new OidcTokenValidationException("CSP access token perms does not contain the externalOrgId configured in Identity Provider");
        }

        if (serviceIdsAndAdminRoles.containsKey(serviceIdFromOrgIdPerm)) {
            return !serviceIdsAndAdminRoles.get(serviceIdFromOrgIdPerm).contains(CSP_ADMIN_ROLE); //returns true if they only have "basic"
        } else { //New RBAC roles like this org name doesn't have a role associated with it, will continue to the next possible role check
            log.warn("User does not have expected admin role, will check new RBAC roles perms in CSP access token {}", perms);
            throw new OidcTokenValidationException("User does not have expected admin role");
        }
    }

    @VisibleForTesting
    Set<UUID> extractRolesFromCspAccessToken(JsonArray perms, String externalOrgIdConfigured, String clusterId, String tenantId) {
        // clusterId is required only on this path; the admin-role path never reads it.
        if (StringUtils.isBlank(clusterId)) {
            log.error("Missing or empty clusterId.");
            throw new OidcTokenValidationException("Missing or empty clusterId");
        }

        Map<String, Set<String>> serviceIdsAndAccessRoles = new HashMap<>();
        String serviceIdFromOrgIdPerm = "";

        for (Object perm : perms.getList()) {
            String inputString = perm.toString();

            Matcher matcherForOrgId = CSP_PERMS_REGEX_FOR_ORG_ID.matcher(inputString);
            if (matcherForOrgId.find() && matcherForOrgId.group(ORG_ID).equals(externalOrgIdConfigured)) {
                serviceIdFromOrgIdPerm = matcherForOrgId.group(SERVICE_ID);
            }

            Matcher matcherForAccessRole = CSP_PERMS_REGEX_FOR_ACCESS_ROLE.matcher(inputString);
            if (matcherForAccessRole.find()) {
                String serviceIdGroup = matcherForAccessRole.group(SERVICE_ID);
                // Only roles for the requested tenant and cluster are kept, and both must match
                // exactly and case-sensitively.
                if (matcherForAccessRole.group(CSP_SOURCE_SYSTEM_ID).equals(clusterId) &&
                        matcherForAccessRole.group(CSP_TENANT_NAME).equals(tenantId)) {
                    Set<String> accessRoles = serviceIdsAndAccessRoles.getOrDefault(serviceIdGroup, new HashSet<>());
                    accessRoles.add(matcherForAccessRole.group(CSP_ACCESS_ROLE));
                    serviceIdsAndAccessRoles.put(serviceIdGroup, accessRoles);
                }
            }
        }

        // Unlike the admin path, this failure is not caught in this class and reaches the caller.
        if (StringUtils.isBlank(serviceIdFromOrgIdPerm)) {
            log.error("CSP access token perms {} does not contain the externalOrgId configured {}", perms, externalOrgIdConfigured);
            throw new OidcTokenValidationException("CSP access token perms does not contain the externalOrgId configured in Identity Provider");
        }

        Set<UUID> rulesetIds = new HashSet<>();
        // Roles are taken only from the service that names the configured org; roles under other
        // services are ignored.
        Set<String> accessRoles = serviceIdsAndAccessRoles.get(serviceIdFromOrgIdPerm);
        if (Objects.nonNull(accessRoles)) {
            // Role values that are not UUIDs are dropped, so if every matching role is non-UUID
            // the exception below is thrown.
            accessRoles.stream()
                    .map(this ::parseUuid)
                    .filter(Objects::nonNull)
                    .forEach(rulesetIds::add);
        }
        if (rulesetIds.isEmpty()) {
            log.error("User does not have expected admin role, perms in access token {}", perms);
            throw new OidcTokenValidationException("User does not have expected admin role");
        }

        return rulesetIds;
    }

    /**
     * Both time checks read the clock here; since it is protected, a subclass can override it to
     * pin the time.
     */
    protected LocalDateTime now() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    private boolean isTokenExpired(Long expiry) {
        // Expiry is given in epoch seconds
        return LocalDateTime.ofEpochSecond(expiry + idpDriftTimeSeconds, ZERO_NANOS, ZoneOffset.UTC).isBefore(now());
    }

    /**
     * Subtracting the drift lets an iat up to idpDriftTimeSeconds ahead of this clock pass.
     */
    private boolean isTimeIssuedInFuture(Long issueTime) {
        return LocalDateTime.ofEpochSecond(issueTime - idpDriftTimeSeconds, ZERO_NANOS, ZoneOffset.UTC).isAfter(now());
    }

    /**
     * Returns null instead of throwing so the role stream can filter invalid values out.
     */
    private UUID parseUuid(String uuidString) {
        try {
            return UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
