/*
 * Builds OpenID Connect ID token claims for two callers: the token response path, which builds
 * standard, pass-through, client-configured and user claims in a fixed order and signs the result
 * with TokenSigningService, and the userinfo path, which rebuilds claims from an already issued
 * AuthToken. Each stage is a CompletableFuture step on the injected executor, and the helpers
 * mutate the single IDTokenClaims instance passed down the chain. User data comes from the token
 * context maps ptc and pec, from a SCIM user cached on the authentication context, or from a SCIM
 * lookup that is retried on communication failures. Group claims may be rewritten with domain
 * information. When the encoded token exceeds the client's overflow threshold, the group claims
 * are moved into stored expanded data and the token carries a link to that data instead.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.exceptions.ScimInvalidRequest;
import com.vmware.vidm.accesscontrol.exceptions.ScimUserNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimDestinationType;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimSourceType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.subject.MembershipType;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;
import com.vmware.vidm.accesscontrol.token.IDToken;
import com.vmware.vidm.accesscontrol.token.IDTokenClaims;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.util.ConstantBackOffStrategy;
import com.vmware.vidm.accesscontrol.util.OAuth2FlowUtil;
import com.vmware.vidm.accesscontrol.util.RoleUtil;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.accesscontrol.util.Utils;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for generating ID Tokens
 */
@Service
@Nonnull
public class IDTokenService {
    private static final Logger log = LoggerFactory.getLogger(IDTokenService.class);
    /**
     * addEmailClaims sets email_verified to this constant whenever it adds a non-blank SCIM email,
     * with no per-user check.
     */
    public static final boolean EMAIL_VERIFIED = true;
    /**
     * Zero-minute offset for plusMinutesFromUTC, so the issued-at claim is the current UTC epoch
     * second.
     */
    private static final Integer NOW = 0;
    /**
     * Every async stage of this service runs on this executor, which is injected under the
     * businessOperationsExecutor qualifier.
     */
    private final ContextPassingExecutor executor;
    private final TokenSigningService tokenSigningService;
    private final ScimOperations scimOperations;
    private final AdditionalClaimsService additionalClaimsService;
    private final ExternalTokenService externalTokenService;
    private final UserRolesService userRolesService;
    private final UrlBuilder urlBuilder;
    private final ExpandTokenDataService expandTokenDataService;
    private final RoleAssignmentsDataService roleAssignmentsDataService;
    /**
     * Shared Jackson mapper used only to serialize the full claims into the expanded-token store
     * when a token overflows. One static instance serves all calls.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Fallback ID token lifetime, used when the OAuth2 token carries no positive expiry. It is
     * injected through the constructor and defaults to 2 minutes.
     */
    private int defaultTokenTtlInMinutes;
    /**
     * Retry budget passed to RetryCompletableFuture for SCIM user lookups that fail with a
     * communication error.
     */
    @Value("${saas.call.retry.count:1}")
    private int maxRetries;
    /**
     * Only the value remote_usergroup enables the extra group lookup in
     * addDomainInformationToGroupNames. With the default remote_saas, group claims stay exactly as
     * read from the user.
     */
    @Value("${usergroup.query.source:remote_saas}")
    private String userGroupSource;
    /**
     * Passed to TokenUtil.getGroupNamesWithDomainInUpnFormat when group names are rebuilt with
     * domain information.
     */
    @Value("${accesscontrol.token.claims.remove.non.upn.groups:false}")
    private boolean removeGroupsWithNonUpnNamesFromTokenClaims;
    /**
     * Chooses where overflowed ID tokens link: the expand-id-token endpoint when true, otherwise
     * the userinfo endpoint.
     */
    @Value("${accesscontrol.use.new.id.token.api:false}")
    private boolean useNewIdTokenAPI;

    /**
     * Key in the token context map under which pass-through claims are stored.
     * addPassThroughClaims and addAdditionalClaims both read this same submap.
     */
    public static final String PASS_THROUGH_CLAIMS = "ptc";
    public static final String USER_INFO_ENDPOINT = "/acs/userinfo";
    private static final String EXPAND_ID_TOKEN_ENDPOINT = "/acs/expand-id-token";
    /**
     * Keys looked up in the pec map of the token context when profile and email claims are copied
     * from the login context instead of from SCIM.
     */
    public static final String GIVEN_NAME_CLAIM = "given_name";
    public static final String FAMILY_NAME_CLAIM = "family_name";
    public static final String NAME_CLAIM = "name";
    public static final String UPDATED_AT_CLAIM = "updated_at";
    public static final String EMAIL_CLAIM = "email";
    public static final String EMAIL_VERIFIED_CLAIM = "email_verified";
    /**
     * When this equals CLOUD_CSP, the ID token subject is the token's principal instead of its
     * subject. Any other value, including the ONPREM default, uses the subject.
     */
    @Value("${broker.executing.env:ONPREM}")
    String brokerEnv;

    @Autowired
    public IDTokenService(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                          TokenSigningService tokenSigningService,
                          ScimOperations scimOperations,
                          AdditionalClaimsService additionalClaimsService,
                          ExternalTokenService externalTokenService,
                          UserRolesService userRolesService,
                          UrlBuilder urlBuilder,
                          @Value("${acs.idToken.default.ttlMinutes:2}") int defaultTokenTtlInMinutes,
                          final ExpandTokenDataService expandTokenDataService,
                          final RoleAssignmentsDataService roleAssignmentsDataService) {
        this.executor = executor;
        this.tokenSigningService = tokenSigningService;
        this.scimOperations = scimOperations;
        this.additionalClaimsService = additionalClaimsService;
        this.externalTokenService = externalTokenService;
        this.userRolesService = userRolesService;
        this.urlBuilder = urlBuilder;
        this.defaultTokenTtlInMinutes = defaultTokenTtlInMinutes;
        this.expandTokenDataService = expandTokenDataService;
        this.roleAssignmentsDataService = roleAssignmentsDataService;
    }

    /**
     * Builds the ID token for a token response and hands the signed value to
     * oAuth2Token.withIdToken as the future's result. The stages must run in this order because
     * each one mutates the same claims. Standard claims come first, then pass-through claims
     * (which may replace the generated jti), then client-configured additional claims, then user
     * and group claims with overflow handling, and finally signing under the client id. A failure
     * in any stage completes the returned future exceptionally and skips the remaining stages.
     */
    public CompletableFuture<OAuth2Token> generateIDToken(
            String tenantId,
            OAuth2Client oAuth2Client,
            OAuth2AuthenticationContext oAuth2AuthenticationContext,
            OAuth2Token oAuth2Token, TenantUriNormalizer tenantUriNormalizer
    ) {
        return createIDTokenStandardClaims(oAuth2Client, new IDTokenClaims(),
                tenantUriNormalizer, oAuth2AuthenticationContext, oAuth2Token)
                .thenComposeAsync(idTokenClaims -> {
                    final OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext =
                            oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext();
                    // Pass-through claims apply only to user logins whose token context is
                    // non-empty. Client-only flows go straight to the additional-claims stage,
                    // which applies the same guard.
                    if (oAuth2UserAuthenticationContext != null &&
                            MapUtils.isNotEmpty(oAuth2UserAuthenticationContext.getTokenContext())) {
                        log.debug("[generateIDToken] Added pass through claims");
                        return addPassThroughClaims(idTokenClaims,
                                oAuth2UserAuthenticationContext.getTokenContext());
                    }
                    return CompletableFuture.completedFuture(idTokenClaims);
                }, executor)
                .thenApplyAsync(idTokenClaims -> addAdditionalClaims(oAuth2Client,
                        oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext(),
                        idTokenClaims), executor)
                .thenComposeAsync(idTokenClaims -> addIDTokenUserClaims(tenantId,
                        oAuth2AuthenticationContext,
                        idTokenClaims, tenantUriNormalizer), executor)
                .thenComposeAsync(idToken -> tokenSigningService.signJwtWithKid(tenantId,
                        oAuth2Client.getClientId(), idToken), executor)
                .thenApply(oAuth2Token::withIdToken);
    }

    /**
     * Rebuilds ID token claims for a userinfo request from an already issued access token. The prn
     * check runs before any future is created, so a blank principal surfaces as an
     * InvalidTokenException thrown straight to the caller, not as a failed future. After the
     * pass-through stage, the claims get service-client roles, or scope-driven SCIM data and
     * roles, or nothing more when none of the profile, email or group scopes is held.
     */
    public CompletableFuture<IDTokenClaims> generateIdTokenClaimsForUserInfoCall(String tenantId,
                                                                                 AuthToken authToken,
                                                                                 TenantUriNormalizer tenantUriNormalizer) {
        if (StringUtils.isBlank(authToken.getPrincipal())) {
            log.error("Missing required prn claim for token id {}", authToken.getTokenId());
            throw InvalidTokenException.tokenInValid();
        }

        // Starts from empty claims. The token service returns the stored login context, keyed by
        // the ptcf claim, token id and auth time, and its ptc entries become claims before the
        // subject is set.
        return CompletableFuture.supplyAsync(IDTokenClaims::new, executor)
                .thenComposeAsync(idTokenClaims ->
                        externalTokenService.getTokenContextFromTokenService(
                                Optional.ofNullable(authToken.getClaim("ptcf")),
                                tenantId,
                                authToken.getTokenId().toString(),
                                authToken.getAuthTime())
                                .thenComposeAsync(tokenContext -> addPassThroughClaims(
                                                idTokenClaims, tokenContext),
                                        executor),
                        executor)
                .thenComposeAsync(idTokenClaims -> {
                    if ("CLOUD_CSP".equals(brokerEnv)) {
                        idTokenClaims.setSubject(authToken.getPrincipal());
                    } else {
                        idTokenClaims.setSubject(authToken.getSubject());
                    }

                    // prn_type is checked before any scope, so a SERVICE token never reaches the
                    // SCIM lookup, even if it holds the profile, email or group scope.
                    String principalType = (String) authToken.getClaim("prn_type");

                    boolean isServiceToken = "SERVICE".equals(principalType);
                    if (isServiceToken) {
                        return generateServiceTokenClaims(idTokenClaims, authToken, tenantId);
                    } else if (authToken.hasScope(Scope.PROFILE.toString()) ||
                            authToken.hasScope(Scope.EMAIL.toString()) ||
                            authToken.hasScope(Scope.GROUP.toString())) {
                        // The account is set only in this scope branch. The subject must parse as
                        // a UUID on the next line, or UUID.fromString throws inside this stage and
                        // fails the future.
                        idTokenClaims.setAccount(Utils
                                .buildAccountIdentifier(authToken.getUserName(), authToken.getDomain()));
                        // The attributes to fetch are derived from the granted scopes. Fetch
                        // failures go through handleUserFetchExceptions, which always throws, so
                        // the next stage runs only when a user was actually read.
                        return fetchScimUserWithRetry(tenantId, UUID.fromString(authToken.getSubject()),
                                TokenUtil.getAttributesToFetch(authToken.getScope()))
                                .exceptionally(ex -> handleUserFetchExceptions(authToken.getSubject(), ex))
                                .thenApplyAsync(scimUser -> {
                                    // Each scope adds its claims independently. For example, a
                                    // token holding only the email and group scopes gets email,
                                    // email_verified and both group lists, but no name parts,
                                    // object id or user name.
                                    if (authToken.hasScope(Scope.PROFILE.toString())) {
                                        addProfileClaims(idTokenClaims, scimUser);
                                        idTokenClaims.withObjectId(scimUser.getId().toString());
                                        idTokenClaims.withUserName(authToken.getUserName());
                                    }
                                    if (authToken.hasScope(Scope.EMAIL.toString())) {
                                        addEmailClaims(idTokenClaims, scimUser);
                                    }
                                    if (authToken.hasScope(Scope.GROUP.toString())) {
                                        addGroupClaims(idTokenClaims, scimUser);
                                    }

                                    // The SCIM id, not the token subject, is passed on to the role
                                    // lookup.
                                    return scimUser.getId();
                                }, executor)
                                .thenComposeAsync(userId -> userRolesService.getUserByIdWithRoles(tenantId, userId)
                                        .thenAccept(userRoleDetailsMedia ->
                                                idTokenClaims.setRoles(userRoleDetailsMedia.getRoles())), executor)
                                .thenComposeAsync(ignored -> addDomainInformationToGroupNames(tenantId, idTokenClaims), executor);
                    } else {
                        return CompletableFuture.completedFuture(idTokenClaims);
                    }
                }, executor);
    }

    /**
     * Wraps the SCIM user read in RetryCompletableFuture with a constant back-off. The predicate
     * checks the throwable after ExceptionUtils.cleanse. Only a ServiceCommunicationException
     * triggers another attempt; not-found or invalid-request errors fail at once.
     */
    private CompletableFuture<ScimUser> fetchScimUserWithRetry(final String tenantId, UUID userId, List<String> attribute) {
        return RetryCompletableFuture.retryFuture(() ->
                scimOperations.getScimUserInfo(tenantId, userId, attribute),
                maxRetries,
                new ConstantBackOffStrategy(),
                (response, throwable) -> {
                    // Retry when SAAS is unreachable
                    final Throwable ex = ExceptionUtils.cleanse(throwable);
                    if (ex instanceof ServiceCommunicationException) {
                        log.debug("SAAS SCIM Endpoint Not reachable for id token user claims. Retrying the request ");
                        return true;
                    }
                    return false;
                },
                executor);
    }

    /**
     * Returns the current UTC epoch seconds plus the given minutes; with a TTL of 2, the result is
     * now plus 120 seconds. The UTC LocalDateTime is converted back with ZoneOffset.UTC, so the
     * offset adds nothing to the value.
     */
    private long plusMinutesFromUTC(Integer minutes) {
        return LocalDateTime.now(Clock.systemUTC()).plusMinutes(minutes).toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Hashes a token for the at_hash and c_hash claims. It takes SHA-256 over the UTF-8 bytes,
     * keeps the first 16 of the 32 digest bytes and encodes them as unpadded base64url, which
     * gives a 22-character string. Callers invoke this inside a supplyAsync lambda, so
     * TokenGenerationException must be unchecked and surfaces there as a failed future.
     */
    private static String hashToken(@Nonnull final String token) throws TokenGenerationException {
        byte[] hashBytes;
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            hashBytes = md.digest(token.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            log.error("Failed to generate token hash for id_token claim.", e);
            throw TokenGenerationException.failedToGenerateHashedValue(e);
        }
        // Base64url encoding of the left-most half of the SHA-256 digest.
        return Base64.encodeBase64URLSafeString(Arrays.copyOf(hashBytes, hashBytes.length / 2));
    }

    /**
     * Only the first listed email is used. A null or empty list, or a blank first entry, leaves
     * both email claims unset; later entries are not tried.
     */
    private void addEmailClaims(IDTokenClaims idTokenClaims, ScimUser scimUser) {
        if (scimUser.getEmails() == null || scimUser.getEmails().isEmpty()) {
            return;
        }

        final String email = scimUser.getEmails().get(0).getEmail();
        if (StringUtils.isNotBlank(email)) {
            idTokenClaims.withEmail(TokenUtil.getValidatedEmailValue(email));
            idTokenClaims.withEmailVerified(EMAIL_VERIFIED);
        }
    }

    /**
     * Builds two parallel lists in which the name and id at the same index describe the same
     * group. A user with null groups still gets both lists set to empty, which replaces any
     * earlier values.
     */
    private void addGroupClaims(IDTokenClaims idTokenClaims, ScimUser scimUser) {
        final List<ScimUser.ScimUserGroup> groups = Optional.ofNullable(scimUser.getGroups()).orElse(Collections.emptyList());
        final List<String> groupNames = new ArrayList<>();
        final List<String> groupIds = new ArrayList<>();

        groups.forEach(group -> {
            groupNames.add(group.getGroupName());
            groupIds.add(group.getGroupId());
        });
        idTokenClaims.setGroupNames(groupNames);
        idTokenClaims.setGroupIds(groupIds);
    }

    /**
     * Replaces group ids and names with domain-qualified names looked up by id. This happens only
     * when groups are served by remote_usergroup and both lists are non-empty; otherwise the same
     * claims object comes back in a completed future.
     */
    @VisibleForTesting
    protected CompletableFuture<IDTokenClaims> addDomainInformationToGroupNames(String tenantId, IDTokenClaims idTokenClaims) {
        if (!"remote_usergroup".equals(userGroupSource)) {
            return CompletableFuture.completedFuture(idTokenClaims);
        }

        List<String> groupIds = idTokenClaims.getGroupIds();
        List<String> groupNames = idTokenClaims.getGroupNames();
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(groupNames)) {
            return CompletableFuture.completedFuture(idTokenClaims);
        }

        return scimOperations.getGroupsByIds(tenantId, groupIds).thenAccept(groupResources -> {
            // A count mismatch is only logged, and the token is still built from whatever groups
            // came back.
            if (groupResources.getTotalResults() != groupIds.size()) {
                log.warn("Number of groups fetched does not match desired number of groups when constructing id token..");
            }

            // With zero results, the user's original lists are kept rather than cleared. Otherwise
            // both lists are replaced together from the returned pair, with ids on the left and
            // names on the right.
            if (groupResources.getTotalResults() != 0) {
                Pair<List<String>, List<String>> groupIdsToGroupNames = TokenUtil
                        .getGroupNamesWithDomainInUpnFormat(groupResources, removeGroupsWithNonUpnNamesFromTokenClaims);

                idTokenClaims.setGroupIds(groupIdsToGroupNames.getLeft());
                idTokenClaims.setGroupNames(groupIdsToGroupNames.getRight());
            }
        }).thenApply(ignored -> idTokenClaims);
    }

    /**
     * Copies the name parts from the SCIM display name. The full name is the given and family
     * names joined by one space and trimmed. Given Ana with no family name yields Ana; with both
     * missing the result is empty, so no name claim is added.
     */
    private void addProfileClaims(IDTokenClaims idTokenClaims, ScimUser scimUser) {
        if (scimUser.getDisplayName() != null) {
            final String familyName = scimUser.getDisplayName().getFamilyName();
            final String givenName = scimUser.getDisplayName().getGivenName();
            String displayName = StringUtils.trim(StringUtils.defaultString(givenName) + " "
                    + StringUtils.defaultString(familyName));
            if (StringUtils.isNotBlank(familyName)) {
                idTokenClaims.withFamilyName(familyName);
            }
            if (StringUtils.isNotBlank(givenName)) {
                idTokenClaims.withGivenName(givenName);
            }
            if (StringUtils.isNotBlank(displayName)) {
                idTokenClaims.withName(displayName);
            }
        }

        if (scimUser.getScimMetadata() != null &&
                scimUser.getScimMetadata().getLastModified() != null) {
            // updated_at is set here in epoch seconds, the unit of iat and exp.
            final long lastUpdated = scimUser.getScimMetadata().getLastModified().toInstant().getEpochSecond();
            idTokenClaims.withUpdateAt(lastUpdated);
        }
    }

    // Set all standard claims of the idToken based on the client that is requesting this token.
    private CompletableFuture<IDTokenClaims> createIDTokenStandardClaims(
            OAuth2Client client,
            IDTokenClaims tokenClaims,
            TenantUriNormalizer tenantUriNormalizer,
            OAuth2AuthenticationContext oAuth2AuthenticationContext,
            OAuth2Token oAuth2Token) {
        // Runs on the executor. A positive getExpiresIn is used unchanged as the expiry, while
        // zero or less falls back to now plus defaultTokenTtlInMinutes. Audience and authorized
        // party are both the client id. The jti is a fresh random UUID that pass-through claims
        // may later replace. The nonce is decoded from the client authentication context, which
        // must be present.
        return CompletableFuture.supplyAsync(() -> {
            final long expiry = oAuth2Token.getExpiresIn() > 0
                    ? oAuth2Token.getExpiresIn() : plusMinutesFromUTC(defaultTokenTtlInMinutes);
            final long issued = plusMinutesFromUTC(NOW);
            final String jti = UUID.randomUUID().toString();
            tokenClaims
                    .withAudience(client.getClientId())
                    .withJti(jti)
                    .withIssuer(urlBuilder.getTokenIssuer(tenantUriNormalizer))
                    .withIssued(issued)
                    .withExpires(expiry)
                    .withNonce(OAuth2FlowUtil.getDecodedString(oAuth2AuthenticationContext.
                            getoAuth2ClientAuthenticationContext().getEncodedNonce()))
                    .withAuthorizedParty(client.getClientId());

            // at_hash is added only when the response carries a non-blank access token.
            if (StringUtils.isNotBlank(oAuth2Token.getAccessToken())) {
                tokenClaims.withAccessTokenHash(hashToken(oAuth2Token.getAccessToken()));
            }

            final OAuth2UserAuthenticationContext userAuthenticationContext =
                    oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext();
            // Each user-context check tests for null on its own, so client-only flows get none of
            // c_hash, acr or auth_time.
            if (userAuthenticationContext != null &&
                    StringUtils.isNotBlank(userAuthenticationContext.getAuthorizationCode())) {
                tokenClaims.withCodeHash(hashToken(userAuthenticationContext.getAuthorizationCode()));
            }
            if (userAuthenticationContext != null &&
                    StringUtils.isNotBlank(userAuthenticationContext.getAcrValues())) {
                tokenClaims.withAuthenticationContextClassReference(userAuthenticationContext.getAcrValues());
            }
            if (userAuthenticationContext != null &&
                    userAuthenticationContext.getUserTokenClaims() != null) {
                tokenClaims.setAuthTime(userAuthenticationContext.getUserTokenClaims().getAuthTime());
            }
            // at_jti ties the ID token to its access token and is written only for clients with a
            // post-logout redirect URI. It reads getAccessTokenInfoMedia, so that info must be
            // present in that case.
            if (StringUtils.isNotBlank(client.getPostLogoutRedirectUri())) {
                log.debug("Adding access token JTI:[{}] to idToken", oAuth2Token.getAccessTokenInfoMedia().getTokenId());
                tokenClaims.withClaim("at_jti", oAuth2Token.getAccessTokenInfoMedia().getTokenId());
            }
            return tokenClaims;
        }, executor);
    }

    // Add any claims that we had stored as 'pass through' during a login flow.
    private CompletableFuture<IDTokenClaims> addPassThroughClaims(IDTokenClaims idTokenClaims, Map<String,
            Object> tokenContext) {
        // A missing ptc entry yields a fresh empty map, so the removals below do nothing. When ptc
        // exists, MapUtils.getMap returns the stored map itself, so removing entries changes the
        // token context. As a result, addAdditionalClaims, which later reads the same ptc map in
        // generateIDToken, no longer sees jti, isEmbeddedIdp or isSuccessful.
        Map<String, Object> passThroughClaimsMap = MapUtils.getMap(tokenContext, PASS_THROUGH_CLAIMS,
                new HashMap<String, Object>());

        // A stored jti overrides the random one from the standard claims. It is cast to String, so
        // a non-string value fails the stage with ClassCastException.
        if (passThroughClaimsMap.containsKey("jti")) {
            idTokenClaims.setJti((String) passThroughClaimsMap.get("jti"));
            passThroughClaimsMap.remove("jti");
        }

        // The login flags are dropped so they never become token claims. Every remaining entry is
        // copied as a claim under its own key.
        passThroughClaimsMap.remove("isEmbeddedIdp");
        passThroughClaimsMap.remove("isSuccessful");
        for (Map.Entry<String, Object> entry: passThroughClaimsMap.entrySet()) {
            idTokenClaims = idTokenClaims.withClaim(entry.getKey(), entry.getValue());
        }
        return CompletableFuture.completedFuture(idTokenClaims);
    }

    // Add any additional claims that are configured in the client which are specific to
    // that configured application or client. These are not part of the pass through claims
    // as they are additional to the openID spec.
    private IDTokenClaims addAdditionalClaims(OAuth2Client oAuth2Client,
                                              OAuth2UserAuthenticationContext userAuthenticationContext,
                                              IDTokenClaims idTokenClaims) {
        // Same guard as the pass-through stage: no user context, or an empty token context, leaves
        // the claims untouched.
        if (userAuthenticationContext == null || MapUtils.isEmpty(userAuthenticationContext.getTokenContext())) {
            return idTokenClaims;
        }

        Map<String, Object> tokenContext = userAuthenticationContext.getTokenContext();
        final Map<String, Object> idTokenClaimsMap = MapUtils.getMap(tokenContext, PASS_THROUGH_CLAIMS,
                new HashMap<String, Object>());
        final List<AdditionalClaim> additionalClaimsConfiguration = oAuth2Client.getAdditionalClaims();
        // The service picks from the ptc map the claims the client configures for the ID token.
        // putAll writes them into the custom claims, so a key already present is overwritten.
        final Map<String, Object> additionalClaims = additionalClaimsService
                .extractAdditionalClaimsFromTokenClaims(additionalClaimsConfiguration,
                        AdditionalClaimDestinationType.ID_TOKEN,
                        AdditionalClaimSourceType.ID_TOKEN,
                        idTokenClaimsMap);
        idTokenClaims.getCustomClaims().putAll(additionalClaims);
        return idTokenClaims;
    }

    // Lastly add the designated Id Token claims to this token. These claim=values are based on the scopes that
    // are requested by the client and the delegation scopes the user agreed to.
    private CompletableFuture<IDToken> addIDTokenUserClaims(
            String tenantId,
            OAuth2AuthenticationContext oAuth2AuthenticationContext,
            IDTokenClaims idTokenClaims, TenantUriNormalizer tenantUriNormalizer) {

        OAuth2UserAuthenticationContext userAuthContext =
                oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext();

        // Client-only authentication ends here with the claims built so far. No subject, account,
        // group or overflow handling is applied.
        if (userAuthContext == null) {
            return getIdTokenWithClaims(idTokenClaims);
        }

        final TokenClaims tokenClaims = userAuthContext.getUserTokenClaims();
        final List<String> attributesToFetch = TokenUtil.getAttributesToFetch(tokenClaims.getScope());
        if ("CLOUD_CSP".equals(brokerEnv)) {
            // For csp id_token subject is same as principal.
            idTokenClaims.setSubject(tokenClaims.getPrinciple());
        } else {
            idTokenClaims.setSubject(tokenClaims.getSubject());
        }
        idTokenClaims.withUserName(tokenClaims.getUserName());

        // SERVICE principals get no account claim, but they still get the subject and user name.
        if (!"SERVICE".equals(tokenClaims.getPrincipleType())) {
            idTokenClaims.withAccount(
                    Utils.buildAccountIdentifier(tokenClaims.getUserName(), tokenClaims.getDomain()));
        }
        // No scope maps to a SCIM attribute, so nothing is fetched and the token is finished
        // without group or overflow handling.
        if (attributesToFetch.isEmpty()) {
            return getIdTokenWithClaims(idTokenClaims);
        }

        // The subject must be a UUID. A malformed value throws here, which fails the enclosing
        // compose stage in generateIDToken.
        UUID userId = UUID.fromString(tokenClaims.getSubject());
        final List<String> evaluatedScopeList = oAuth2AuthenticationContext.getOAuth2ScopeContext().getEvaluatedScope();
        // The evaluated scopes can grant groups even when the attributes derived from the token's
        // scope list lack them, so groups is added. The list returned by TokenUtil is mutated in
        // place.
        if (evaluatedScopeList.contains(Scope.GROUP.toString())
                && !attributesToFetch.contains("groups")) {
            attributesToFetch.add("groups");
        }

        // The object id is taken from the token subject, not from SCIM, when profile is among the
        // evaluated scopes.
        if (evaluatedScopeList.contains(Scope.PROFILE.toString())) {
            idTokenClaims.withObjectId(tokenClaims.getSubject());
        }

        // When profile or email values were already captured in the token context, they are copied
        // from the pec map, and SCIM is needed only for groups. Without the group scope, the
        // claims return immediately, skipping both the domain lookup and the overflow rules.
        // Otherwise the profile and email attributes are removed, so the lookup asks for groups
        // alone.
        return TokenUtil.profileOrEmailClaimsExistInUserContext(oAuth2AuthenticationContext)
                .thenCompose(profileOrEmailClaimsExist -> {

                    if (Boolean.TRUE.equals(profileOrEmailClaimsExist)) {
                        addProfileAndEmailClaimsFromUserAuthContext(idTokenClaims, oAuth2AuthenticationContext);
                        if (!evaluatedScopeList.contains(Scope.GROUP.toString())) {
                            return CompletableFuture.completedFuture(idTokenClaims);
                        }
                        // Only fetch groups
                        attributesToFetch.removeAll(TokenUtil.SCIM_PROFILE_ATTRIBUTES);
                        attributesToFetch.removeAll(TokenUtil.SCIM_EMAIL_ATTRIBUTES);
                    }

                    // A SCIM user already held on the user context is reused with no remote call.
                    // Only when none is held is the user fetched with retry and its errors
                    // translated.
                    return (oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext().getScimUser() != null ?
                            CompletableFuture.completedFuture(
                                    oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext().getScimUser()) :
                            fetchScimUserWithRetry(tenantId, userId, attributesToFetch)
                                    .exceptionally(ex -> handleUserFetchExceptions(userId.toString(), ex))
                    ).thenApplyAsync(scimUser -> {
                        // SCIM profile and email claims apply only when the context did not supply
                        // them, and they are gated by the token's own scopes. Groups are gated by
                        // the evaluated scopes instead.
                        if (!profileOrEmailClaimsExist && tokenClaims.hasScope(Scope.PROFILE.toString())) {
                            addProfileClaims(idTokenClaims, scimUser);
                        }
                        if (!profileOrEmailClaimsExist && tokenClaims.hasScope(Scope.EMAIL.toString())) {
                            addEmailClaims(idTokenClaims, scimUser);
                        }
                        if (evaluatedScopeList.contains(Scope.GROUP.toString())) {
                            addGroupClaims(idTokenClaims, scimUser);
                        }
                        return idTokenClaims;
                    }, executor)
                            .thenComposeAsync(idTokenClaimsIn -> {
                                // Group ids or names carried on the user context take precedence
                                // over the SCIM groups and replace both lists as a pair, which
                                // also skips the domain lookup. For example, context ids [a] with
                                // null names sets ids [a] and names null.
                                if (!CollectionUtils.isEmpty(oAuth2AuthenticationContext.
                                        getoAuth2UserAuthenticationContext().getGroupIds()) ||
                                        !CollectionUtils.isEmpty(oAuth2AuthenticationContext.
                                                getoAuth2UserAuthenticationContext().getGroupNames())) {
                                    return CompletableFuture.completedFuture(idTokenClaimsIn).
                                            thenApply(output -> {
                                                output.setGroupIds(oAuth2AuthenticationContext.
                                                        getoAuth2UserAuthenticationContext().getGroupIds());
                                                output.setGroupNames(oAuth2AuthenticationContext.
                                                        getoAuth2UserAuthenticationContext().getGroupNames());
                                                return output;
                                            });
                                }
                                // Without context groups, names may be rewritten with domain
                                // information before the size check runs.
                                return addDomainInformationToGroupNames(tenantId, idTokenClaimsIn);
                            }, executor)
                            .thenApply(idTokenClaimsIn -> applyOverflowRules(idTokenClaimsIn, tenantUriNormalizer,
                                    tenantId, oAuth2AuthenticationContext.getoAuth2ClientAuthenticationContext()));

                }).thenApply(IDToken::new);
    }

    /**
     * Keeps oversized tokens within the client's limit by moving the group claims out. With no
     * groups at all, it returns at once without fetching the key. Otherwise it resolves the
     * tenant's signing key id, blocking the calling thread with join, and measures the fully
     * encoded token. With a threshold of 8000, an encoded size of 9500 moves the groups out, while
     * a size of exactly 8000 keeps them.
     */
    private IDTokenClaims applyOverflowRules(IDTokenClaims idTokenClaims, TenantUriNormalizer tenantUriNormalizer,
                                             String tenantId, OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext) {
        if (CollectionUtils.isEmpty(idTokenClaims.getGroupIds()) && CollectionUtils.isEmpty(idTokenClaims.getGroupNames())) {
            return idTokenClaims;
        }

        String keyId = tokenSigningService.fetchSigningKey(tenantId).join();
        int totalTokenEncodedSize = TokenUtil.getTotalTokenEncodedSize(new IDToken(idTokenClaims), keyId);
        //If greater than threshold then do the overflow rules for id_token as well
        if (totalTokenEncodedSize > oAuth2ClientAuthenticationContext.getTokenOverflowThreshold()) {
            try {
                // The full claims, groups included, are serialized and stored under the jti with
                // the token's expiry. This must happen before the group lists are cleared below;
                // in the other order, the stored copy would lack the groups.
                expandTokenDataService.createExpandedToken(idTokenClaims.getJti(),
                        objectMapper.writeValueAsString(idTokenClaims), idTokenClaims.getExpires());
            } catch (JsonProcessingException e) {
                throw TokenGenerationException.failedToGenerateOverflowToken();
            }
            // overflowClaims names the removed claims, and overflowLink holds the
            // tenant-normalized endpoint that serves them.
            idTokenClaims.setOverflowClaims(Arrays.asList("group_names", "group_ids"));
            if (useNewIdTokenAPI) {
                idTokenClaims.setOverflowLink(tenantUriNormalizer.normalize(EXPAND_ID_TOKEN_ENDPOINT));
            } else {
                idTokenClaims.setOverflowLink(tenantUriNormalizer.normalize(USER_INFO_ENDPOINT));
            }
            idTokenClaims.setGroupNames(null);
            idTokenClaims.setGroupIds(null);
        }

        return idTokenClaims;
    }

    /**
     * Wraps the claims in an IDToken as an already completed future, for the early-return paths.
     */
    private CompletableFuture<IDToken> getIdTokenWithClaims(IDTokenClaims idTokenClaims) {
        return CompletableFuture.completedFuture(new IDToken(idTokenClaims));
    }

    /**
     * Used with exceptionally and always throws, so the ScimUser return type only satisfies the
     * callback signature. Not-found and invalid-request errors become TokenGenerationException,
     * and every other cause is wrapped as ServiceCommunicationException.
     */
    private ScimUser handleUserFetchExceptions(String userId, Throwable ex) {
        final Throwable throwable = ExceptionUtils.cleanse(ex);
        log.error("Error while fetching user {}.", userId, throwable);

        if (throwable instanceof ScimUserNotFoundException ||
                throwable instanceof ScimInvalidRequest) {
            throw TokenGenerationException.failedToGenerateIDToken(throwable);
        }
        // Infra problem contacting the user store.
        throw new ServiceCommunicationException(throwable);
    }

    /**
     * Test hook to set the group source without property injection.
     */
    @VisibleForTesting
    void setUserGroupSource(String userGroupSource) {
        this.userGroupSource = userGroupSource;
    }

    /**
     * Test hook for the non-UPN group flag passed to TokenUtil.
     */
    @VisibleForTesting
    public void setRemoveGroupsWithNonUpnNamesFromTokenClaims(boolean removeGroupsWithNonUpnNamesFromTokenClaims) {
        this.removeGroupsWithNonUpnNamesFromTokenClaims = removeGroupsWithNonUpnNamesFromTokenClaims;
    }

    /**
     * Copies profile and email values captured at login from the pec map of the token context,
     * gated by the token's own scopes. Values are cast directly, so updated_at must be stored as a
     * Long and email_verified as a Boolean. Unlike the SCIM path, email_verified is set only when
     * the map holds it.
     */
    private void addProfileAndEmailClaimsFromUserAuthContext(IDTokenClaims idTokenClaims,
                                                             OAuth2AuthenticationContext oAuth2AuthenticationContext) {
        final OAuth2UserAuthenticationContext userAuthContext =
                oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext();
        final Map<String, Object> tokenContext = userAuthContext.getTokenContext();
        final Map<String, Object> idTokenUserClaims = MapUtils.getMap(tokenContext,
                "pec", new HashMap<String, Object>());
        final TokenClaims tokenClaims = userAuthContext.getUserTokenClaims();

        if (tokenClaims.hasScope(Scope.PROFILE.toString())) {
            if (idTokenUserClaims.containsKey(GIVEN_NAME_CLAIM)) {
                idTokenClaims.withGivenName((String) idTokenUserClaims.get(GIVEN_NAME_CLAIM));
            }
            if (idTokenUserClaims.containsKey(FAMILY_NAME_CLAIM)) {
                idTokenClaims.withFamilyName((String) idTokenUserClaims.get(FAMILY_NAME_CLAIM));
            }
            if (idTokenUserClaims.containsKey(NAME_CLAIM)) {
                idTokenClaims.withName((String) idTokenUserClaims.get(NAME_CLAIM));
            }
            if (idTokenUserClaims.containsKey(UPDATED_AT_CLAIM)) {
                idTokenClaims.withUpdateAt((Long) idTokenUserClaims.get(UPDATED_AT_CLAIM));
            }
        }

        if (tokenClaims.hasScope(Scope.EMAIL.toString())) {
            if (idTokenUserClaims.containsKey(EMAIL_CLAIM)) {
                String email = (String)idTokenUserClaims.get(EMAIL_CLAIM);
                idTokenClaims.withEmail(TokenUtil.getValidatedEmailValue(email));
            }
            if (idTokenUserClaims.containsKey(EMAIL_VERIFIED_CLAIM)) {
                idTokenClaims.withEmailVerified((Boolean)idTokenUserClaims.get(EMAIL_VERIFIED_CLAIM));
            }
        }
    }

    /**
     * Builds claims for a service principal. The authorized party comes from the token's azp
     * claim, and the object id comes from the subject when the profile scope is held. The client's
     * role assignments, looked up with the subject as a UUID, become roles that are each marked as
     * DIRECT membership. With no assignments, the roles are left as they were.
     */
    private CompletableFuture<IDTokenClaims> generateServiceTokenClaims(IDTokenClaims idTokenClaims,
                                                                        AuthToken authToken, String tenantId) {
        return CompletableFuture.supplyAsync(() -> {
            idTokenClaims.setAuthorizedParty((String) authToken.getClaim("azp"));
            if (authToken.hasScope(Scope.PROFILE.toString())) {
                idTokenClaims.withObjectId(authToken.getSubject());
            }
            return idTokenClaims;
        }, executor).thenComposeAsync(claims -> roleAssignmentsDataService.getClientRoles(tenantId, UUID.fromString(authToken.getSubject()))
                .thenApply(roleAssignments -> {
                    if (!roleAssignments.isEmpty()) {
                        List<SubjectRoleMedia> roles = roleAssignments.stream()
                                .map(roleAssignment -> {
                                    SubjectRoleMedia roleMedia = RoleUtil.mapToSubjectRoleMedia(roleAssignment);
                                    roleMedia.setMembershipType(Set.of(MembershipType.DIRECT));
                                    return roleMedia;
                                }).collect(Collectors.toList());
                        claims.setRoles(roles);
                    }
                    return claims;
                }), executor);
    }
}
