/*
 * Validates a Token asynchronously through a fixed chain: expiry, then signature, then an optional
 * revocation check, then fingerprint. Each failed step short-circuits to false, and every failure
 * except expiry logs a warning and records a failure metric. Revocation answers for service tokens
 * (root tenant, "system" scope, SERVICE principal) are cached by token id, so repeat checks within
 * the TTL skip the gateway, while other tokens always ask the gateway. Service-token revocation
 * can be skipped entirely through a system property read at construction or through
 * withServiceTokenRevocationCheckDisabled. SynchronousAuthTokenValidator blocks on the same
 * futures with a timeout, turning failures into false or empty.
 */
package com.vmware.vidm.common.auth.token;

import static com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil.TokenValidationFailure.FINGERPRINT_VALIDATION_FAILED;
import static com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil.recordTokenValidationFailure;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vidm.common.auth.token.AuthTokenServerGateway.RevocationCheckResult;
import com.vmware.vidm.common.auth.token.fingerprint.AuthRequestContext;
import com.vmware.vidm.common.auth.token.fingerprint.AuthTokenFingerprintValidatorService;
import com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for token validation.
 */
@ParametersAreNonnullByDefault
public class AuthTokenValidator {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenValidator.class);
    /**
     * With the property unset, service-token revocation checks are on, because the default passed
     * to getProperty is "false".
     */
    public static final String SYSTEM_PROPERTY_SERVICE_TOKEN_REVOCATION_CHECK_DISABLED =
            "vidm.service.token.revocation.check.disabled";

    /**
     * Values for the checkRevoked argument of isValid; the shorter overloads, synchronous ones
     * included, pass CHECK_REVOCATION.
     */
    public static final boolean CHECK_REVOCATION = true;
    public static final boolean DONT_CHECK_REVOCATION = false;

    /**
     * Boxed results handed to completedFuture and returned from the thenApply stages of isValid.
     */
    public static final Boolean IS_NOT_VALID = false;
    public static final Boolean IS_VALID = true;

    /**
     * 5 minutes expressed as 300, read together with DEFAULT_CACHE_TTL_UNIT as 300 seconds.
     */
    private static final long DEFAULT_REVOCATION_CHECK_CACHE_TTL = TimeUnit.MINUTES.toSeconds(5);
    private static final TimeUnit DEFAULT_CACHE_TTL_UNIT = TimeUnit.SECONDS;
    /**
     * 2 seconds as 2000 ms, the wait used by synchronous() with no argument.
     */
    private static final long DEFAULT_SYNCHRONOUS_OP_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis( 2 );

    private final AuthTokenServerGateway authTokenServerGateway;
    private final AuthTokenSignatureValidator authTokenSignatureValidator;
    /**
     * Keyed by token id; isRevoked only writes service-token answers that were not ERROR, and
     * isRevokedInCache only reads it for service tokens.
     */
    private final Cache<UUID, Boolean> revocationCheckResultCache;
    /**
     * May be null, or may return null; ofNullable(...).map(Supplier::get) then gives an empty
     * Optional, so isServiceToken is false and neither caching nor the service-token skip applies.
     */
    private final Supplier<String> rootTenantIdSupplier;    
    private final MetricsPublisher metricsPublisher;
    /**
     * Not final because withServiceTokenRevocationCheckDisabled can change it after construction.
     */
    private boolean isServiceTokenRevocationCheckDisabled;
    private final AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService;

    public AuthTokenValidator(final AuthTokenServerGateway authTokenServerGateway,
                              final AuthTokenSignatureValidator authTokenSignatureValidator,
    				          final Supplier<String> rootTenantIdSupplier,
                              final MetricsPublisher metricsPublisher,
                              final AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService) {
        // Uses the default 300-second revocation cache TTL.
        this(authTokenServerGateway, 
        	 authTokenSignatureValidator, 
        	 rootTenantIdSupplier, 
        	 metricsPublisher,
                 authTokenFingerprintValidatorService,
        	 DEFAULT_REVOCATION_CHECK_CACHE_TTL, 
        	 DEFAULT_CACHE_TTL_UNIT);
    }

    public AuthTokenValidator(final AuthTokenServerGateway authTokenServerGateway,
                              final AuthTokenSignatureValidator authTokenSignatureValidator,
                              final Supplier<String> rootTenantIdSupplier,
                              final MetricsPublisher metricsPublisher,
                              final AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService,
                              final long revocationCacheTTL,
                              final TimeUnit timeUnit) {
        this.authTokenServerGateway = authTokenServerGateway;
        this.authTokenSignatureValidator = authTokenSignatureValidator;
        this.rootTenantIdSupplier = rootTenantIdSupplier;
        this.metricsPublisher = metricsPublisher;
        // expireAfterWrite drops an entry a fixed time after its put, whether or not it is read,
        // so a cached "not revoked" answer is reused for up to the TTL.
        this.revocationCheckResultCache = CacheBuilder.newBuilder().expireAfterWrite(revocationCacheTTL, timeUnit).build();
        // Read once per instance; only "true" (any case) disables the check, and any other text
        // parses to false.
        this.isServiceTokenRevocationCheckDisabled = Boolean.parseBoolean(
        		System.getProperty(SYSTEM_PROPERTY_SERVICE_TOKEN_REVOCATION_CHECK_DISABLED, Boolean.FALSE.toString()));
        this.authTokenFingerprintValidatorService = authTokenFingerprintValidatorService;
    }

    /**
     * Replaces the value read from the system property and returns this same instance so it can be
     * chained after construction.
     */
    public AuthTokenValidator withServiceTokenRevocationCheckDisabled(boolean isServiceTokenRevocationCheckDisabled) {
		this.isServiceTokenRevocationCheckDisabled = isServiceTokenRevocationCheckDisabled;
		return this;
	}

    /**
     * Checks if token is valid and if it's revoked. Always checks revocation.
     */
    public CompletableFuture<Boolean> isValid(Token authToken, AuthRequestContext authRequestContext) {
        return isValid(authToken, authRequestContext, CHECK_REVOCATION);
    }

    /**
     * Checks if token is valid, valid signature and optionally it's revoked.
     *
     * @param authToken       token to validate
     * @param checkRevoked    if true, checks revocation using server
     * @return CompletableFuture valid boolean signaling result of validation
     */
    public CompletableFuture<Boolean> isValid(Token authToken, AuthRequestContext authRequestContext, boolean checkRevoked) {
        // Checked first and synchronously, so an expired token never reaches signature, revocation
        // or fingerprint work and records no metric.
        if (authToken.isExpired()) {
            log.debug("Invalid AuthToken - token expired [TenantId: {} TokenId: {}]",
                    authToken.getTenantId(),
                    authToken.getTokenId());
            return completedFuture(IS_NOT_VALID);
        }

        // Each stage passes IS_NOT_VALID down to the next thenCompose, which forwards it without
        // doing its own work.
        return isValidSignature(authToken)
                .thenCompose(isValid -> {
                    if (!isValid) {
                        log.warn("Invalid AuthToken - token signature invalid [TenantId: {} TokenId: {}]",
                                authToken.getTenantId(),
                                authToken.getTokenId());
                        recordTokenValidationFailure(metricsPublisher,
                                TokenMetricsUtil.TokenValidationFailure.SIGNATURE_VALIDATION_FAILED);
                        return completedFuture(IS_NOT_VALID);
                    }

                    // Skipping revocation does not skip the fingerprint stage that follows.
                    if (!checkRevoked) {
                        log.debug("Revocation token skipped. [TenantId: {}, TokenId: {}]",
                                authToken.getTenantId(),
                                authToken.getTokenId());
                        return completedFuture(IS_VALID);
                    }
                    // The root tenant id is fetched from the supplier on each call; the skip needs
                    // both a service token and the disabled flag.
                    if (isServiceToken(authToken, ofNullable(rootTenantIdSupplier).map(Supplier::get)) && isServiceTokenRevocationCheckDisabled) {
            			log.debug("Revocation token skipped for SYSTEM token. [TokenId: {}, Principal: {}]",
                                authToken.getTokenId(),
            					authToken.getPrincipal());
            			return CompletableFuture.completedFuture(IS_VALID);
            		} else {
            			// A cache hit, which only happens for service tokens, avoids the gateway;
            			// on a miss the gateway call in isRevoked also fills the cache.
            			return isRevokedInCache(authToken)
                        .orElseGet(() -> isRevoked(authToken))
                        .thenApply(isRevoked -> {
                            // TRUE.equals means only an explicit true fails here; a null counts as
                            // not revoked.
                            if (TRUE.equals(isRevoked)) {
                                log.warn("Invalid AuthToken - token revoked: [TenantId: {}, TokenId: {}]",
                                        authToken.getTenantId(),
                                        authToken.getTokenId());
                                recordTokenValidationFailure(metricsPublisher,
                                        TokenMetricsUtil.TokenValidationFailure.REVOKED);
                                return IS_NOT_VALID;
                            }
                            return IS_VALID;
                        });
            		}	
                }).thenCompose(isValid -> {
                    // A failure from signature or revocation skips the fingerprint call entirely.
                    if (!isValid) {
                        return completedFuture(IS_NOT_VALID);
                    }

                    return authTokenFingerprintValidatorService.isValidFingerprint(authToken, authRequestContext)
                            .thenApply(isValidFingerprint -> {
                                // Only an explicit false fails; a null fingerprint result passes
                                // as valid.
                                if (FALSE.equals(isValidFingerprint)) {
                                    log.warn("Invalid AuthToken - Fingerprint validation failed: [TenantId: {}, TokenId: {}]",
                                            authToken.getTenantId(),
                                            authToken.getTokenId());

                                    recordTokenValidationFailure(metricsPublisher, FINGERPRINT_VALIDATION_FAILED);

                                    return IS_NOT_VALID;
                                }

                                return IS_VALID;
                            });

                });
    }

	/**
	 * Delegates to the signature validator; the composite subclass returns its external issuer map
	 * here.
	 */
	public Map<String, ExternalAuthTokenIssuer> getTrustedExternalAuthTokenIssuerMap() {
		return authTokenSignatureValidator.getTrustedExternalAuthTokenIssuerMap();
	}

	/**
	 * An empty result means "ask the gateway"; it is empty for every non-service token and for a
	 * cache miss, and present only for a cached service-token answer.
	 */
	private Optional<CompletableFuture<Boolean>> isRevokedInCache(Token authToken) {
		if (isServiceToken(authToken, ofNullable(rootTenantIdSupplier).map(Supplier::get))) {
			Optional<Boolean> cachedRevocationCheck = Optional
					.ofNullable(revocationCheckResultCache.getIfPresent(authToken.getTokenId()));

			if (cachedRevocationCheck.isPresent()) {
				log.debug("GET - Cached Revocation check result [TokenId: {} , isRevoked: {}]", 
							authToken.getTokenId(), cachedRevocationCheck.get());
				return Optional.of(CompletableFuture.completedFuture(cachedRevocationCheck.get()));
			}
		}

		return Optional.empty();
	}

    /**
     * Tries local validation first for max age, if not expired then it tries to validate auth token
     * local + remote.
     *
     * @param authToken    token to validate
     * @param issuedTtl    max age issued value
     * @param authTimeTtl  max age auth time value
     * @param checkRevoked if true, checks revocation using server
     * @return CompletableFuture valid boolean signaling result of validation
     */
    public CompletableFuture<Boolean> isValid(final Token authToken,
                                              final AuthRequestContext authRequestContext,
                                              @Nullable final Long issuedTtl,
                                              @Nullable final Long authTimeTtl,
                                              final boolean checkRevoked) {
        // Compared with currentTime() in epoch seconds, so issued, authTime and both TTLs must
        // share that unit. Example: issued 1000, issuedTtl 300: now 1300 passes, now 1301 is
        // invalid because the test is a strict >.
        if (issuedTtl != null) {
            if (currentTime() > authToken.getIssued() + issuedTtl) {
                return completedFuture(IS_NOT_VALID);
            }
        }

        if (authTimeTtl != null) {
            if (currentTime() > authToken.getAuthTime() + authTimeTtl) {
                return completedFuture(IS_NOT_VALID);
            }
        }

        // Runs only after both optional age checks pass; a null TTL skips its check.
        return isValid(authToken, authRequestContext, checkRevoked);
    }

    /**
     * @return boolean which indicates whether provided token was revoked.
     */
    public CompletableFuture<Boolean> isRevoked(Token authToken) {
        // Only REVOKED counts as revoked; any other result, ERROR included, yields false.
        return authTokenServerGateway.isRevoked(authToken)
                .thenApply(result -> {
                    boolean isRevoked = RevocationCheckResult.REVOKED.equals(result);
                    // ERROR answers are not cached, so the next call asks the gateway again; only
                    // service tokens are cached.
                    if (!RevocationCheckResult.ERROR.equals(result) && isServiceToken(authToken, ofNullable(rootTenantIdSupplier).map(Supplier::get))) {
                        log.debug("PUT - Cached Revocation check result [TokenId: {} , isRevoked: {}]",
                                    authToken.getTokenId(), isRevoked);
                    	revocationCheckResultCache.put(authToken.getTokenId(), isRevoked);
                    }
                    return isRevoked;
                });
    }

    /**
     * True only when the root id is present and not blank, equals the token's tenant id ignoring
     * case, and the token has the "system" scope with principal type SERVICE (any case).
     */
    public static boolean isServiceToken(Token authToken, Optional<String> optionalRootTenantId) {
        return optionalRootTenantId.filter(StringUtils::isNotBlank)
                .filter(rootTenantId -> StringUtils.equalsIgnoreCase(rootTenantId, authToken.getTenantId()))
	            .filter(rootTenantId -> authToken.hasScope("system")
                        && "SERVICE".equalsIgnoreCase(authToken.getPrincipalType())).isPresent();
    }

    /**
     * Same tests as isServiceToken but with the "cross-tenant" scope; nothing in the validation
     * chain calls it.
     */
    public static boolean isCrossTenantScopedToken(Token authToken, Optional<String> optionalRootTenantId) {
        return optionalRootTenantId.filter(StringUtils::isNotBlank)
                .filter(rootTenantId -> StringUtils.equalsIgnoreCase(rootTenantId, authToken.getTenantId()))
                .filter(rootTenantId -> authToken.hasScope("cross-tenant")
                        && "SERVICE".equalsIgnoreCase(authToken.getPrincipalType())).isPresent();
    }

    /**
     * Unlike the two helpers above, this one checks no blank value, scope or principal type; it
     * only compares tenant ids ignoring case, with an absent root id replaced by an empty string.
     */
    public static boolean isTokenFromRootTenant(Token authToken, Optional<String> optionalRootTenantId) {
        return StringUtils.equalsIgnoreCase(optionalRootTenantId.orElse(""), authToken.getTenantId());
    }

    /**
     * Each call makes a new wrapper bound to this validator, sharing its cache, flag and gateway.
     */
    public SynchronousAuthTokenValidator synchronous(long timeoutMillis) {
        return new SynchronousAuthTokenValidator(timeoutMillis);
    }

    public SynchronousAuthTokenValidator synchronous() {
        return new SynchronousAuthTokenValidator(DEFAULT_SYNCHRONOUS_OP_TIMEOUT_MILLIS);
    }

    /**
     * Non-static inner class, so its methods run the enclosing instance's asynchronous logic and
     * then block on it.
     */
    public class SynchronousAuthTokenValidator {
        private final long timeoutMillis;

        private SynchronousAuthTokenValidator(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }

        public boolean isValid(Token token, AuthRequestContext authRequestContext) {
            return isValid(token, authRequestContext, CHECK_REVOCATION);
        }

        /**
         * Blocks the caller for up to timeoutMillis. Timeouts, interruption and failures of the
         * future are logged and give false, and a null result also gives false.
         */
        public boolean isValid(Token token, AuthRequestContext authRequestContext, boolean checkRevoked) {
            try {
                return Optional.ofNullable(
                        AuthTokenValidator.this.isValid(token, authRequestContext, checkRevoked)
                                .get(timeoutMillis, TimeUnit.MILLISECONDS) //block.
                ).orElse(false);
            } catch (Exception ex) {
                log.error("Exception when trying to validate token [TokenId: " + token.getTokenId() + "]", ex);
                return false;
            }
        }

        /**
         * Follows the same cache-then-gateway path as the async chain but ignores the
         * service-token skip flag. An empty result means timeout or failure, so callers can tell
         * "unknown" apart from "not revoked".
         */
        public Optional<Boolean> isRevoked(Token token) {
            try {
            	return isRevokedInCache(token)
                        .orElseGet(() -> AuthTokenValidator.this.isRevoked(token))
        		        .thenApply(Optional::ofNullable)
                        .get(timeoutMillis, TimeUnit.MILLISECONDS); //block.
            } catch (Exception ex) {
                log.error("Exception when trying to validate token [TokenId: " + token.getTokenId() + "]", ex);
            }

            return empty();
        }
    }

    /**
     * Protected so tests can override signature checking without a real signature validator.
     */
    @VisibleForTesting
    protected CompletableFuture<Boolean> isValidSignature(Token authToken) {
        return authTokenSignatureValidator.isValidSignature(authToken);
    }

    /**
     * Epoch seconds, truncated by integer division.
     */
    private long currentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    @VisibleForTesting
	AuthTokenServerGateway getAuthTokenServerGateway() {
		return authTokenServerGateway;
	}
}
