package com.vmware.vidm.common.auth.token;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.common.auth.AuthTokenAlgorithm;
import com.vmware.vidm.common.auth.AuthTokenKey;
import com.vmware.vidm.common.auth.token.provider.AuthTokenSecurityProvider;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;

import jakarta.annotation.Nonnull;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.util.ECUtil;

/**
 * Turns the answers of the two callback services into typed results. JWK data becomes an
 * AuthTokenPublicKey, and Optional answers or failures become a RevocationCheckResult.
 */
public class AuthTokenServerGateway {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenServerGateway.class);

    private static final String RSA_ALG = "RSA";
    private static final String EC_ALG = "EC";

    private AuthTokenSecurityProvider provider;
    private AuthTokenPublicKeyService authTokenPublicKeyService;
    private AuthTokenRevocationCheckService authTokenRevocationCheckService;

    /**
     * Defines the revocation check result.
     */
    public enum RevocationCheckResult {

        /**
         * Some error occurred while doing the revocation check.
         */
        ERROR,

        /**
         * Token not found in revocation index. This may be because token was
         * purposely deleted from the server or for other reasons.
         */
        NOT_FOUND,

        /**
         * Token is revoked.
         */
        REVOKED,

        /**
         * Token is not revoked.
         */
        NOT_REVOKED,
    }

    /**
     * Create an instance of this class which is responsible for
     * checking if an auth token is revoked.
     *
     * @param publicKeySupportService the real implementation of the public key fetch service
     * @param revocationCheckSupportService the real implementation of the revocation check service
     * @param provider the security provider
     */
    public AuthTokenServerGateway(
        @Nonnull AuthTokenPublicKeyService publicKeySupportService,
        @Nonnull AuthTokenRevocationCheckService revocationCheckSupportService,
        @Nonnull final AuthTokenSecurityProvider provider
    ) {
        Preconditions.checkNotNull(publicKeySupportService);
        Preconditions.checkNotNull(revocationCheckSupportService);
        Preconditions.checkNotNull(provider);

        authTokenPublicKeyService = publicKeySupportService;
        authTokenRevocationCheckService = revocationCheckSupportService;
        this.provider = provider;
    }

    /**
     * Check against authentication server if token has been revoked. This guarantees that
     * the latest value of token is used. Expect this method call to always result
     * in server hit.
     *
     * @param authToken The token to check revocation status for
     * @return A future which will supply the revocation status when complete.
     */
    public CompletableFuture<RevocationCheckResult> isRevoked(@Nonnull final Token authToken) {

        return authTokenRevocationCheckService.isRevoked(authToken)
            .thenApply(isRevoked -> {
                RevocationCheckResult result;
                if (isRevoked.isPresent()) {
                    // A present value maps to REVOKED or NOT_REVOKED. An empty answer is reported
                    // as ERROR, not NOT_FOUND.
                    result = isRevoked.get() ? RevocationCheckResult.REVOKED : RevocationCheckResult.NOT_REVOKED;
                } else {
                    result = RevocationCheckResult.ERROR;
                }

                logRevocationResult(authToken.getTokenId(), result);
                return result;
            })
            .exceptionally(exception -> {
                // The exception seen here may be wrapped by the future chain, so the type check
                // uses the cleansed exception. Anything thrown in the thenApply above also ends
                // here as ERROR.
                Throwable cause = ExceptionUtils.cleanse(exception);

                // NOT_FOUND is a result for an unknown token id, not a failure, so it is logged
                // only at debug level.
                if (cause instanceof ScNotFoundException) {
                    logRevocationResult(authToken.getTokenId(), RevocationCheckResult.NOT_FOUND);
                    return RevocationCheckResult.NOT_FOUND;
                } else {
                    log.error("Revocation check failed [TokenId: {}] - ", authToken.getTokenId(), exception);
                    logRevocationResult(authToken.getTokenId(), RevocationCheckResult.ERROR);
                    return RevocationCheckResult.ERROR;
                }
            });
    }

    /**
     * Makes a call to an external service to retrieve the latest public key for specified tenant.
     *
     * @param tenant tenant for which the public key should be returned
     * @return the public key for the specified tenant
     * @throws AuthTokenException if fetching the public key from the specified tenant results in an error
     */
    @Nonnull
    public CompletableFuture<AuthTokenPublicKey> getPublicKey(@Nonnull final String tenant) throws AuthTokenException {
        // A failed or empty fetch arrives as null, and its cause is logged only in
        // getJwkForTenant. AuthTokenException is thrown inside this function, so it must be
        // unchecked. It completes the future exceptionally.
        return getJwkForTenant(tenant).thenApply(authTokenKey -> {
            // A null key means fetching it from the tenant failed.
            if (authTokenKey == null) {
                throw new AuthTokenException("Couldn't get public key from publicKeyUrl for : " + tenant);
            }
            long publicKeyId;
            try {
                // The kid must be a base-10 long: "42" parses to 42, while "a1" or a null kid fail
                // here. The validator compares it with the token's issued value to order keys.
                publicKeyId = Long.parseLong(authTokenKey.getKid(), 10);
            } catch (NumberFormatException e) {
                throw new AuthTokenException("Tenant public key had invalid key id value: " + authTokenKey.getKid());
            }
            // createPublicKeyFromJwk is evaluated first and rejects every alg except RSA and EC.
            // Those two then map to RS256 and ES256.
            return new AuthTokenPublicKey(createPublicKeyFromJwk(authTokenKey),
                                          convertAlgToJwsAlg(authTokenKey.getAlg()),
                                          publicKeyId);
        });
    }

    /**
     * @param tenant the tenant to fetch the public key from.
     * @return a CompletableFuture that will supply an AuthTokenKey when it completes. In the event that an exception
     * occurs, it will supply null.
     * @throws AuthTokenException when fetching the AuthTokenKey fails
     */
    private CompletableFuture<AuthTokenKey> getJwkForTenant(@Nonnull final String tenant) throws AuthTokenException {
        return authTokenPublicKeyService.getPublicKey(tenant)
            .exceptionally(e -> {
                log.error("Couldn't get suite token public key from tenant.", e);
                // Every failure is folded into an empty Optional, so the caller sees one null
                // case. The cause exists only in this log entry.
                return Optional.empty();
            })
            .thenApply(key -> key.orElse(null));
    }

    /**
     * Creates a PublicKey instance based on the input AuthTokenKey.
     *
     * @param authTokenKey the auth token
     * @throws IllegalArgumentException if the parameters are in bad-format for the algorithms specified
     */
    @Nonnull
    private PublicKey createPublicKeyFromJwk(
        @Nonnull final AuthTokenKey authTokenKey
    ) throws AuthTokenException {

        final String algorithm = authTokenKey.getAlg();

        KeySpec keySpec;
        // The match ignores case. JCA algorithm names are case-insensitive too, so "rsa" also
        // works in KeyFactory.getInstance.
        if (StringUtils.equalsIgnoreCase(RSA_ALG, algorithm)) {
            keySpec = createRsaKeyspec(authTokenKey);
        } else if (StringUtils.equalsIgnoreCase(EC_ALG, algorithm)) {
            keySpec = createEcKeyspec(authTokenKey);
        } else {
            throw new AuthTokenException("Unsupported algorithm in JWK: " + algorithm);
        }

        try {
            return getPublicKey(algorithm, keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new AuthTokenException("Could not parse suite "
                                         + "token public key from JWK: bad algorithm " + algorithm, e);
        } catch (InvalidKeySpecException e) {
            throw new AuthTokenException("Could not parse suite "
                                         + "token public key from JWK: bad key spec.", e);
        }
    }

    @VisibleForTesting
    PublicKey getPublicKey(String algorithm, KeySpec keySpec)
        throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key factory comes from the configured provider, not from the default lookup. If that
        // provider lacks the algorithm, NoSuchAlgorithmException is thrown.
        return KeyFactory.getInstance(algorithm, provider.getProvider()).generatePublic(keySpec);
    }

    @Nonnull
    private KeySpec createRsaKeyspec(
        @Nonnull final AuthTokenKey authTokenKey
    ) {
        // new BigInteger(String) reads base-10 digits, so mod and exp must be decimal strings, for
        // example exp "65537". Other text throws NumberFormatException, and null throws
        // NullPointerException.
        return new RSAPublicKeySpec(
            new BigInteger(authTokenKey.getMod()),
            new BigInteger(authTokenKey.getExp()));
    }

    @Nonnull
    private KeySpec createEcKeyspec(
        @Nonnull final AuthTokenKey authTokenKey
    ) {
        // x and y follow the same rule: they must be decimal strings.
        final ECPoint ecPoint =
            new ECPoint(
                new BigInteger(authTokenKey.getX()),
                new BigInteger(authTokenKey.getY()));

        // The crv name is resolved against the JCE provider from SecurityProviderHelper. This is a
        // different provider lookup from the one used for KeyFactory.
        final ECParameterSpec parameterSpec = ECUtil
            .getECParameterSpec(SecurityProviderHelper.getJceProvider(), authTokenKey.getCrv());

        return new ECPublicKeySpec(ecPoint, parameterSpec);
    }

    @Nonnull
    private AuthTokenAlgorithm convertAlgToJwsAlg(
        @Nonnull final String alg
    ) throws AuthTokenException {
        try {
            // The key family maps to one fixed JWS algorithm, RSA to RS256 and EC to ES256,
            // whatever the key size or curve.
            if (RSA_ALG.equalsIgnoreCase(alg)) {
                return AuthTokenAlgorithm.RS256;
            } else if (EC_ALG.equalsIgnoreCase(alg)) {
                return AuthTokenAlgorithm.ES256;
            } else {
                // valueOf is case-sensitive and must name an AuthTokenAlgorithm constant exactly.
                return AuthTokenAlgorithm.valueOf(alg);
            }
        } catch (IllegalArgumentException e) {
            log.error("Invalid JWS algorithm: " + alg, e);
            throw new AuthTokenException("Invalid JWS algorithm: " + alg);
        }
    }

    private static void logRevocationResult(final UUID id, final RevocationCheckResult result) {
        log.debug("Token Revocation Check - [TokenId: {} , Result: {}] ", id, result);
    }
}
