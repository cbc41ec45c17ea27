/*
 * Issues, redeems and revokes one-time access tokens (OTAs) that stand in for an existing auth
 * token. Generation draws a random secret and stores only its salted hash, along with the caller's
 * claims and the caller's token id as the reference. It returns a string made of the new token id
 * and the plain secret. Redemption parses that string, loads the stored OTA, and checks the secret
 * against the hash and that both the OTA and its reference token are ACTIVE. It then builds and
 * signs a JWT from the stored claims, saves it as a new token copied from the reference token, and
 * deletes the OTA. Generation and redemption are audited on success and failure, and failed
 * redemptions or revocations publish a count metric of one.
 */
package com.vmware.vidm.token;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenException;
import com.vmware.vidm.common.crypto.utils.SaltedHashUtil;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.token.audit.AuditService;
import com.vmware.vidm.token.datastore.TokenDataService;
import com.vmware.vidm.token.datastore.model.FingerprintMetadata;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.exception.InvalidOtaTokenException;
import com.vmware.vidm.token.exception.TokenNotFoundException;
import com.vmware.vidm.token.exception.TokenRedemptionException;
import com.vmware.vidm.token.model.GeneratedToken;
import com.vmware.vidm.token.model.JwtTokenValueAndIdPair;
import com.vmware.vidm.token.model.OneTimeAccessToken;
import com.vmware.vidm.token.model.OneTimeTokenContext;
import com.vmware.vidm.token.model.OneTimeTokenRedemptionRequest;
import com.vmware.vidm.token.model.OneTimeTokenRequest;
import com.vmware.vidm.token.model.OneTimeTokenRevocationRequest;
import com.vmware.vidm.token.model.TokenPair;
import com.vmware.vidm.token.signing.TokenSigningService;
import com.vmware.vidm.token.utils.ExceptionMessageUtil;
import com.vmware.vidm.token.utils.JwtTokenBuilder;
import com.vmware.vidm.token.utils.OneTimeAccessTokenUtil;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Holds no per-request state. Each call builds its own future chain, and most stages are scheduled
 * on the injected executor.
 */
@ParametersAreNonnullByDefault
@Service
@Validated
public class OtaTokenService {

    private static final Logger log = LoggerFactory.getLogger(OtaTokenService.class);

    /**
     * Tenant config key read by isUsePersistenceCookie. Its value goes through
     * Boolean.parseBoolean, so only a case-insensitive "true" enables a persistent cookie.
     */
    public static final String ISSUE_PERSISTENCE_COOKIE = "orgIssuePersistenceCookie";

    static final String IPHONE = "iPhone";
    static final String ANDROID_MOBILE = "AndroidMobile";
    static final String ANDROID_TABLET = "AndroidTablet";
    static final String WINDOWS_10_MOBILE = "Windows Phone 10.0";
    static final String IPAD = "iPad";
    /**
     * User-agent values that count as mobile. isUsePersistenceCookie compares the whole user-agent
     * string against each entry, ignoring case, so a longer string that merely contains one of
     * these words does not match.
     */
    static final Set<String> MOBILE_DEVICES = new HashSet<>(
            Arrays.asList(
                    IPHONE,
                    ANDROID_MOBILE,
                    ANDROID_TABLET,
                    WINDOWS_10_MOBILE,
                    IPAD));

    /**
     * Length passed to SecureRandomUtils for the OTA secret. The secret itself is never stored;
     * only its salted hash is.
     */
    static final int ONE_TIME_TOKEN_LENGTH = 32;
    /**
     * Iteration count used when the OTA secret is hashed at generation.
     */
    static final int OTA_GENERATION_ITERATION_COUNT = 10000;
    /**
     * An OTA handed back by generation never carries a cookie max age; only a redeemed token may
     * get one.
     */
    static final Integer OTA_MAX_SESSION_AGE_NULL = null;
    /**
     * Header algorithm for every JWT built at redemption.
     */
    static final String DEFAULT_JWT_SIGNING_ALGORITHM = "RS256";
    static final String METRIC_NAME_OTA_REDEMPTION_FAILURE = "OtaRedemptionFailure";
    static final String METRIC_NAME_OTA_REVOCATION_FAILURE = "OtaRevocationFailure";
    private static final String SCOPE_OPERATOR = "operator";
    /**
     * Passed both when the secret is hashed at generation and when it is verified at redemption.
     */
    static final String SALTED_HASH_IDENTIFIER = "identifier_for_salted_hash"; // dummy identifier for salted hash method
    static final boolean DO_NOT_REVOKE_REFERENCED_TOKENS = false;
    /**
     * Each failure is published as a count of one.
     */
    static final double ONE_OCCURRENCE = 1;

    private ContextPassingExecutor executor;
    private TokenDataService tokenDataService;
    private AuditService auditService;
    /**
     * Created here rather than injected, so the field is not final and setSaltedHashUtil can
     * replace it.
     */
    private SaltedHashUtil saltedHashUtil = new SaltedHashUtil();
    private TokenSigningService tokenSigningService;
    private ConfigOperations configOperations;
    private MetricsPublisher metricsPublisher;
    private TokenFingerprintService tokenFingerprintService;
    private TokenService tokenService;

    /**
     * Spring supplies the collaborators. The executor is the bean named
     * businessOperationsExecutorToken, and the async stages of every flow run on it.
     */
    @Autowired
    public OtaTokenService(TokenDataService tokenDataService,
                           AuditService auditService,
                           TokenSigningService tokenSigningService,
                           ConfigOperations configOperations,
                           MetricsPublisher metricsPublisher,
                           TokenFingerprintService tokenFingerprintService,
                           TokenService tokenService,
                           @Qualifier(value = "businessOperationsExecutorToken") ContextPassingExecutor executor) {
        this.executor = executor;
        this.tokenDataService = tokenDataService;
        this.auditService = auditService;
        this.configOperations = configOperations;
        this.tokenSigningService = tokenSigningService;
        this.metricsPublisher = metricsPublisher;
        this.tokenFingerprintService = tokenFingerprintService;
        this.tokenService = tokenService;
    }

    public CompletableFuture<GeneratedToken> generateOneTimeToken(final String tenantId,
                                                                  @Valid final OneTimeTokenRequest oneTimeTokenRequest,
                                                                  final AuthToken authToken) {
        if (log.isDebugEnabled()) {
            log.debug("Received call to generate ota. OneTimeTokenRequest is {}, authTokenId is {}.", oneTimeTokenRequest, authToken.getTokenId());
        }
        // The secret is drawn on the executor; everything after it depends on this value and on
        // the salted hash made from it.
        return CompletableFuture.supplyAsync(() -> SecureRandomUtils.generateSecurityToken(ONE_TIME_TOKEN_LENGTH), executor)
                .thenComposeAsync(secret -> {
                    String saltedHash = saltedHashUtil.createSaltedHash(secret, SALTED_HASH_IDENTIFIER, tenantId, OTA_GENERATION_ITERATION_COUNT);
                    // A blank hash stops generation before anything is stored, and the audit stage
                    // records the failure.
                    if (StringUtils.isBlank(saltedHash)) {
                        throw new RuntimeException("Error when creating salted hash from generated OTA.");
                    }
                    // Claims and signature algorithm are copied from the caller's token.
                    // Redemption builds its JWT from these stored claims, so the redeemed token
                    // carries the caller's claims as they were at generation.
                    OneTimeTokenContext oneTimeTokenContext = new OneTimeTokenContext()
                            .withResourceId(oneTimeTokenRequest.getResource())
                            .withSecretSaltedHash(saltedHash)
                            .withClaims(authToken.getClaims())
                            .withSignatureAlgorithm(authToken.getSignatureAlg());
                    // The caller's token id becomes the reference, and redemption refuses the OTA
                    // once that token is missing or not ACTIVE. For example, a TTL of 300 s with
                    // the caller's token expiring in 120 s gives an OTA that expires in 120 s.
                    Token otaToken = new Token()
                            .withReferenceTokenId(authToken.getTokenId().toString())
                            .withTokenId(UUID.randomUUID().toString())
                            .withTokenType(TokenType.ONE_TIME_TOKEN)
                            .withTenantId(tenantId)
                            .withState(TokenState.ACTIVE)
                            .withCreatedDate(LocalDateTime.now(Clock.systemUTC()))
                            .withExpires(getOtaExpiry(oneTimeTokenRequest.getTtlInSeconds(), authToken.getExpires()))
                            .withContext(oneTimeTokenContext);
                    // Only after the row is saved is the plain secret joined with the saved token
                    // id into the returned string. That string is the only place the secret leaves
                    // this method.
                    return tokenDataService.add(otaToken)
                            .thenApplyAsync(savedOtaToken ->
                                    new GeneratedToken(
                                            OneTimeAccessTokenUtil.toString(
                                                    new OneTimeAccessToken(UUID.fromString(savedOtaToken.getTokenId()), secret)),
                                            savedOtaToken.getTokenType(),
                                            authToken.getTokenId().toString(),
                                            OTA_MAX_SESSION_AGE_NULL),
                                            executor);
                }, executor).whenCompleteAsync((value, throwable) ->
                                auditOtaGeneration(
                                        tenantId,
                                        oneTimeTokenRequest.getResource(),
                                        oneTimeTokenRequest.getTtlInSeconds(),
                                        throwable
                                ),
                executor);
    }

    public CompletableFuture<GeneratedToken> redeemOneTimeToken(final String tenantId,
                                                                @Valid final OneTimeTokenRedemptionRequest oneTimeTokenRedemptionRequest) {
        String resource = oneTimeTokenRedemptionRequest.getResource();
        log.debug("Received call to redeem ota for resource: {} tenant: {}", resource, tenantId);
        return CompletableFuture
                .supplyAsync(() -> OneTimeAccessTokenUtil.fromString(oneTimeTokenRedemptionRequest.getToken()), executor)
                .thenComposeAsync(oneTimeAccessToken -> loadOtaFromDb(tenantId, oneTimeAccessToken.getTokenId().toString())
                                .thenApplyAsync(
                                        otaTokenInfo -> validateOneTimeToken(tenantId, SALTED_HASH_IDENTIFIER, oneTimeAccessToken, otaTokenInfo),
                                        executor)
                                .thenComposeAsync(otaTokenInfo -> getAndValidateReferenceToken(tenantId, otaTokenInfo), executor),
                executor)
                .thenComposeAsync(otaTokenPair -> tokenFingerprintService.addFingerprintInfo(tenantId, otaTokenPair, oneTimeTokenRedemptionRequest), executor)
                .thenComposeAsync(otaTokenPair ->
                    createAndSignJwtToken(tenantId, otaTokenPair.getToken())
                        .thenComposeAsync(jwtTokenValueAndId ->
                                        addNewTokenToDb(otaTokenPair.getReferenceToken(),
                                                jwtTokenValueAndId,
                                                otaTokenPair.getToken().getFingerprintMetadata()
                                        ), executor)
                        .thenComposeAsync(jwtAndTokenInfo ->
                                deleteOtaInDb(tenantId, otaTokenPair.getToken().getTokenId())
                                        .thenComposeAsync(none ->
                                                createGeneratedToken(
                                                        tenantId,
                                                        oneTimeTokenRedemptionRequest.getUserAgent(),
                                                        jwtAndTokenInfo.getLeft(),
                                                        jwtAndTokenInfo.getRight(),
                                                        otaTokenPair.getReferenceToken().getTokenId()),
                                                executor),
                                executor),
                executor)
                .whenCompleteAsync((generatedToken, throwable) -> {
                    // whenCompleteAsync does not swallow the failure: the caller still gets the
                    // exception after the metric and audit run.
                    if (throwable != null) {
                        // Only failures publish a metric, but both outcomes are audited.
                        publishOtaRedemptionFailureMetrics(tenantId, oneTimeTokenRedemptionRequest.getToken(), throwable);
                    }
                    auditOtaRedemption(tenantId, oneTimeTokenRedemptionRequest.getResource(), generatedToken, throwable);
                }, executor);
    }

    public CompletableFuture<Void> revokeOneTimeToken(final String tenantId,
                                                      @Valid final OneTimeTokenRevocationRequest oneTimeTokenRevocationRequest) {
        // Parsing comes first, and any parse failure reaches the caller as
        // InvalidOtaTokenException.
        return parseOneTimeToken(oneTimeTokenRevocationRequest.getToken())
                .thenComposeAsync(oneTimeAccessToken -> {
                    log.info("Going to revoke one time token with id: {}.", oneTimeAccessToken.getTokenId());
                    // Revocation is delegated to TokenService with the OTA's id, passing
                    // DO_NOT_REVOKE_REFERENCED_TOKENS.
                    return tokenService.revokeToken(tenantId, oneTimeAccessToken.getTokenId().toString(), DO_NOT_REVOKE_REFERENCED_TOKENS);
                }, executor)
                .whenCompleteAsync((value, throwable) -> {
                    // The failure is logged and counted here, but the returned future still
                    // completes exceptionally with it.
                    if (Objects.nonNull(throwable)) {
                        final Throwable cleansedException = ExceptionUtils.cleanse(throwable);
                        log.error("Failed to revoke one time token due to exception.", cleansedException);
                        publishOneTimeTokenRevocationFailureMetrics();
                    }
                }, executor);
    }

    private CompletableFuture<OneTimeAccessToken> parseOneTimeToken(final String oneTimeToken) {
        // The parse runs on the executor, and exceptionally maps every parse failure to one
        // exception type.
        return CompletableFuture.supplyAsync(() -> OneTimeAccessTokenUtil.fromString(oneTimeToken), executor)
            .exceptionally(exception -> {
                final Throwable cleansedException = ExceptionUtils.cleanse(exception);
                // An InvalidOtaTokenException is rethrown as is, so its specific reason survives.
                if (cleansedException instanceof InvalidOtaTokenException) {
                    log.debug("One time token submitted for revocation is invalid.", cleansedException);
                    throw (InvalidOtaTokenException) cleansedException;
                } else {
                    // Any other failure is wrapped as an invalid-OTA error, so callers see a
                    // single type for a bad token string.
                    log.error("Exception occurred while parsing one time token submitted for revocation.", cleansedException);
                    throw InvalidOtaTokenException.withInvalidOtaValue(cleansedException);
                }
            });
    }

    private void publishOneTimeTokenRevocationFailureMetrics() {
        final MetricValue metricValue = createMetricValue(METRIC_NAME_OTA_REVOCATION_FAILURE, ONE_OCCURRENCE);
        publishMetric(metricValue);
    }

    private void publishOtaRedemptionFailureMetrics(String tenantId, String otaToken, @Nonnull Throwable throwable) {
        // The submitted token is parsed a second time only to log its id. If that parse fails with
        // InvalidOtaTokenException, the id stays empty and the metric is still published.
        Throwable exception = ExceptionUtils.cleanseTop(throwable);
        String otaTokenId = "";
        try {
            otaTokenId = OneTimeAccessTokenUtil.fromString(otaToken).getTokenId().toString();
        } catch (InvalidOtaTokenException e) {
            log.debug("Cannot parse ota token for tenantId {}", tenantId);
        }
        log.info("Failed to redeem ota tokenId {} for tenant {}, cause is {}", otaTokenId, tenantId, exception.getClass().getSimpleName());

        MetricValue metricValue = createMetricValue(METRIC_NAME_OTA_REDEMPTION_FAILURE, ONE_OCCURRENCE);
        publishMetric(metricValue);
    }

    /**
     * Builds a Count-unit value stamped with the current time.
     */
    private MetricValue createMetricValue(final String name, final double value) {
        final MetricValue metricValue = new MetricValue(name, MetricValue.StandardUnit.Count);
        metricValue.setValue(value);
        metricValue.withTimestamp(Date.from(Instant.now()));
        return metricValue;
    }

    private void publishMetric(final MetricValue metricValue) {
        // Each metric is published alone, in a Metrics group named "token".
        final Metrics metrics = new Metrics("token");
        metrics.setMetricValues(Collections.singletonList(metricValue));
        metricsPublisher.publish(metrics);
    }

    private CompletableFuture<Token> loadOtaFromDb(String tenantId, String otaTokenId) {
        // An absent row, whether never created, already deleted or filtered out by the data
        // service, fails redemption with TokenNotFoundException.
        return tokenDataService.get(tenantId, otaTokenId)
                .thenApplyAsync(otaTokenOpt -> {
                    if (!otaTokenOpt.isPresent()) {
                        log.debug("Token with tokenId {} cannot be found or expired.", otaTokenId);
                        throw TokenNotFoundException.withTokenId(otaTokenId);
                    }
                    Token oneTimeTokenInfo = otaTokenOpt.get();
                    // The stored context comes back as a generic object and is converted with the
                    // Vert.x Jackson mapper. validateOneTimeToken and createAndSignJwtToken both
                    // cast it to OneTimeTokenContext, so this conversion must happen first.
                    return oneTimeTokenInfo.withContext(convertOneTimeTokenContext(oneTimeTokenInfo.getContext()));
                }, executor);
    }

    private CompletableFuture<TokenPair> getAndValidateReferenceToken(String tenantId, Token otaTokenInfo) {
        String otaReferenceTokenId = otaTokenInfo.getReferenceTokenId();
        // Thrown synchronously, but the caller invokes this method inside a thenComposeAsync
        // stage, so the exception becomes the failure of the redemption future.
        if (otaReferenceTokenId == null) {
            throw TokenNotFoundException.withReferenceTokenNotFound(null);
        }
        return tokenDataService.get(tenantId, otaReferenceTokenId)
                .thenApplyAsync(referenceTokenOpt -> {
                    if (!referenceTokenOpt.isPresent()) {
                        throw TokenNotFoundException.withReferenceTokenNotFound(otaReferenceTokenId);
                    }
                    // A reference token that exists but is not ACTIVE, for example revoked after
                    // the OTA was issued, also blocks redemption.
                    if (referenceTokenOpt.get().getState() != TokenState.ACTIVE) {
                        throw TokenNotFoundException.withReferenceTokenRevoked(otaReferenceTokenId);
                    }
                    return new TokenPair(otaTokenInfo, referenceTokenOpt.get());
                }, executor);
    }

    private CompletableFuture<JwtTokenValueAndIdPair> createAndSignJwtToken(String tenantId, Token otaToken) {
        // The id is created up front so the same value lands in the JWT body, the returned pair,
        // and later the stored token's id.
        String jwtTokenId = UUID.randomUUID().toString();
        log.debug("Constructing and signing redeemed token");
        return CompletableFuture.supplyAsync(() -> {
            // Claims come from the OTA's stored context, not from the reference token.
            Set<Map.Entry<String, Object>> claims = ((OneTimeTokenContext) otaToken.getContext()).getClaims();
            return JwtTokenBuilder.builder()
                    .buildHeader(DEFAULT_JWT_SIGNING_ALGORITHM)
                    .buildBody(claims, jwtTokenId)
                    .build();
        }, executor)
                .exceptionally(t -> {
                    log.error("error during Jwt token creation, ota token id: {}.", otaToken.getTokenId(), t);
                    throw TokenRedemptionException.withJwtCreation(t);
                })
                .thenComposeAsync(jwtToken ->
                                tokenSigningService.signContent(tenantId, jwtToken.getContentToBeSigned())
                                        .thenApply(signedToken -> {
                                            // The signature is attached to the built JWT, and
                                            // getToken then yields the complete signed value that
                                            // is returned to the caller.
                                            jwtToken.withSignature(signedToken);
                                            return new JwtTokenValueAndIdPair(jwtToken.getToken(), jwtTokenId);
                                        })
                                        .exceptionally(t -> {
                                            log.error("error during Jwt token signing, jwt token id: {}.", jwtTokenId, t);
                                            throw TokenRedemptionException.withJwtSigningFailure(t);
                                        }),
                        executor);
    }

    private CompletableFuture<Pair<String, Token>> addNewTokenToDb(Token referenceToken,
                                                                   JwtTokenValueAndIdPair jwtTokenAndId,
                                                                   FingerprintMetadata fingerprintMetadata) {
        log.debug("Saving redeemed token to database");
        // copy the metadata of reference token to idm token
        return CompletableFuture.supplyAsync(() -> createTokenByCopy(referenceToken)
                        .withTokenId(jwtTokenAndId.getTokenId())
                        .withFingerprintMetadata(fingerprintMetadata), executor)
                .thenComposeAsync(generatedToken -> tokenDataService.add(generatedToken), executor)
                .thenApply(newTokenInfo -> Pair.of(jwtTokenAndId.getSignedToken(), newTokenInfo))
                .exceptionally(t -> {
                    throw TokenRedemptionException.withNewTokenCreation(t);
                });
    }

    private CompletableFuture<Void> deleteOtaInDb(String tenantId, String otaTokenId) {
        return tokenDataService.deleteOta(tenantId, otaTokenId)
                .thenAccept(tokenDeletionCount -> {
                    // A count other than 1, such as 0 when no row was removed, is only logged.
                    // Redemption still succeeds because the new token is already saved.
                    if (tokenDeletionCount.intValue() != 1) {
                        log.warn("Error deleting ota token with tokenId {} ", otaTokenId);
                    }
                });
    }

    // Used to directly return the token generated during redemption to caller
    private CompletableFuture<GeneratedToken> createGeneratedToken(String tenantId,
                                                                   String userAgent,
                                                                   String jwtToken,
                                                                   Token newToken,
                                                                   String originalTokenId) {
        // The cookie max age is derived from the new token's expiry, which is copied from the
        // reference token.
        return calculateCookieMaxAge(tenantId, userAgent,
                newToken.getExpires().toEpochSecond(ZoneOffset.UTC))
                .thenApplyAsync(maxAgeOpt ->
                        new GeneratedToken(jwtToken, newToken.getTokenType(), originalTokenId, maxAgeOpt.orElse(null)),
                        executor);
    }

    @VisibleForTesting
    CompletableFuture<Optional<Integer>> calculateCookieMaxAge(String tenantId,
                                                               String userAgent,
                                                               Long tokenExpiryInSeconds) throws AuthTokenException {
        // A null result from the check counts as no persistent cookie, because only Boolean.TRUE
        // passes the test below.
        return isUsePersistenceCookie(tenantId, userAgent)
                .thenApplyAsync(persistCookie -> {
                    if (Boolean.TRUE.equals(persistCookie)) {
                        Long currentEpochInSeconds = LocalDateTime.now(Clock.systemUTC()).toEpochSecond(ZoneOffset.UTC);
                        // Seconds left until the token expires. For example, expiry 1,000,000 and
                        // now 999,400 give a max age of 600; an already expired token gives a
                        // negative value.
                        return Optional.of((int) (tokenExpiryInSeconds - currentEpochInSeconds));
                    }
                    return Optional.empty();
                }, executor);
    }

    @VisibleForTesting
    LocalDateTime getOtaExpiry(int ttl, long authTokenExpiryEpochSeconds) {
        // The OTA lives ttl seconds unless the caller's token expires sooner. For example, with
        // now = T and ttl = 300, an auth token expiring at T+120 gives T+120, and one expiring at
        // T+900 gives T+300.
        LocalDateTime otaExpiry = LocalDateTime.now(Clock.systemUTC()).plusSeconds(ttl);
        LocalDateTime authTokenExpiry = LocalDateTime.ofEpochSecond(authTokenExpiryEpochSeconds, 0, ZoneOffset.UTC);
        if (authTokenExpiry.isBefore(otaExpiry)) {
            otaExpiry = authTokenExpiry;
        }
        return otaExpiry;
    }

    @VisibleForTesting
    Token validateOneTimeToken(String tenantId, String identifier, OneTimeAccessToken otaTokenValue, Token otaTokenInfo) {
        log.debug("Found one time token in database, verifying salted hash of secret");
        // The secret is checked before the state. A wrong secret therefore yields
        // InvalidOtaTokenException even for an OTA that is no longer ACTIVE.
        boolean isValid = saltedHashUtil.verifyDataWithHash(
                otaTokenValue.getSecret(),
                ((OneTimeTokenContext) otaTokenInfo.getContext()).getSecretSaltedHash(),
                identifier,
                tenantId
        );
        if (!isValid) {
            throw InvalidOtaTokenException.withMismatchSaltOrResource(otaTokenInfo.getTokenId(), identifier);
        }
        log.debug("verifying one time token is active");
        // A correct secret on a token that is not ACTIVE is reported as a revoked OTA, not as a
        // bad secret.
        if (otaTokenInfo.getState() != TokenState.ACTIVE) {
            throw TokenNotFoundException.withOtaTokenRevoked(otaTokenInfo.getTokenId());
        }
        return otaTokenInfo;
    }

    @VisibleForTesting
    CompletableFuture<Boolean> isUsePersistenceCookie(String tenantId,
                                                      @Nullable String userAgent) {
        // A missing user agent skips both the device check and the config lookup.
        if (userAgent == null) {
            return CompletableFuture.completedFuture(Boolean.FALSE);
        }
        // Each entry is compared against the whole user-agent string with equalsIgnoreCase, so
        // "ipad" matches IPAD.
        return CompletableFuture.supplyAsync(() -> MOBILE_DEVICES.stream().anyMatch(userAgent::equalsIgnoreCase), executor)
                .thenComposeAsync(isMobileDevice -> {
                    // For non-mobile agents the tenant config is never read.
                    if (Boolean.FALSE.equals(isMobileDevice)) {
                        return CompletableFuture.completedFuture(Boolean.FALSE);
                    }
                    // Only mobile agents consult the tenant setting, and its value decides the
                    // outcome.
                    return configOperations.getTenantConfigItem("vidm", tenantId, ISSUE_PERSISTENCE_COOKIE, true)
                            .thenApply(tenantConfigItemMedia -> Boolean.parseBoolean(tenantConfigItemMedia.getValue()));
                }, executor)
                .exceptionally(t -> {
                    log.warn("Exception during checking if persistent cookie is needed for tenant: {} , user agent: {} ", tenantId, userAgent, t);
                    return Boolean.FALSE;
                });
    }


    // This setter is here to help during unit testing
    @VisibleForTesting
    void setSaltedHashUtil(SaltedHashUtil saltedHashUtil) {
        this.saltedHashUtil = saltedHashUtil;
    }

    @VisibleForTesting
    Token createTokenByCopy(Token existingToken) {
        // Copies the reference token's client, tenant, context, expiry, idle TTL, type, user and
        // reference id, and stamps a fresh creation time. Token id, state and fingerprint metadata
        // are not copied; addNewTokenToDb sets the id and fingerprint metadata after this call.
        return new Token()
                .withOauthClientId(existingToken.getOauthClientId())
                .withTenantId(existingToken.getTenantId())
                .withContext(existingToken.getContext())
                .withCreatedDate(LocalDateTime.now(Clock.systemUTC()))
                .withExpires(existingToken.getExpires())
                .withIdleTtlMinutes(existingToken.getIdleTtlMinutes())
                .withTokenType(existingToken.getTokenType())
                .withUserId(existingToken.getUserId())
                .withReferenceTokenId(existingToken.getReferenceTokenId());
    }

    private OneTimeTokenContext convertOneTimeTokenContext(Object contextObject) {
        // Jackson maps the stored context's fields onto OneTimeTokenContext by property name.
        return DatabindCodec.mapper().convertValue(contextObject, OneTimeTokenContext.class);
    }

    private void auditOtaGeneration(String tenantId,
                                    String resource,
                                    int ttlInSeconds,
                                    @Nullable Throwable throwable) {
        // A null throwable means generation succeeded, so no error message is recorded.
        if (throwable == null) {
            auditService.auditOneTimeTokenGeneration(tenantId, resource, ttlInSeconds, true, Optional.empty());
        } else {
            auditService.auditOneTimeTokenGeneration(tenantId, resource, ttlInSeconds, false,
                    ExceptionMessageUtil.getExceptionMessage(throwable));
        }
    }

    private void auditOtaRedemption(String tenantId, String resource,
                                    @Nullable GeneratedToken generatedToken,
                                    @Nullable Throwable throwable) {
        // Success is recorded only when there is no throwable and a token was produced.
        if (throwable == null && generatedToken != null) {
            // The signed JWT is parsed back so the audit context can name the actor the token was
            // issued for.
            AuthToken authToken = new AuthToken(generatedToken.getToken());
            try {
                AuditContext.getOrCreate()
                        .withTenantId(tenantId)
                        .withUserName(authToken.getUserName())
                        .withUserId(asInteger(authToken.getUserId()))
                        .withUserUUID(authToken.getSubject())
                        .withUserDomain(authToken.getDomain())
                        .withActorOperator(authToken.hasScope(SCOPE_OPERATOR))
                        .withClientId(authToken.getClientId())
                        .withDeviceId(authToken.getDeviceId())
                        .withWorkspaceId(authToken.getWorkspaceId());
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException while filling the actor details is only logged, and
                // the redemption is still audited as successful.
                log.warn("error in setting tokenRedemptionActorInfo ", e);
            }
            auditService.auditOneTimeTokenRedemption(tenantId, resource, true, Optional.empty());
        } else {
            auditService.auditOneTimeTokenRedemption(tenantId, resource, false,
                    ExceptionMessageUtil.getExceptionMessage(throwable));
        }
    }

    /**
     * Return null on any failure.
     */
    private Integer asInteger(String value) {
        try {
            // Integer.valueOf throws NumberFormatException for null or non-numeric text, so "42"
            // gives 42 while "abc" or a missing user id gives null.
            return Integer.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }
}
