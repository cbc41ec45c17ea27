/*
 * Signs JWTs for a tenant and checks their signatures using keys held by CryptoOperations. Signing
 * starts by looking up the tenant's active JWT key id. It then encodes the token header and
 * payload with RS256 and that kid. The Base64 of the encoded bytes goes out for remote
 * SHA256withRSA signing, either as a plain request or as a bootstrap-token request carrying an OTA
 * authorization. The returned signature is decoded and applied to the JWT. Validation fetches
 * every JWT certificate of the tenant and accepts the token when any one of them verifies it, and
 * every asynchronous stage runs on the injected business-operations executor.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.common.api.token.JWSAlgorithm;
import com.vmware.horizon.common.api.token.JWT;
import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.horizon.common.api.token.JoseJWK;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.vidm.accesscontrol.exceptions.InvalidTokenSignature;
import com.vmware.vidm.accesscontrol.exceptions.JwksNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.crypto.CertificateMedia;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.SignatureResponseMedia;
import com.vmware.vidm.crypto.exception.CryptoKeysNotFoundException;
import com.vmware.vidm.crypto.operations.CryptoOperations;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TokenSigningService {

    private static final Logger log = LoggerFactory.getLogger(TokenSigningService.class);
    /**
     * Algorithm name sent with both kinds of sign request; SHA256withRSA is the algorithm behind
     * the RS256 header that encodeJWT writes.
     */
    public static final String SHA_256_WITH_RSA = "SHA256withRSA";

    /**
     * Runs each async stage of the signing and validation chains, including the bodies of
     * encodeJWT, applySignature and the certificate parsing.
     */
    private final ContextPassingExecutor executor;
    private final CryptoOperations cryptoOperations;
    /**
     * Used as the auth provider when signJwtWithKid signs a token.
     */
    private final AuthProvider authProvider;

    @Autowired
    public TokenSigningService(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                               AuthProvider authProvider,
                               CryptoOperations cryptoOperations) {
        this.executor = executor;
        this.authProvider = authProvider;
        this.cryptoOperations = cryptoOperations;
    }

    /**
     * Sign JWT using the OTA (bootstrap token) signing flow.
     *
     * @param tenantId              tenant id
     * @param clientId              oauth client id
     * @param jwt                   JSON web token
     * @param authProviderOptional  OTA Auth provider
     * @return future encoded string of jwt
     */
    public CompletableFuture<String> signJwtWithOtaAuth(final String tenantId,
                                                        final String clientId,
                                                        final JWT jwt,
                                                        final Optional<AuthProvider> authProviderOptional) {
        // The stages run strictly in order: kid lookup, encoding, OTA signing, then applying the
        // signature, and each stage needs the previous result. A failure at any stage skips the
        // remaining stages and reaches the handler below, which logs the token subject and
        // rethrows as a TokenGenerationException.
        return fetchSigningKey(tenantId)
                .thenComposeAsync(kid -> encodeJWT(jwt, kid), executor)
                .thenComposeAsync(encodedJwt -> generateOTASignature(tenantId, encodedJwt, authProviderOptional), executor)
                .thenComposeAsync(signatureResponse -> applySignature(signatureResponse, jwt), executor)
                .exceptionally(e -> {
                    log.error("Failed to sign access token with OTA {}, client:{}, tenant:{}", jwt.getSubject(), clientId, tenantId, e);
                    throw TokenGenerationException.failedToEncodeTokenForSigning(e);
                });
    }

    /**
     * fetch decoded signature response and apply to jwt Object
     *
     * @param signatureResponse signature response media
     * @param jwt               Json Web token
     * @return future signed jwt
     */
    private CompletableFuture<String> applySignature(final SignatureResponseMedia signatureResponse, final JWT jwt) {
        return CompletableFuture.supplyAsync(() -> {
            // The crypto service returns the signature as Base64 text, and decoding it gives the
            // raw RSA signature bytes that the JWT attaches to its encoded form.
            byte[] signature = Base64.decodeBase64(signatureResponse.getB64Data()
                                                                    .getBytes(StandardCharsets.US_ASCII));
            try {
                return jwt.applySignature(signature);
            } catch (JWTException e) {
                log.error("Could not apply signature to the JWT");
                throw TokenGenerationException.failedToEncodeTokenForSigning(e);
            }
        }, executor);

    }

    private CompletableFuture<SignatureResponseMedia> generateSignature(final String tenantId,
                                                                        final String encodedJwt,
                                                                        final Optional<AuthProvider> authProviderOptional) {
        if (authProviderOptional.isEmpty()) {
            log.debug("authProvider is empty");
        }

        // The request body is the Base64 of the UTF-8 bytes of the encoded header and payload,
        // signed with the tenant's JWT key container.
        return cryptoOperations.sign(tenantId,
                KeyContainerType.JWT,
                new SignatureRequestMedia(Base64.encodeBase64String(encodedJwt.getBytes(StandardCharsets.UTF_8))),
                SHA_256_WITH_RSA);
    }

    private CompletableFuture<SignatureResponseMedia> generateOTASignature(final String tenantId,
                                                                           final String encodedJwt,
                                                                           final Optional<AuthProvider> authProviderOptional) {
        if (authProviderOptional.isEmpty()) {
            log.debug("authProvider is empty");
        }
        // Blocks the executor thread until the provider's authorization future completes, calling
        // it with an empty argument array. If the Optional is empty or the result is absent, ota
        // stays null and is still passed to signBootstrapToken.
        String ota = authProviderOptional.flatMap(authProvider -> CompletableFutures.block(
                        authProvider.getAuthorization(new String[]{})))
                .orElse(null);

        // Uses the same Base64 request body as generateSignature, but goes through the
        // bootstrap-token signing path.
        return cryptoOperations.signBootstrapToken(tenantId,
                SHA_256_WITH_RSA,
                new SignatureRequestMedia(Base64.encodeBase64String(encodedJwt.getBytes(StandardCharsets.UTF_8))),
                ota);
    }

    /**
     * Sign a JWT with the tenant's active signing key id
     */
    public CompletableFuture<String> signJwtWithKid(final String tenantId,
                                                    final String clientId,
                                                    final JWT jwt) {
        // The kid is resolved first. signJwt then encodes, signs and applies the signature, and
        // any failure becomes a TokenGenerationException.
        return fetchSigningKey(tenantId)
                       .thenComposeAsync(kid ->
                               TokenSigningService.this.signJwt(tenantId, clientId, jwt, kid, Optional.of(authProvider)), executor);
    }

    private CompletableFuture<String> signJwt(final String tenantId,
                                              final String clientId,
                                              final JWT jwt,
                                              final String kid,
                                              final Optional<AuthProvider> authProviderOptional) {
        // Here the caller supplies the kid, and signing goes through the plain
        // cryptoOperations.sign path rather than the bootstrap-token one.
        return encodeJWT(jwt, kid)
                       .thenComposeAsync(encodedJwt -> generateSignature(tenantId, encodedJwt, authProviderOptional), executor)
                       .thenComposeAsync(signatureResponse -> applySignature(signatureResponse, jwt), executor)
                       .exceptionally(e -> {
                           log.error("Failed to sign access token:{}, client:{}, tenant:{}",
                                   jwt.getSubject(), clientId, tenantId, e);
                           throw TokenGenerationException.failedToEncodeTokenForSigning(e);
                       });
    }

    public <T extends JWT> CompletableFuture<T> validateToken(final String tenantId, final T token) {
        log.info("[validateToken] Validating token for tenant:{}", tenantId);
        // fetchAllSigningCertificates turns any fetch failure into an empty list. An empty list
        // therefore covers both a tenant with no parseable certificates and a failed lookup, and
        // both become a ServiceCommunicationException.
        return fetchAllSigningCertificates(tenantId)
                .thenApply(certificates -> {
                    if (certificates.isEmpty()) {
                        log.error("[validateToken] Could not fetch any signing certificates for tenant:{}", tenantId);
                        throw new ServiceCommunicationException(null);
                    }
                    return certificates;
                })
                .thenAcceptAsync(certs -> validateTokenWithMultipleKeys(token, certs), executor)
                .thenApply(none -> token);
    }

    public CompletableFuture<String> fetchSigningKey(final String tenantId) {
        // Maps the active JWT key to its kid. A missing key becomes a JwksNotFoundException and
        // any other failure becomes a ServiceCommunicationException, so callers can tell absent
        // keys apart from service errors.
        return cryptoOperations.getActiveSigningKey(tenantId, KeyContainerType.JWT)
                .thenApply(JoseJWK::getKid)
                .exceptionally(e -> {
                    final Throwable throwable = ExceptionUtils.cleanse(e);
                    if (throwable instanceof CryptoKeysNotFoundException) {
                        log.error("Cannot find current jwt signing key for tenant: {}", tenantId);
                        throw new JwksNotFoundException(throwable);
                    } else {
                        log.error("Failed to fetch current jwt signing key for tenant: {}", tenantId, throwable);
                        throw new ServiceCommunicationException(throwable);
                    }
                });
    }

    private CompletableFuture<String> encodeJWT(final JWT jwt,
                                                final String kid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Produces the signing input with an RS256 header carrying the kid; applySignature
                // adds the signature afterwards.
                return jwt.encodeTokenForSigning(JWSAlgorithm.RS256, kid);
            } catch (JWTException e) {
                log.error("Failed to encode jwt with kid", e);
                throw TokenGenerationException.failedToEncodeTokenForSigning(e);
            }
        }, executor);
    }

    /**
     * Fetch all JWT signing certificates of the tenant.
     *
     * @param tenantId tenant identifier
     * @return future list of X509Certificates for validation, empty on failure
     */
    public CompletableFuture<List<X509Certificate>> fetchAllSigningCertificates(final String tenantId) {
        // Starting from an already completed future makes the getAllCerts call begin on the
        // executor instead of on the caller's thread.
        return CompletableFuture.completedFuture(KeyContainerType.JWT)
                .thenComposeAsync(keyContainerType ->
                        cryptoOperations.getAllCerts(tenantId, KeyContainerType.JWT), executor)
                .thenApplyAsync(certificateMediaList -> {
                    final List<X509Certificate> certificates = new ArrayList<>();
                    for (final CertificateMedia certificate : certificateMediaList) {
                        // Each certificate is parsed on its own, and one that fails to parse or
                        // parses to null is skipped. For example, three entries with one malformed
                        // PEM give a list of two.
                        try {
                            final X509Certificate cert = CertUtilities.parsePemCertificate(certificate.getCert());
                            if (cert != null) {
                                certificates.add(cert);
                            }
                        } catch (CertificateException e) {
                            log.warn("Failed to parse certificate during multi-key validation", e);
                        }
                    }
                    log.debug("[fetchAllSigningCertificates] Found {} certificates for tenant: {}",
                            certificates.size(), tenantId);
                    return certificates;
                }, executor)
                .exceptionally(e -> {
                    final Throwable throwable = ExceptionUtils.cleanse(e);
                    log.error("Failed to fetch all signing certificates for tenant: {}", tenantId, throwable);
                    // Return empty list on failure
                    return new ArrayList<>();
                });
    }

    /**
     * Validate token against multiple certificates (multi-key validation)
     *
     * @param token JWT token to validate
     * @param certificates list of certificates
     * @throws InvalidTokenSignature if token is not valid with any certificate
     */
    private void validateTokenWithMultipleKeys(final JWT token, final List<X509Certificate> certificates) {
        log.debug("[validateTokenWithMultipleKeys] Attempting validation with {} certificates", certificates.size());

        // Certificates are tried in list order, and any exception from isValidSignature counts as
        // a failed check. The first certificate for which it throws nothing ends the method. For
        // example, with certificates A and B where A throws, B is tried and, if it passes, the
        // method returns.
        for (final X509Certificate cert : certificates) {
            try {
                TokenUtil.isValidSignature(token, cert);
                log.debug("[validateTokenWithMultipleKeys] Token validation succeeded with certificate");
                return; // Success - token is valid with at least one certificate
            } catch (Exception e) {
                log.debug("[validateTokenWithMultipleKeys] Token validation failed with certificate, trying next", e);
            }
        }

        // If we get here, token was not valid with any certificate
        log.error("[validateTokenWithMultipleKeys] Token validation failed with all {} certificates", certificates.size());
        // Reached only when every certificate failed or the list was empty.
        throw new InvalidTokenSignature();
    }
}
