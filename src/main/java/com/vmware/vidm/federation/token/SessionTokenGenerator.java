/*
 * Builds the session token for a finished login. generateToken assembles JWT claims from the user,
 * login and ruleset-resolution data. It may add a fingerprint and an access-rules claim, then
 * either marks the token unsigned for token exchange or signs it, stores a token record and may
 * set a cookie max age. Stages hop onto the injected executor. Any failure is logged and rethrown
 * as TokenGenerationFailedException. The fingerprint step stores the matched org network in the
 * LoginContext, and the later persist step reads it back for the stored fingerprint metadata.
 */
package com.vmware.vidm.federation.token;

import com.vmware.horizon.common.utils.collections.Pair;
import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.AuthTokenRuleTO;
import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.fingerprint.config.TokenFingerprintConfig;
import com.vmware.vidm.common.auth.token.fingerprint.generate.FingerprintBuilder;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.vertx.auth.AuthTokenRequestUtil;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.exception.TokenGenerationFailedException;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.RulesetResolutionResult;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.DeviceType;
import com.vmware.vidm.federation.user.UserRole;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;
import com.vmware.vidm.federation.utils.OrgNetworkUtils;
import com.vmware.vidm.token.FingerprintMetadataTO;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenTypeTO;
import com.vmware.vidm.token.mapper.mapstruct.TokenInfoMapper;
import com.vmware.vidm.token.operations.TokenOperations;

import io.vertx.core.json.Json;
import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.UriBuilder;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class SessionTokenGenerator {
    private static final Logger log = LoggerFactory.getLogger(SessionTokenGenerator.class);
    /**
     * A null refetch link, so every rule claim built in this class carries no refetch link.
     */
    private static final String NO_REFETCH_LINK = null;
    private static final String ALL_RESOURCES = "*";
    private static final String ALL_ACTIONS = "*";
    /**
     * A single wildcard rule granting every action on every resource; getAllAccessAllowedRules
     * uses it for the operator role.
     */
    private static final List<RuleTO> ALL_ACCESS_ALLOWED_RULES = Arrays.asList(
            new RuleTO().withResources(Arrays.asList(ALL_RESOURCES)).withActions(Arrays.asList(ALL_ACTIONS))
    );
    /**
     * Passed to RetryCompletableFuture when re-reading the previous token record.
     */
    private static final int MAX_RETRIES_TO_GET_TOKEN = 2;
    /**
     * The backoff function multiplies this by the attempt number, so attempt 1 maps to 200 ms and
     * attempt 2 to 400 ms.
     */
    private static final int RETRY_GET_TOKEN_LINEAR_BACKOFF_MILLIS = 200;
    /**
     * Claim set to true when any successful auth context carried pass-through claims, and set to
     * null otherwise.
     */
    private static final String PASS_THROUGH_CLAIM_FLAG = "ptcf";
    /**
     * Resolved to an absolute URL with no port by getUrl and used as the "aud" claim; ISSUER_PATH
     * is used the same way for "iss".
     */
    static final String AUDIENCE_PATH = "/SAAS/auth/oauthtoken";
    static final String ISSUER_PATH = "/SAAS/auth";
    /**
     * Every user gets these three scopes; getScopes appends the admin and operator scopes by role.
     */
    static final String[] STANDARD_SCOPES = new String[]{"user", "profile", "email"};
    static final String ADMIN_SCOPE = "admin";
    static final String OPERATOR_SCOPE = "operator";
    /**
     * Signature text put on tokens for token exchange in place of a real signature.
     */
    public static final String NOT_SIGNED = "NotSigned";
    public static final String CLAIM_TOKEN_AUTH = "token_auth";
    public static final String CLAIM_PRE_HIRE = "prehire";
    public static final String CLAIM_DEVICE_TYPE = "deviceType";
    /**
     * Fallback rules for administrators when the rule lookup in fetchRulesClaimFromAcs fails; the
     * listed actions apply to all resources.
     */
    public static final List<RuleTO> DEFAULT_READ_ONLY_ADMIN_RULES = Collections.singletonList(
            new RuleTO().withResources(Arrays.asList(ALL_RESOURCES)).withActions(Arrays.asList(
                    "acs:readRuleSets",
                    "dm:read",
                    "ug:read",
                    "ent:read",
                    "ctg:read",
                    "tnts:read",
                    "rpt:*"
            ))
    );

    /**
     * Runs most asynchronous stages below, including signing, persistence and claim building.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;

    @Autowired
    private TokenOperations tokenOperations;

    @Autowired
    private IAcsService rulesOperations;

    @Autowired
    private CryptoOperations cryptoOperations;

    @Autowired
    private TenantConfigProvider tenantConfigProvider;

    @Autowired
    private TenantSettingsOperations tenantSettingsOperations;

    /**
     * Stores the token record that is built for signed tokens.
     */
    @Autowired
    private TokenPersistenceService tokenPersistenceService;

    @Autowired
    private MetricsPublisherUtil metricsPublisherUtil;

    @Autowired
    private TokenInfoMapper tokenInfoMapper;

    /**
     * Returns a future of the finished token. A missing user context throws IllegalStateException
     * directly, not through the returned future. The token-exchange flag on the login context
     * picks the unsigned path; otherwise the token is signed and persisted. Errors from either
     * path go through handleException.
     */
    public CompletableFuture<SessionToken> generateToken(LoginContext loginContext,
                                                         RulesetResolutionResult rulesetResolutionResult) {
        UserContext userContext = loginContext.getUserContext()
                .orElseThrow(() -> new IllegalStateException("LoginContext must have userContext for token generation"));
        UUID subjectId = OptionalUtils.get(userContext.getUserUuid(), "missing UserUuid");
        LocalDateTime tokenExpiryTime = OptionalUtils.get(rulesetResolutionResult.getResolutionExpiryDate(), "missing ResolutionExpiryTime");
        // The resolution expiry is read as UTC, so 1970-01-01T01:00 gives 3600; this value becomes
        // the "exp" claim and the stored expiry.
        long tokenExpiryInSeconds = tokenExpiryTime.toEpochSecond(ZoneOffset.UTC);

        // Computed once so the claim flag and the stored token context use the same pass-through
        // claims.
        Optional<Map<String, Object>> passThroughClaimsOptional = getLastPassThroughClaimsFromSuccessAuthContexts(
                loginContext.getSuccessfulAuthContextList());
        // thenApply(completedFuture) wraps the built JWT so both helper methods, which take a
        // future, can be passed it. thenCompose then unwraps the nested future.
        return getClaimsForSessionJwt(userContext, loginContext, rulesetResolutionResult, passThroughClaimsOptional, tokenExpiryInSeconds)
                .thenApply(CompletableFuture::completedFuture)
                .thenCompose(sessionJwt -> {
                    if (loginContext.isTokenExchange()) {
                        return generateUnSignedSessionTokenWithClaims(sessionJwt, tokenExpiryTime);
                    } else {
                        return generateAndPersistSignedSessionTokenWithClaims(sessionJwt, loginContext, tokenExpiryTime, subjectId,
                                passThroughClaimsOptional);
                    }
                })
                .exceptionally(ex -> handleException(ex, subjectId));
    }

    /**
     * Token-exchange path: the signature is overwritten with NOT_SIGNED even if the admin path
     * already signed the JWT. Nothing is persisted and no max age is set.
     */
    private CompletableFuture<SessionToken> generateUnSignedSessionTokenWithClaims(
            CompletableFuture<SessionJwt> sessionJwtCompletableFuture, LocalDateTime tokenExpiryTime) {
        return sessionJwtCompletableFuture
                .thenApply(
                        jwt -> new SessionToken(
                                                    new AuthToken(jwt.withSignature(NOT_SIGNED).getToken()),
                                                    tokenExpiryTime)
                );
    }

    /**
     * Signs the JWT if needed, and reads the previous token record when the login continues from
     * one. It then stores a new record that inherits the OAuth client id, reference token id and
     * token type, and merges auth contexts. A mobile user agent may add a max age. The max age is
     * seconds from now until expiry, clamped at 0, so an expiry 3600 s ahead gives 3600 and a past
     * expiry gives 0.
     */
    private CompletableFuture<SessionToken> generateAndPersistSignedSessionTokenWithClaims(
            CompletableFuture<SessionJwt> sessionJwtCompletableFuture, LoginContext loginContext, LocalDateTime tokenExpiryTime,
            UUID subjectId, Optional<Map<String, Object>> passThroughClaimsOptional) {
        // Present when this login builds on an earlier token; only then is the earlier record
        // fetched.
        Optional<TokenContext> tokenContextOpt = loginContext.getTokenContext();
        String tenantId = loginContext.getTenantId();
        long tokenExpiryInSeconds = tokenExpiryTime.toEpochSecond(ZoneOffset.UTC);
        return sessionJwtCompletableFuture.thenComposeAsync(jwt -> {
                    // A blank signature means the claims path left it unsigned. That is the case
                    // for non-admin roles and for admin JWTs whose rules were cut for size. Admin
                    // JWTs that fit are already signed.
                    if (StringUtils.isBlank(jwt.getSignature())) {
                        return signJwt(tenantId, jwt);
                    } else {
                        return CompletableFuture.completedFuture(jwt);
                    }
                }, executor)
                .thenCompose(jwt -> tokenContextOpt
                        .map(existingTokenContext -> fetchExistingTokenInfoWithRetries(tenantId, existingTokenContext.getTokenId())
                                .thenApply(Optional::of)
                                .exceptionally(e -> {
                                    // A failed lookup of the earlier token does not fail the
                                    // login; it publishes a metric, and the record is built as if
                                    // there were no earlier token.
                                    metricsPublisherUtil.publishLoginProcessingExceptionMetric();
                                    log.error("Unexpected exception, Failed to fetch previous token," +
                                            " continuing without the context of previous token", e);
                                    // With an empty record the token type falls back to session
                                    // and the client and reference ids to null.
                                    return Optional.empty();
                                }))
                        .orElse(CompletableFuture.completedFuture(Optional.empty()))
                        .thenApply(existingTokenMediaOptional ->
                                new TokenInfoMedia()
                                        .withExpires(tokenExpiryInSeconds)
                                        .withUserId(subjectId)
                                        .withFingerprintMetadata(
                                                new FingerprintMetadataTO()
                                                        .withIpAddress(loginContext.getRequestContext().getRequestIP())
                                                        .withUserAgent(loginContext.getRequestContext().getUserAgent())
                                                        .withOrgNetworkId(loginContext.getFingerprintOrgNetwork().orElse(null))
                                        )
                                        .withOAuthClientId(
                                                existingTokenMediaOptional.map(TokenInfoMedia::getOauthClientId).orElse(null)
                                        )
                                        .withReferenceTokenId(
                                                existingTokenMediaOptional.map(TokenInfoMedia::getReferenceTokenId).orElse(null)
                                        )
                                        .withContext(
                                                getNewTokenAuthContext(loginContext.getSuccessfulAuthContextList(),
                                                        existingTokenMediaOptional.map(this::getTokenAuthContext).flatMap(i -> i), passThroughClaimsOptional)
                                        )
                                        .withTokenType(
                                                existingTokenMediaOptional.map(TokenInfoMedia::getTokenType).orElse(TokenTypeTO.session)
                                        )
                                        .withTokenId(jwt.getJti())
                        )
                        .thenComposeAsync(newTokenInfoMedia -> tokenPersistenceService.addToken(tenantId, (TokenInfoMedia) newTokenInfoMedia), executor)
                        .thenApply(tokenInfoSaved -> new SessionToken(new AuthToken(jwt.getToken()), tokenExpiryTime))
                        .thenComposeAsync(sessionToken -> shouldUsePersistenceCookie(tenantId, Optional.ofNullable(loginContext.getRequestContext().getUserAgent()))
                                .thenApply(usePersistenceCookie -> (Boolean.TRUE.equals(usePersistenceCookie))
                                        ? sessionToken.withMaxSessionAge(Optional.of(Math.max(0L, LocalDateTime.now(Clock.systemUTC())
                                                .until(tokenExpiryTime, ChronoUnit.SECONDS))))
                                        : sessionToken), executor)
                );
    }

    /**
     * Builds the claim set on the executor, then adds the fingerprint claim, optional prehire and
     * device-type claims, and a rules claim by role. Admin results may already be signed; other
     * roles are returned unsigned. The "ctx" claim lists this login's auth contexts first, then
     * contexts carried by the earlier token.
     */
    private CompletableFuture<SessionJwt> getClaimsForSessionJwt(UserContext userContext, LoginContext loginContext, RulesetResolutionResult rulesetResolutionResult, Optional<Map<String, Object>> passThroughClaimsOptional, long tokenExpiryInSeconds) {
        UUID subjectId = OptionalUtils.get(userContext.getUserUuid(), "missing UserUuid");
        Optional<TokenContext> tokenContextOpt = loginContext.getTokenContext();
        Set<AuthType> authContextsSet = loginContext.getSuccessfulAuthContextList()
                .stream()
                .map(AuthContext::getAuthType)
                .collect(Collectors.toSet());
        // Copied so that contexts from the earlier token can be appended without changing the
        // login context's list.
        List<AuthContext> authContextsList = new ArrayList<>(loginContext.getSuccessfulAuthContextList());
        loginContext.getTokenContext().ifPresent(tokenContext -> {
            tokenContext.getTokenAuthContext().forEach(tokenAuthCtx -> {
                // A carried context is added only if its auth type is not yet present. If this
                // login used type A and the earlier token carries A and B, only B is appended.
                if (!authContextsSet.contains(tokenAuthCtx.getAuthType())) {
                    authContextsList.add(tokenAuthCtx);
                    // Recording the type here means only the first carried context of each type is
                    // kept when the earlier token repeats a type.
                    authContextsSet.add(tokenAuthCtx.getAuthType());
                }
            });
        });
        String tenantId = loginContext.getTenantId();
        AbsoluteUriFactory absoluteUriFactory = loginContext.getRequestContext().getAbsoluteUriFactory();
        // The "auth_time" claim is required; a missing last auth time stops token generation.
        LocalDateTime authTime = OptionalUtils.get(rulesetResolutionResult.getLastAuthTime(), "missing LastAuthTime");
        return CompletableFuture
                .supplyAsync(() -> {
                    List<String> scopes = getScopes(userContext);

                    // New random token id, used as "jti" and also as the parent id when there is
                    // no earlier token.
                    UUID tokenId = UUID.randomUUID();
                    log.info("Generating token with Id: {} for user {} with expiry: {} for contextId: {}",
                            tokenId, subjectId, tokenExpiryInSeconds, loginContext.getContextUuid());
                    // An earlier token's parent id is kept; otherwise this token is its own
                    // parent.
                    String parentId = tokenContextOpt.flatMap(TokenContext::getParentId).orElse(tokenId.toString());
                    // Workspace, client and device ids default to empty strings when there is no
                    // earlier token or it lacks them.
                    String workspaceId = tokenContextOpt.flatMap(TokenContext::getWorkspaceId).orElse("");
                    String clientId = tokenContextOpt.flatMap(TokenContext::getClientId).orElse("");
                    String deviceId = tokenContextOpt.flatMap(TokenContext::getDeviceId).orElse("");
                    // Serialized as a JSON array with one object per auth context, holding its
                    // SAML authn context, auth time and auth type.
                    String authCtxClaim = Json.encode(authContextsList.stream()
                            .map(authContext -> new AuthContextInClaim(authContext.getSamlAuthNContext(), authContext.getAuthTime(),
                                    authContext.getAuthType()))
                            .collect(Collectors.toList()));
                    // The email attribute is cast to String, so it must be a String when present;
                    // an absent one becomes an empty string before validation.
                    String userEmail = (String) userContext.getUserAttributes().getOrDefault("email", "");
                    // "domain" takes the non-blank domain attribute, then the user context domain,
                    // then "". "wid" prefers the UDID attribute over the workspace id. "prn" joins
                    // username and tenant, so user1 in tenantA gives "user1@tenantA". "scp" is the
                    // scopes joined by spaces.
                    return new SessionJwt.Builder()
                            .withSigningAlgorithm("RS256")
                            .withTokenId(tokenId)
                            .withClaim("aud", getUrl(absoluteUriFactory, AUDIENCE_PATH))
                            .withClaim("auth_time", authTime.toEpochSecond(ZoneOffset.UTC))
                            .withClaim("iss", getUrl(absoluteUriFactory, ISSUER_PATH))
                            .withClaim("domain",
                                    Optional.ofNullable(userContext.getUserAttributes().get("domain"))
                                            .filter(StringUtils::isNotBlank)
                                            .orElse(userContext.getDomain().orElse("")))
                            .withClaim("eml", TokenUtil.getValidatedEmailValue(userEmail))
                            .withClaim("exp", tokenExpiryInSeconds)
                            .withClaim("prn", userContext.getUsername() + "@" + tenantId)
                            .withClaim("sub", subjectId.toString())
                            .withClaim("scp", scopes.stream().collect(Collectors.joining(" ")))
                            .withClaim("wid", userContext.getUserAttributes().getOrDefault("UDID", workspaceId))
                            .withClaim("prn_type", "USER")
                            .withClaim("cid", clientId)
                            .withClaim("did", deviceId)
                            .withClaim("ctx", authCtxClaim)
                            .withClaim("user_id", userContext.getUserAttributes().getOrDefault("userRowId", ""))
                            .withClaim("idp", "")
                            .withClaim(CLAIM_TOKEN_AUTH, getTokenAuthClaimValue(loginContext))
                            .withClaim("pid", parentId)
                            .withClaim(PASS_THROUGH_CLAIM_FLAG, passThroughClaimsOptional.map(passThroughClaims -> Boolean.TRUE).orElse(null));
                }, executor)

                .thenCompose(jwtBuilder -> {
                    // Add fingerprint claim if enabled
                    return addFingerprintClaimIfRequired(jwtBuilder, loginContext);
                })

                .thenComposeAsync(jwtBuilder -> {
                    // Boolean.valueOf accepts only "true", case-insensitively, so "false", "yes"
                    // or a blank value add no prehire claim.
                    Optional.ofNullable(userContext.getUserAttributes().get(CLAIM_PRE_HIRE))
                            .filter(StringUtils::isNotBlank)
                            .map(Boolean::valueOf)
                            .filter(t -> t == true)
                            .ifPresent(preHire -> jwtBuilder.withClaim(CLAIM_PRE_HIRE, preHire));
                    // An UNKNOWN device type is left out of the token instead of being written as
                    // a claim.
                    loginContext.getDeviceType()
                            .filter(deviceType -> !(DeviceType.UNKNOWN.equals(deviceType)))
                            .ifPresent(deviceType ->
                                    jwtBuilder.withClaim(CLAIM_DEVICE_TYPE, deviceType.name())
                            );
                    CompletableFuture<SessionJwt> futureForSigningJwt;
                    // Administrators get their effective rules and may leave here already signed.
                    // Operators get the wildcard rules unsigned. Other users get no rules claim.
                    if (userContext.getUserRole() == UserRole.ADMINISTRATOR) {
                        futureForSigningJwt = fetchRulesClaimFromAcs(tenantId, subjectId, tokenExpiryInSeconds)
                                .thenComposeAsync(rulesClaim -> addRulesClaimAndOptionallySignSession(jwtBuilder, rulesClaim, tenantId), executor);
                    } else if (userContext.getUserRole() == UserRole.OPERATOR) {
                        futureForSigningJwt = CompletableFuture.completedFuture(
                                jwtBuilder
                                        .withClaim("rules", getAllAccessAllowedRules(tokenExpiryInSeconds))
                                        .build()
                        );
                    } else {
                        futureForSigningJwt = CompletableFuture.completedFuture(jwtBuilder.build());
                    }
                    return futureForSigningJwt;
                }, executor);
    }

    /**
     * Declared generic so it fits exceptionally, but it always throws. The thrown
     * TokenGenerationFailedException reaches callers wrapped in the returned future's failure.
     */
    private <T> T handleException(Throwable exception, UUID subjectId) {
        log.error("Unexpected error while generating token for subject {}", subjectId, exception);
        throw new TokenGenerationFailedException(ExceptionUtils.cleanseTop(exception));
    }

    /**
     * Only a FALSE answer skips fingerprinting, so a null answer from the tenant flag goes on to
     * build one. The fingerprint covers user agent, request IP and the matched network, if any.
     * The claim is added only when the builder produces a value.
     */
    private CompletableFuture<SessionJwt.Builder> addFingerprintClaimIfRequired(SessionJwt.Builder jwtBuilder,
                                                                                LoginContext context) {
        return tenantConfigProvider.isTokenFingerprintEnabled(context.getTenantId())
                .thenCompose(isEnabled -> {
                    if (Boolean.FALSE.equals(isEnabled)) {
                        return CompletableFuture.completedFuture(jwtBuilder);
                    }

                    return tenantConfigProvider.getTokenFingerprintConfig(context.getTenantId())
                            .thenCompose(config -> calculateFingerprintOrgNetwork(context, config))
                            .thenApply(pair -> {
                                // Generate fingerprint
                                TokenFingerprintConfig config = pair.getFirst();
                                Optional<UUID> networkOpt = pair.getSecond();
                                FingerprintBuilder fingerprintBuilder = new FingerprintBuilder(config)
                                        .withUserAgent(context.getRequestContext().getUserAgent())
                                        .withIpAddress(context.getRequestContext().getRequestIP())
                                        .withNetworkRange(networkOpt.orElse(null));
                                // The builder may yield nothing for the given config and inputs,
                                // in which case the token has no "fp" claim.
                                fingerprintBuilder.build().ifPresent(fp -> {
                                    jwtBuilder.withClaim("fp", fp);
                                    log.debug("Added fingerprint to session token: {}", fp);
                                });
                                return jwtBuilder;
                            });
                }
                );
    }

    /**
     * Finds the org network whose UUID matches the first configured session network and whose
     * range accepts the request IP. It records the result in the login context, where the persist
     * step reads it for fingerprint metadata.
     */
    private CompletableFuture<Pair<TokenFingerprintConfig, Optional<UUID>>> calculateFingerprintOrgNetwork(LoginContext context,
                                                                                                           TokenFingerprintConfig config) {
        List<String> sessionNetworks = config.getSessionNetworks();
        // No lookup without session networks, with IP fingerprinting off, or without a request IP;
        // the network part is then empty.
        if (CollectionUtils.isEmpty(sessionNetworks) || !config.getIpAddress() || StringUtils.isBlank(context.getRequestContext().getRequestIP())) {
            return CompletableFuture.completedFuture(Pair.of(config, Optional.empty()));
        }
        // Only the first configured session network is matched; any further entries are ignored.
        String networkRange = sessionNetworks.get(0);
        return tenantSettingsOperations.forTenant(context.getTenantId())
                .getOrgNetworks()
                .thenApply(orgNetworks -> orgNetworks.getItems().stream()
                        .filter(orgNetwork -> orgNetwork.getUuid().toString().equals(networkRange)
                                && OrgNetworkUtils.isValidForNetwork(orgNetwork, context.getRequestContext().getRequestIP()))
                        .map(OrgNetwork::getUuid)
                        .findFirst()
                )
                .thenApply(uuidOpt -> {
                    // Written even when no network matched, so the stored fingerprint metadata
                    // then gets a null network id.
                    context.withFingerprintOrgNetwork(uuidOpt);
                    return Pair.of(config, uuidOpt);
                })
                .exceptionally(e -> {
                    log.error("Unexpected error when fetching orgNetworks for tenant: {}." +
                                    " Continuing without orgNetwork in fingerprint.",
                            context.getTenantId(), e);
                    // The config object itself is changed on failure, so the fingerprint builder
                    // gets no session networks.
                    config.setSessionNetworks(Collections.emptyList());
                    return Pair.of(config, Optional.empty());
                });
    }

    /**
     * Returns the pass-through claims of the last context that has any. For contexts with {}, {a}
     * and {b} the result is {b}; if every map is empty the result is empty.
     */
    private Optional<Map<String, Object>> getLastPassThroughClaimsFromSuccessAuthContexts(List<SuccessAuthContext> successfulAuthContextList) {
        return successfulAuthContextList.stream()
                .filter(successAuthContext -> !successAuthContext.getPassThroughClaims().isEmpty())
                .reduce((first, second) -> second)
                .map(SuccessAuthContext::getPassThroughClaims);
    }

    /**
     * Returns the string "true" when any successful auth used the magic-link token type. Otherwise
     * it returns null, which the builder receives as the claim value.
     */
    @Nullable
    private String getTokenAuthClaimValue(LoginContext loginContext) {
        if (loginContext.getSuccessfulAuthContextList()
                .stream()
                .anyMatch(successAuth -> successAuth.getAuthType().equals(ServiceConstants.MAGIC_LINK_TOKEN_AUTH_TYPE))) {
            return Boolean.TRUE.toString();
        } else {
            return null;
        }
    }

    /**
     * A user with the administrator role gets "user profile email admin". An operator gets "user
     * profile email admin operator". Every other role gets only the three standard scopes.
     */
    private List<String> getScopes(UserContext userContext) {
        List<String> scopes = new ArrayList<>(Arrays.asList(STANDARD_SCOPES));
        if (userContext.getUserRole() == UserRole.ADMINISTRATOR || userContext.getUserRole() == UserRole.OPERATOR) {
            scopes.add(ADMIN_SCOPE);
        }
        // Add explicit scope for Operator
        if (userContext.getUserRole() == UserRole.OPERATOR) {
            scopes.add(OPERATOR_SCOPE);
        }

        return scopes;
    }

    /**
     * Reads the earlier token's record or state and maps it to media, retrying through
     * RetryCompletableFuture with the linear backoff above.
     */
    private CompletableFuture<TokenInfoMedia> fetchExistingTokenInfoWithRetries(String tenantId, String tokenId) {
        return RetryCompletableFuture.retryFuture(
                () -> tokenOperations.getTokenInfoOrState(tenantId, tokenId)
                        .thenApply(tokenInfoMapper::toMedia),
                MAX_RETRIES_TO_GET_TOKEN, retryAttempt -> RETRY_GET_TOKEN_LINEAR_BACKOFF_MILLIS * retryAttempt, executor);
    }

    private String getUrl(AbsoluteUriFactory absoluteUriFactory, String relativePath) {
        return UriBuilder.fromUri(absoluteUriFactory.create(relativePath)).port(-1).build().toString();
    }

    /**
     * Asks the access-control service for the user's effective rules and keeps only the auth-token
     * rule part. Any failure falls back to the read-only admin rules, expiring with the token.
     */
    private CompletableFuture<AuthTokenRuleTO> fetchRulesClaimFromAcs(String tenantId, UUID subjectId, long tokenExpiryInSeconds) {
        return rulesOperations.getRulesForSubject(tenantId, SubjectTypeTO.user, subjectId, false, false)
                .thenApply(EffectiveRulesMedia::getAuthTokenRule)
                .exceptionally(e -> {
                    log.error("Unexpected error when fetching the rules for user: {} tenant: {}." +
                                    " Setting default read-only admin rules and continuing.",
                            subjectId, tenantId, e);
                    return getDefaultReadOnlyAdminRule(tokenExpiryInSeconds);
                });
    }

    /**
     * Builds the context stored with the new token record. This login's contexts come first,
     * followed by every context from the earlier record whose auth type this login did not use.
     * Unlike the ctx claim merge, repeated types among the earlier contexts are all kept.
     */
    private TokenContextData getNewTokenAuthContext(List<SuccessAuthContext> successAuthContexts,
                                                    Optional<TokenContextData> currentTokenContextData,
                                                    Optional<Map<String, Object>> passThroughClaimsOptional) {
        Set<AuthType> authTypesFromCurrentLogin = successAuthContexts.stream()
                .map(AuthContext::getAuthType)
                .collect(Collectors.toSet());
        Stream<SuccessAuthContext> tokenAuthContextsStream = currentTokenContextData
                .map(TokenContextData::getAuthCtx)
                .filter(CollectionUtils::isNotEmpty)
                .orElseGet(ArrayList::new)
                .stream()
                .filter(ctx -> !authTypesFromCurrentLogin.contains(ctx.getAuthType()));
        List<SuccessAuthContext> successAuthContextsWithCurrentTokenAuthContext =
                Stream.concat(successAuthContexts.stream(), tokenAuthContextsStream).collect(Collectors.toList());
        return new TokenContextData(successAuthContextsWithCurrentTokenAuthContext, passThroughClaimsOptional);
    }

    /**
     * The stored context is converted to TokenContextData with the Vert.x Jackson mapper. A record
     * that cannot be converted is logged and treated as having no context.
     */
    private Optional<TokenContextData> getTokenAuthContext(TokenInfoMedia tokenInfoMedia) {
        try {
            return Optional.ofNullable(tokenInfoMedia.getContext())
                    .map(tokenCtx -> DatabindCodec.mapper().convertValue(tokenCtx, TokenContextData.class));
        } catch (Exception ex) {
            log.warn("Exception during de-serialization of token auth context for tokenId: {}", tokenInfoMedia.getTokenId(), ex);
            return Optional.empty();
        }
    }

    /**
     * Keeps each token within 4000 UTF-8 bytes. If the unsigned JWT with rules is already larger,
     * the rule list is set to null and the JWT returns unsigned, to be signed on the persist path.
     * Otherwise it is signed, and if the signed result is too big, the rule list is cut the same
     * way and an unsigned JWT is returned.
     */
    private CompletableFuture<SessionJwt> addRulesClaimAndOptionallySignSession(SessionJwt.Builder jwtBuilder,
                                                                                AuthTokenRuleTO authTokenRuleTO, String tenantId) {
        SessionJwt.Builder jwtBuilderWithAuthTokenRules = jwtBuilder
                .withClaim("rules", authTokenRuleTO);
        SessionJwt sessionjwtWithAuthTokenRules = jwtBuilderWithAuthTokenRules.build();
        // Catch SessionJWT creation at its full size w/ Rules before signing.
        if (sessionjwtWithAuthTokenRules.getToken().getBytes(StandardCharsets.UTF_8).length
                > 4000L) {
            // Clears the list on the same rule object, which keeps its expiry and refetch link and
            // goes back in as the claim.
            authTokenRuleTO.withRules(null);
            return CompletableFuture.supplyAsync(
                    () -> jwtBuilderWithAuthTokenRules.withClaim("rules", authTokenRuleTO).build(), executor);
        }
        // The JWT is signed here only to measure it; a result under the limit is returned already
        // signed, which skips the later signing step.
        return signJwt(tenantId, sessionjwtWithAuthTokenRules)
                .thenApply(signedSessionJwt -> {
                    if (signedSessionJwt.getToken().getBytes(StandardCharsets.UTF_8).length
                            > 4000L) {
                        log.info("Auth token max size exceeded, setting rules to null.");
                        authTokenRuleTO.withRules(null);
                        return jwtBuilderWithAuthTokenRules.withClaim("rules", authTokenRuleTO).build();
                    }
                    return signedSessionJwt;
                });
    }

    /**
     * Returns the tenant's persistence-cookie setting only for a user agent judged to be mobile; a
     * missing or non-mobile user agent gives false.
     */
    private CompletableFuture<Boolean> shouldUsePersistenceCookie(String tenantId,
                                                                  Optional<String> userAgentOptional) {
        return userAgentOptional
                .map(userAgent -> AuthTokenRequestUtil.isMobileDeviceUserAgent(userAgentOptional)
                        ? tenantConfigProvider.isUsingPersistenceCookie(tenantId)
                        : CompletableFuture.completedFuture(false))
                .orElse(CompletableFuture.completedFuture(false));
    }

    /**
     * Signs the Base64 of the UTF-8 signing content with SHA256withRSA and the tenant's JWT key
     * container. The Base64 signature from the response becomes the JWT's signature, in line with
     * the RS256 algorithm set on the builder.
     */
    private CompletableFuture<SessionJwt> signJwt(String tenantId, SessionJwt jwt) {
        return cryptoOperations.sign(tenantId,
                        KeyContainerType.JWT,
                        new SignatureRequestMedia(
                                Base64.getEncoder().encodeToString(
                                        jwt.getContentToBeSigned().getBytes(StandardCharsets.UTF_8))),
                        "SHA256withRSA")
                .thenApply(response -> jwt.withSignature(response.getB64Data()));
    }

    /**
     * Wraps the read-only admin rules with the token's expiry in epoch seconds and no refetch
     * link.
     */
    protected AuthTokenRuleTO getDefaultReadOnlyAdminRule(long suiteTokenExpiration) {
        return new AuthTokenRuleTO()
                .withRules(DEFAULT_READ_ONLY_ADMIN_RULES)
                .expiresAt(suiteTokenExpiration)
                .refetchLink(NO_REFETCH_LINK);
    }

    /**
     * Wraps the wildcard rules with the token's expiry in epoch seconds and no refetch link; used
     * for operators without any size check.
     */
    protected AuthTokenRuleTO getAllAccessAllowedRules(long suiteTokenExpiration) {
        return new AuthTokenRuleTO()
                .withRules(ALL_ACCESS_ALLOWED_RULES)
                .expiresAt(suiteTokenExpiration)
                .refetchLink(NO_REFETCH_LINK);
    }
}
