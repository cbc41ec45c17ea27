package com.vmware.vidm.common.auth.token;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil;
import com.vmware.vidm.common.auth.token.provider.AuthTokenSecurityProvider;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import jakarta.annotation.Nonnull;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class to take a Token and do the nuts and bolts checks on it.
 */
public class AuthTokenSignatureValidator {

    private static final Logger log =
        LoggerFactory.getLogger(AuthTokenSignatureValidator.class);
    private static final Map<String, ExternalAuthTokenIssuer> DUMMY_MAP = Map.of();

    private final AuthTokenSecurityProvider provider;
    private final AuthTokenPublicKeyCache authTokenPublicKeyCache;
    private final SignatureVerifier signatureVerifier;
    private final MetricsPublisher metricsPublisher;
    protected ExternalAuthTokenIssuers trustedExternalAuthTokenIssuers = null;

    public AuthTokenSignatureValidator(
        @Nonnull final AuthTokenSecurityProvider provider,
        @Nonnull final AuthTokenPublicKeyCache authTokenPublicKeyCache,
        final MetricsPublisher metricsPublisher
    ) {
        this.provider = provider;
        this.authTokenPublicKeyCache = authTokenPublicKeyCache;
        this.signatureVerifier = new SignatureVerifier();
        this.metricsPublisher = metricsPublisher;
    }

    @VisibleForTesting
    AuthTokenSignatureValidator(
        @Nonnull final AuthTokenSecurityProvider provider,
        @Nonnull final AuthTokenPublicKeyCache authTokenPublicKeyCache,
        @Nonnull final SignatureVerifier signatureVerifier,
        final MetricsPublisher metricsPublisher
    ) {
        this.provider = provider;
        this.authTokenPublicKeyCache = authTokenPublicKeyCache;
        this.signatureVerifier = signatureVerifier;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Validate the signature on the token by locally validating public demand-based cache.
     *
     * @param authToken the auth token to validate the signature for
     * @return true if signature is valid, false, if any exception occurs which indicates invalid state
     */
    public CompletableFuture<Boolean> isValidSignature(
        @Nonnull final Token authToken
    ) {
        String tenant = authToken.getTenantId();
        // Without a tenant no key can be looked up. This returns false without touching the cache
        // or recording a metric.
        if (tenant == null) {
            log.error("Tenant is null in the auth token. Signature can not be validated.");
            return CompletableFuture.completedFuture(false);
        }

        // This is sampled before the fetch. A freshly fetched key is already the newest one, so a
        // failure with it is never retried.
        final boolean notFromCache = !authTokenPublicKeyCache.isPublicKeyCached(tenant);
        return authTokenPublicKeyCache.getPublicKey(tenant)
            .thenCompose(authTokenPublicKey -> {
                boolean verified = signatureVerifier.isValidSignature(authToken, authTokenPublicKey.getPublicKey());

                long publicKeyId = authTokenPublicKey.getKid();
                // A retry happens only when the key came from the cache and the token was issued
                // at or after the cached kid. With kid 100, issued 150 refetches, while issued 90
                // returns false at once.
                if (!verified && !notFromCache && (authToken.getIssued() >= publicKeyId)) {
                    log.info("Re-getting the public key for tenant: {}", tenant);
                    // The signature verification failed. There was a cached public key, and the old public key was
                    // issued before the token was issued, re-check against the new public key.
                    return authTokenPublicKeyCache.getPublicKeyFromSource(tenant)
                        .thenApply(newAuthTokenPublicKey -> {
                            if (publicKeyId != newAuthTokenPublicKey.getKid()) {
                                // If the key is the same, then 1. we already checked it 2. the cached key is the newest.
                                return signatureVerifier.isValidSignature(authToken, newAuthTokenPublicKey.getPublicKey());
                            }
                            log.info("Public key has not changed for tenant: " + tenant);
                            return false;
                        });
                }
                return CompletableFuture.completedFuture(verified);
            }).exceptionally(e -> {
                log.error("Could not get the public key for tenant: {}", tenant, e);
                TokenMetricsUtil.recordTokenValidationFailure(
                    metricsPublisher,
                    TokenMetricsUtil.TokenValidationFailure.PUBLIC_KEY_FETCH_FAILED);
                return false;
            });
    }

    public Map<String, ExternalAuthTokenIssuer> getTrustedExternalAuthTokenIssuerMap() {
        return DUMMY_MAP;
    }

    /**
     * A class to verify the signature of the auth token.
     */
    class SignatureVerifier {

        /**
         * Assumes the caller already finished basic verification
         * of the token. Due to nature of signature verification, this method does not throw
         * exception, but instead returns false.
         *
         * @param authToken the auth token target with the signature to verify.
         * @param publicKey the public key to use in the verification.
         * @return true if signature matched or false otherwise.
         */
        public boolean isValidSignature(
            @Nonnull final Token authToken,
            @Nonnull final PublicKey publicKey
        ) {

            boolean verified = false;
            try {
                // The provider maps the token's algorithm name to a JCA signature name. The same
                // provider must supply that algorithm, or the check returns false.
                final Signature signer = Signature
                    .getInstance(provider.getAlgorithm(authToken.getSignatureAlg()),
                                 provider.getProvider());

                signer.initVerify(publicKey);
                signer.update(authToken.getSignedContent());
                verified = signer.verify(authToken.getSignature());
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
                log.info("verifySignature (pubkey) failed: " + e.getMessage(), e);
            }

            return verified;
        }
    }
}
