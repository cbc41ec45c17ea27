/*
 * Exposes tenant-scoped crypto operations as CompletableFuture chains for a resource layer:
 * signing, string encryption and decryption, certificate and JWKS retrieval, and key generation,
 * deletion, revocation and unwrapping. Most methods validate input in a first async stage, resolve
 * a key container name from the tenant and KeyContainerType, hand the work to the symmetric or
 * asymmetric crypto service, and wrap the result in a media object. Most chains end in an
 * exceptionally stage that checks the wrapped cause and rethrows it as a bad-request, not-found or
 * internal-server-error exception, or as a CryptoInternalOperationsException. Key generation,
 * deletion and revocation evict the tenant's certificate cache entry once they succeed.
 * Bootstrap-token signing first redeems a one-time token by hashing it, checking its expiry and
 * deleting its record, and only then signs with the JWT container.
 */
package com.vmware.vidm.crypto.operations;

import com.amazonaws.encryptionsdk.exception.AwsCryptoException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.horizon.common.api.token.JoseJWK;
import com.vmware.vidm.accesscontrol.OTADataService;
import com.vmware.vidm.accesscontrol.model.OTA;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScInternalServerErrorException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.crypto.CertificateMedia;
import com.vmware.vidm.crypto.CryptoKeyResponseMedia;
import com.vmware.vidm.crypto.DecryptionRequestMedia;
import com.vmware.vidm.crypto.DecryptionResponseTextMedia;
import com.vmware.vidm.crypto.DummyResponse;
import com.vmware.vidm.crypto.EncryptionRequestTextMedia;
import com.vmware.vidm.crypto.EncryptionResponseMedia;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.KeyType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.SignatureResponseMedia;
import com.vmware.vidm.crypto.UnwrapRequestMedia;
import com.vmware.vidm.crypto.UnwrapResponseMedia;
import com.vmware.vidm.crypto.asymmetric.AsymmetricAlgorithm;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;
import com.vmware.vidm.crypto.exception.AsymmetricCryptoServiceException;
import com.vmware.vidm.crypto.exception.CryptoInternalOperationsException;
import com.vmware.vidm.crypto.exception.CryptoKeysNotFoundException;
import com.vmware.vidm.crypto.exception.InvalidAlgorithmException;
import com.vmware.vidm.crypto.exception.InvalidDecryptionRequestDataException;
import com.vmware.vidm.crypto.exception.InvalidEncryptionContextException;
import com.vmware.vidm.crypto.exception.InvalidEncryptionRequestDataException;
import com.vmware.vidm.crypto.exception.InvalidKeyContainerTypeException;
import com.vmware.vidm.crypto.exception.InvalidSignRequestDataException;
import com.vmware.vidm.crypto.exception.RequiredAttributeNotFoundException;
import com.vmware.vidm.crypto.exception.RequiredParamsMissingException;
import com.vmware.vidm.crypto.exception.UnauthorizedException;
import com.vmware.vidm.crypto.resource.AbstractBaseResource;
import com.vmware.vidm.crypto.services.AsymmetricCryptoService;
import com.vmware.vidm.crypto.services.SymmetricCryptoService;
import com.vmware.vidm.eecache.EECacheClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * All crypto business operations
 */

@Component
public class CryptoOperations {

    /**
     * Lifetime, in seconds, of entries that replenishCache writes; it is 3600 (one hour) when the
     * property is not set.
     */
    @Value("${crypto.eecache.entry.expiration.time.in.seconds:3600}")
    private int eeCacheEntryExpirationTimeInSeconds;

    private static final Logger logger = LoggerFactory.getLogger(CryptoOperations.class);

    /**
     * Marks the legacy ciphertext format, where decryptString keeps only the text after the first
     * occurrence.
     */
    private static final String LEGACY_CIPHER_SEPARATOR = "#";
    private static final String DELETION_FAILED_MESSAGE = "Failed to delete keys";

    /**
     * Pool for validation, service calls and result mapping in most operations; generateKey runs
     * on keyGenExecutor instead.
     */
    private final ContextPassingExecutor executor;
    private final SymmetricCryptoService symmetricCryptoService;
    private final AsymmetricCryptoService asymmetricCryptoService;
    private final EECacheClient cacheClient;
    private final ContextPassingExecutor keyGenExecutor;
    private final OTADataService otaDataService;
    /**
     * Authorization prefix, including its trailing space, that signBootstrapToken requires and
     * strips to get the one-time token.
     */
    private static final String OTA_AUTHORIZATION_HEADER = "ACS ";

    public CryptoOperations(
        final AsymmetricCryptoService asymmetricCryptoService,
        final SymmetricCryptoService symmetricCryptoService,
        @Qualifier("businessOperationsExecutorCrypto") final ContextPassingExecutor executor,
        final EECacheClient cacheClient,
        @Qualifier("keyGenerationBusinessOperationsExecutorCrypto") final ContextPassingExecutor keyGenExecutor,
        final OTADataService otaDataService) {
        this.executor = executor;
        this.asymmetricCryptoService = asymmetricCryptoService;
        this.symmetricCryptoService = symmetricCryptoService;
        this.cacheClient = cacheClient;
        this.keyGenExecutor = keyGenExecutor;
        this.otaDataService = otaDataService;
    }

    /** 
     * Sign given data with the private key of the given key container type
     */
    public CompletableFuture<SignatureResponseMedia> sign(
            final String tenantId,
            final KeyContainerType keyContainerType,
            final SignatureRequestMedia requestMedia,
            final String signingAlgorithm) {

        // This first stage only validates. An exception thrown here completes the future with a
        // CompletionException, so the exceptionally stage below reaches the original error through
        // getCause.
        return CompletableFuture
                .runAsync(() -> {
                    // SAMLENC is the only container type refused for signing, and the error names
                    // JWT, SAML and SYSTEM.
                    if (KeyContainerType.SAMLENC == keyContainerType) {
                        throw new InvalidKeyContainerTypeException(
                                new String[] { KeyContainerType.JWT.name(), KeyContainerType.SAML.name(), KeyContainerType.SYSTEM.name()});
                    }

                    // A null request or a blank Base64 payload is rejected before any key lookup
                    // and maps to a 400 below.
                    if (requestMedia == null || StringUtils.isBlank(requestMedia.getB64Data())) {
                        throw new InvalidSignRequestDataException();
                    }
                }, executor)
                .thenComposeAsync(unused -> {
                    // SYSTEM signs with the shared container and every other type with the
                    // tenant's own; see getKeyContainer.
                    String keyContainer = getKeyContainer(tenantId, keyContainerType);
                    // Malformed Base64 throws IllegalArgumentException here, which matches none of
                    // the branches below and so ends as CryptoInternalOperationsException rather
                    // than a bad request.
                    byte[] data = Base64.getDecoder().decode(requestMedia.getB64Data().getBytes(StandardCharsets.US_ASCII));
                    return asymmetricCryptoService.sign(keyContainer, signingAlgorithm, data)
                            .thenApplyAsync(signatureData -> {
                                // The service returns raw signature bytes; they are re-encoded as
                                // standard Base64 and paired with the algorithm name the service
                                // reports.
                                String signatureB64 = Base64.getEncoder().encodeToString(signatureData.getSignature());
                                return new SignatureResponseMedia(signatureB64, signatureData.getSignatureAlgorithm());
                            }, executor);
                }, executor)
                .exceptionally(e -> {
                    // Maps the root cause: a service failure gives 500; missing params, bad data
                    // or a refused container type give 400; missing keys give 404; anything else
                    // gives CryptoInternalOperationsException. The original throwable is kept as
                    // the cause in each case.
                    logger.error("Failed to sign", e);
                    if (e.getCause() instanceof AsymmetricCryptoServiceException) {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof RequiredParamsMissingException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof InvalidSignRequestDataException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof InvalidKeyContainerTypeException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof CryptoKeysNotFoundException) {
                        throw new ScNotFoundException(new DummyResponse(), e);
                    } else {
                        throw new CryptoInternalOperationsException("Failed to sign crypto key", e);
                    }

                });
    }

    /**
     * Encrypt the plain text and return encrypted text
     */
    public CompletableFuture<EncryptionResponseMedia> encryptString(
            final String tenantId, EncryptionRequestTextMedia encryptionRequestMedia) {

        return CompletableFuture
                .supplyAsync(() -> {
                    // A null request or blank plain text (for example "   ") is rejected before
                    // the service is called, which gives a 400 below.
                    if (encryptionRequestMedia == null || StringUtils.isBlank(encryptionRequestMedia.getPlainText())) {
                        logger.warn("InvalidEncryptionRequest request media is null or plainText is blank");
                        throw new InvalidEncryptionRequestDataException();
                    }

                    // Writes into the caller's own context map and overwrites any tenantId entry
                    // already there, so the context the service receives always names the tenantId
                    // argument. decryptString sets the same key.
                    encryptionRequestMedia.getEncryptionContext().put("tenantId", tenantId);
                    // Plain text goes in as UTF-8 bytes, and the service returns the ciphertext
                    // already as a string.
                    String encryptedText = symmetricCryptoService.encrypt(
                            encryptionRequestMedia.getPlainText().getBytes(StandardCharsets.UTF_8),
                            encryptionRequestMedia.getEncryptionContext());
                    return new EncryptionResponseMedia(encryptedText);
                }, executor)
                .exceptionally(e -> {
                    // Only a missing required attribute or the validation failure above maps to
                    // 400; every other error becomes CryptoInternalOperationsException.
                    logger.error("Failed to encrypt String", e);
                    if (e.getCause() instanceof RequiredAttributeNotFoundException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof InvalidEncryptionRequestDataException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else {
                        throw new CryptoInternalOperationsException("Failed to encrypt string", e);
                    }
                });
    }

    /**
     * Decrypt the given cipher text and return decrypted/plain text
     */
    public CompletableFuture<DecryptionResponseTextMedia> decryptString(final String tenantId, DecryptionRequestMedia decryptionRequestMedia) {
        return CompletableFuture
                .supplyAsync(() -> {
                    if(decryptionRequestMedia == null || StringUtils.isBlank(decryptionRequestMedia.getCipherText())) {
                        throw new InvalidDecryptionRequestDataException();
                    }

                    String cipherText = decryptionRequestMedia.getCipherText();
                    // For example, "prefix#payload" becomes "payload". With more than one "#",
                    // only the part between the first and second is used.
                    if (decryptionRequestMedia.getCipherText().contains(LEGACY_CIPHER_SEPARATOR)) {
                        logger.info("cipherText contains #, using crypto cipher text for decryption ");
                        cipherText = decryptionRequestMedia.getCipherText().split(LEGACY_CIPHER_SEPARATOR)[1];
                    }
                    // This is the same entry encryptString adds, so decryption for the same tenant
                    // presents the same tenantId in the context.
                    decryptionRequestMedia.getEncryptionContext().put("tenantId", tenantId);
                    String clearText = symmetricCryptoService.decrypt(cipherText, decryptionRequestMedia.getEncryptionContext());
                    return new DecryptionResponseTextMedia(clearText);
                }, executor)
                .exceptionally(e -> {
                    // handleDecryptionException throws a 400 for the known client-side causes and
                    // returns for any other, so control falls through to the 500 on the next line.
                    handleDecryptionException(e);
                    throw new ScInternalServerErrorException(new DummyResponse(), e);
                });
    }

    /**
     * Get publicCert of given crypto keyContainerType
     */
    public CompletableFuture<CertificateMedia> getCert(final String tenantId, final KeyContainerType keyContainerType) {
        // There is no validation stage, so any container type is accepted. The container name is
        // resolved, then the certificate is fetched, then it is wrapped.
        return CompletableFuture
                .supplyAsync(() -> getKeyContainer(tenantId, keyContainerType), executor)
                .thenComposeAsync(asymmetricCryptoService::getCert, executor)
                .thenApplyAsync(cert -> {
                    CertificateMedia certificateMedia = new CertificateMedia(cert);
                    // With the flag set to false, replenishCache returns the media without writing
                    // it to the cache.
                    replenishCache(AbstractBaseResource.asCertCacheKeyLowerCase(tenantId, keyContainerType), certificateMedia, false);
                    return certificateMedia;
                }, executor)
                .exceptionally(e -> {
                    // Missing keys map to 404; every other cause, service failures included, maps
                    // to 500.
                    logger.warn("Failed to get cert: {}", e.getMessage());
                    if (e.getCause() instanceof CryptoKeysNotFoundException) {
                        throw new ScNotFoundException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof AsymmetricCryptoServiceException) {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    } else {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    }
                });

    }

    /**
     * Get all the signing certs of given containerType
     */
    public CompletableFuture<List<CertificateMedia>> getAllCerts(final String tenantId, final KeyContainerType keyContainerType) {
        return CompletableFuture
                .supplyAsync(() -> getKeyContainer(tenantId, keyContainerType), executor)
                .thenComposeAsync(asymmetricCryptoService::getTokenSigningKeys, executor)
                .thenApplyAsync(cryptoKeysList -> {
                    // Builds one CertificateMedia per key from its public key, in the order the
                    // service returned them. An empty key list gives an empty result, not a 404.
                    List<CertificateMedia> certificates = new ArrayList<>();
                    for (CryptoKeys cryptoKey : cryptoKeysList) {
                        certificates.add(new CertificateMedia(cryptoKey.getPublicKey()));
                    }
                    // NOTE: We are not caching in this operation.
                    return certificates;
                }, executor)
                .exceptionally(e -> {
                    // Same mapping as getCert: missing keys give 404 and everything else gives
                    // 500.
                    logger.warn("Failed to get all certs: {}", e.getMessage());
                    if (e.getCause() instanceof CryptoKeysNotFoundException) {
                        throw new ScNotFoundException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof AsymmetricCryptoServiceException) {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    } else {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    }
                });
    }

    /**
     * Get all the signing certs as a JSON Web Key Set
     */
    public CompletableFuture<String> getJwks(final String tenantId, final KeyContainerType keyContainerType) {
        return CompletableFuture
                .runAsync(() -> {
                    // Only JWT containers publish a JWKS; any other type fails validation and maps
                    // to 400 below.
                    if (KeyContainerType.JWT != keyContainerType) {
                        throw new InvalidKeyContainerTypeException(
                                new String[] {KeyContainerType.SAMLENC.name(), KeyContainerType.SAML.name(), KeyContainerType.SYSTEM.name()});
                    }
                }, executor)
                .thenComposeAsync(unused -> {
                    String keyContainer = getKeyContainer(tenantId, keyContainerType);
                    // The service turns the stored signing keys into a JWK set, and serialization
                    // happens in the next stage, where a JsonProcessingException can be wrapped.
                    return asymmetricCryptoService.getTokenSigningKeys(keyContainer)
                            .thenApply(asymmetricCryptoService::convertCryptoKeysToJwks);
                }, executor)
                .thenApplyAsync(keys -> {
                    try {
                        // Creates a new ObjectMapper on each call. A serialization failure is
                        // wrapped as CryptoInternalOperationsException and, matching no branch
                        // below, ends in the last one.
                        return new ObjectMapper().writeValueAsString(keys);
                    } catch (JsonProcessingException e) {
                        throw new CryptoInternalOperationsException("Failed to write value as string for fetching JWKS keys", e);
                    }
                }, executor)
                .exceptionally(e -> {
                    // A refused container type gives 400, a service failure gives 500, missing
                    // keys give 404, and anything else becomes CryptoInternalOperationsException.
                    logger.warn("Failed to get cert: {}", e.getMessage());
                    if (e.getCause() instanceof InvalidKeyContainerTypeException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof AsymmetricCryptoServiceException) {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof CryptoKeysNotFoundException) {
                        throw new ScNotFoundException(new DummyResponse(), e);
                    } else {
                        throw new CryptoInternalOperationsException("Failed to get certificate for tenant and key", e);
                    }
                });
    }

    /**
     * Generate the crypto keys of given containerType
     */
    public CompletableFuture<CryptoKeyResponseMedia> generateKey(
            final String tenantId, final KeyContainerType keyContainerType, final String algorithmId) {

        // Every stage, including the container lookup and the response mapping, runs on
        // keyGenExecutor rather than the executor the other operations use.
        return CompletableFuture
                .supplyAsync(() -> getKeyContainer(tenantId, keyContainerType), keyGenExecutor)
                .thenComposeAsync(keyContainer -> {
                    // A null or blank algorithmId falls back to the first entry of the non-FIPS
                    // encryption algorithm list; otherwise the caller's value is passed through,
                    // and an InvalidAlgorithmException from the service maps to 400.
                    String algorithm = StringUtils.isBlank(algorithmId)
                            ? AsymmetricAlgorithm.getNonFipsSupportedEncryptionAlgorithms().get(0).name()
                            : algorithmId;
                    // getKeyType passes the primary key type for SAML and SAMLENC and null for the
                    // other types. The cache is evicted before the response is built, and only
                    // when generation succeeds.
                    return asymmetricCryptoService.generateKey(
                            keyContainer,
                            algorithm,
                            getKeyType(keyContainerType))
                            .thenApplyAsync(cryptoKeys -> {
                                // evict the cache on successful key generation.
                                evictCache(tenantId, keyContainerType);
                                return new CryptoKeyResponseMedia(cryptoKeys.getAlgorithmId());
                            }, keyGenExecutor);
                }, keyGenExecutor)
                .exceptionally(e -> {
                    // A service failure gives 500; an invalid algorithm or missing params give
                    // 400; anything else becomes CryptoInternalOperationsException.
                    logger.error("Failed to generate key", e);
                    if (e.getCause() instanceof AsymmetricCryptoServiceException) {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof InvalidAlgorithmException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof RequiredParamsMissingException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else {
                        // The message uses the raw algorithmId, so it shows null or a blank when
                        // the default algorithm was chosen.
                        throw new CryptoInternalOperationsException(
                                String.format("Failed to generate key for tenant %s with algorithm %s and container type %s",
                                        tenantId, algorithmId, keyContainerType.getFormat()), e);
                    }
                });
    }

    /**
     * Delete the key container based on given keyContainerType
     */
    public CompletableFuture<Void> deleteKeys(final String tenantId, final KeyContainerType keyContainerType) {
        // The container name is built here as tenantId plus format for every type, SYSTEM
        // included, rather than through getKeyContainer. Eviction in the next stage runs only
        // after the service reports that deletion succeeded.
        return CompletableFuture
                .supplyAsync(() -> tenantId + keyContainerType.getFormat(), executor)
                .thenComposeAsync(keyContainer -> asymmetricCryptoService.deleteKeys(keyContainer)
                        // evict the cache
                        .thenAccept(unused -> evictCache(tenantId, keyContainerType)), executor)
                .exceptionally(e -> {
                    // Only a service failure maps to 500; any other cause is wrapped in
                    // CryptoInternalOperationsException with the tenant and format.
                    logger.error(DELETION_FAILED_MESSAGE, e);
                    if (e.getCause() instanceof AsymmetricCryptoServiceException) {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    } else {
                        throw new CryptoInternalOperationsException(
                                String.format("Failed to delete keys for tenant %s and container type %s",
                                        tenantId, keyContainerType.getFormat()), e);
                    }
                });
    }

    /**
     * Unwrap the cipher text
     */
    public CompletableFuture<UnwrapResponseMedia> unwrapKey(
            final String tenantId, final KeyContainerType keyContainerType, final UnwrapRequestMedia requestMedia) {

        return CompletableFuture
                .runAsync(() -> {
                    // Only SAML and SAMLENC containers can unwrap; JWT, SYSTEM and any other type
                    // are rejected with a 400.
                    if (KeyContainerType.SAMLENC != keyContainerType && KeyContainerType.SAML != keyContainerType) {
                        throw new InvalidKeyContainerTypeException(
                                new String[] {KeyContainerType.SAMLENC.name(), KeyContainerType.SAML.name()});
                    }

                    // Cipher text and encryption algorithm are required. The OAEP parameters and
                    // digest algorithms are optional and reach the service as given, possibly
                    // null.
                    if (requestMedia == null || requestMedia.getCipherText() == null || requestMedia.getEncryptionAlgorithm() == null) {
                        throw new RequiredParamsMissingException("CipherText");
                    }

                }, executor)
                .thenComposeAsync(unused -> {
                    String keyContainer = getKeyContainer(tenantId, keyContainerType);
                    // oaepParam is Base64 and is decoded only when present. Malformed Base64 here
                    // or in the cipher text throws IllegalArgumentException, which ends as
                    // CryptoInternalOperationsException below.
                    byte[] oaepParams = requestMedia.getOaepParam() != null ? Base64.getDecoder().decode(requestMedia.getOaepParam()) : null;

                    logger.debug("oaepParams present: {} ", requestMedia.getOaepParam() != null);
                    return asymmetricCryptoService.unwrap(keyContainer,
                            requestMedia.getEncryptionAlgorithm(),
                            Base64.getDecoder().decode(requestMedia.getCipherText()),
                            requestMedia.getOaepDigestAlgorithm(),
                            requestMedia.getOaepMgfDigestAlgorithm(),
                            oaepParams)
                            .thenApplyAsync(result -> {
                                // The unwrapped key bytes are returned as standard Base64.
                                String b64EncodedKey = Base64.getEncoder().encodeToString(result);
                                return new UnwrapResponseMedia(b64EncodedKey);
                            }, executor);
                }, executor)
                .exceptionally(e -> {
                    // A service failure gives 500; missing params or a refused container type give
                    // 400; missing keys give 404; anything else is wrapped with the tenant and
                    // format.
                    logger.error("Failed to unwrap", e);

                    if (e.getCause() instanceof AsymmetricCryptoServiceException) {
                        throw new ScInternalServerErrorException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof RequiredParamsMissingException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof InvalidKeyContainerTypeException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    } else if (e.getCause() instanceof CryptoKeysNotFoundException) {
                        throw new ScNotFoundException(new DummyResponse(), e);
                    } else {
                        throw new CryptoInternalOperationsException(
                                String.format("Failed to unwrap key for tenant %s and container type %s",
                                        tenantId, keyContainerType.getFormat()), e);
                    }
                });
    }

    /**
     * Runs three stages in order: strip the prefix from the authorization value, redeem the
     * one-time token, then sign with the tenant's JWT container. Signing never starts if
     * redemption fails.
     */
    public CompletableFuture<SignatureResponseMedia> signBootstrapToken(
            final String tenantId,
            final String signingAlgorithm,
            final SignatureRequestMedia requestMedia,
            String authorization) {

        return CompletableFuture
                .supplyAsync(() -> {
                    // The value must be non-blank and start with "ACS ", case-sensitive and with
                    // the space. For example, "ACS abc" yields the token "abc", while "Bearer abc"
                    // or null throws UnauthorizedException.
                    if (StringUtils.isNotBlank(authorization) && authorization.startsWith(OTA_AUTHORIZATION_HEADER)) {
                        return StringUtils.removeStart(authorization, OTA_AUTHORIZATION_HEADER);
                    } else {
                        throw new UnauthorizedException("ota.header.not.present");
                    }
                }, executor)
                .thenComposeAsync(this::consumeOTA, executor)
                .thenComposeAsync(unused -> sign(tenantId, KeyContainerType.JWT, requestMedia, signingAlgorithm), executor)
                .exceptionally(e -> {
                    // Every failure, including the unauthorized error and the 400 or 404 mapped by
                    // sign, is wrapped again as CryptoInternalOperationsException, so those
                    // specific types arrive only as nested causes.
                    logger.error("Failed to sign with ota", e);
                    throw new CryptoInternalOperationsException(
                            String.format("Failed to sign bootstrap token for tenant %s and algorithm %s",
                                    tenantId, signingAlgorithm), e);
                });
    }

    /**
     * Redeems a one-time token: it hashes the raw token, looks the hash up, and deletes a record
     * that is found and not expired, so this path cannot redeem the same record twice. On success
     * it completes with null.
     */
    public CompletableFuture<Void> consumeOTA(String ota) {
        // The lookup uses the hash produced by generateHashForOta, never the raw token.
        final String hashedOta = generateHashForOta(ota);
        // An expired record is filtered out and treated like a missing one: orElseThrow rejects
        // both with a 400 that has no cause. The exception is thrown inside the compose function,
        // so the returned future fails with it wrapped in a CompletionException.
        return otaDataService.getHashedOta(hashedOta)
                .thenComposeAsync(otaOptional -> otaOptional
                        .filter(fetchedOta -> !isExpired(fetchedOta))
                        .map(fetchedOta -> {
                            logger.info("[consumeOTA] Located non-expired OTA for consumption, deleting from Db");
                            // The deletion future becomes the result of the compose, so the
                            // success log below runs only once the delete completes.
                            return otaDataService
                                    .deleteOta(fetchedOta).exceptionally(ex -> {
                                        logger.error("[consumeOTA] Exception deleting OTA", ex);
                                        // A failed delete fails the redemption with a 400 carrying
                                        // the delete error's inner cause, so success is reported
                                        // only when the delete completed without error.
                                        throw new ScBadRequestException(new DummyResponse(), ex.getCause());
                                    });
                        })
                        .orElseThrow(() -> new ScBadRequestException(new DummyResponse(), null)),
                        executor)
                .thenApply(none -> {
                    logger.info("[consumeOTA] Successfully redeemed OTA.");
                    return null;
                });
    }

    /**
     * Compares the current UTC wall-clock time with the stored LocalDateTime. A token is still
     * valid at exactly its expiration and is expired only strictly after it.
     */
    boolean isExpired(OTA fetchedOta) {
        return LocalDateTime.now(Clock.systemUTC()).isAfter(fetchedOta.getExpiration());
    }

    /**
     * Hashes the UTF-8 token bytes with SHA-256 and encodes them as URL-safe Base64 without
     * padding, so the 32-byte digest always gives 43 characters.
     */
    static String generateHashForOta(final String otaToken) {
        final byte[] hashBytes;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            hashBytes = md.digest(otaToken.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run;
            // if it does, it becomes a 400.
            throw new ScBadRequestException(new DummyResponse(), e.getCause());
        }
        return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(hashBytes);
    }

    private String getKeyType(KeyContainerType keyContainerType){
        // Returns PRIMARY's name for SAML and SAMLENC, and null for JWT, SYSTEM and any other
        // type.
        return (!KeyContainerType.SAML.equals(keyContainerType) && !KeyContainerType.SAMLENC.equals(keyContainerType))? null : KeyType.PRIMARY.getName();
    }

    /**
     * Throws ScBadRequestException when the cause is an AWS Encryption SDK error, a Bouncy Castle
     * decoder error, invalid request data or an invalid encryption context. For any other cause it
     * returns normally and leaves the response to the caller.
     */
    private void handleDecryptionException(Throwable e) {
        logger.error("Failed to decrypt", e);
        if (e.getCause() instanceof AwsCryptoException) {
            throw new ScBadRequestException(new DummyResponse(), e);
        } else if (e.getCause() instanceof DecoderException) {
            throw new ScBadRequestException(new DummyResponse(), e);
        } else if (e.getCause() instanceof InvalidDecryptionRequestDataException) {
            throw new ScBadRequestException(new DummyResponse(), e);
        } else if (e.getCause() instanceof InvalidEncryptionContextException) {
            throw new ScBadRequestException(new DummyResponse(), e);
        }
    }

    /**
     * Get keyContainer to fetch/create/delete key
     */
    private String getKeyContainer(final String tenantId, final KeyContainerType keyContainerType) {
        // SYSTEM resolves to its bare format, which is the same for all tenants; every other type
        // is prefixed with tenantId, so tenant "t1" with JWT gives "t1" followed by JWT's format
        // string.
        return KeyContainerType.SYSTEM.equals(keyContainerType)
                ? keyContainerType.getFormat()
                : tenantId + keyContainerType.getFormat();
    }


    /**
     * Writes the value under cacheKey with the configured lifetime only when isCacheEnabled is
     * true. It always returns the value unchanged, so it can be used inline in a mapping stage.
     */
    private <T> T replenishCache(final String cacheKey, final T value, boolean isCacheEnabled) {
        if (isCacheEnabled) {
            logger.debug("Replenishing cache for the key: {} with ttl seconds {}", cacheKey, eeCacheEntryExpirationTimeInSeconds);
            this.cacheClient.setQuietly(cacheKey, eeCacheEntryExpirationTimeInSeconds, value);
        }
        return value;
    }

    /**
     * Evicts cert cache for given keyContainerType
     */
    private void evictCache(final String tenantId, final KeyContainerType keyContainerType) {
        // Deletes the same lowercase cert cache key that getCert builds, so a key change does not
        // leave a cached certificate under that key.
        logger.info("Evicting eecache cert entry for tenant {} with keyContainerType {}.", tenantId, keyContainerType);
        this.cacheClient.deleteQuietly(AbstractBaseResource.asCertCacheKeyLowerCase(tenantId, keyContainerType));
    }

    /**
     * Get the active signing JOSEJWK
     */
    public CompletableFuture<JoseJWK> getActiveSigningKey(final String tenantId, final KeyContainerType keyContainerType) {

        // Only JWT containers are accepted. The single current key is wrapped in a one-element
        // list so the service's list-based filterAndValidateKeys can check it; a refused type ends
        // as CryptoInternalOperationsException, not a 400.
        return CompletableFuture.runAsync(() -> {
                    if (KeyContainerType.JWT != keyContainerType) {
                        throw new InvalidKeyContainerTypeException(
                                new String[] {KeyContainerType.SAMLENC.name(), KeyContainerType.SAML.name(), KeyContainerType.SYSTEM.name()});
                    }
                }, executor)
                .thenComposeAsync(voidResult -> asymmetricCryptoService
                        .getCryptoKey(getKeyContainer(tenantId, keyContainerType))
                        .thenApply(Collections::singletonList)
                        .thenApply(asymmetricCryptoService::filterAndValidateKeys), executor)
                .exceptionally(e -> {
                    // The type check uses the result of ExceptionUtils.cleanse. A not-found error
                    // is rethrown as it is, so callers can tell a missing key from other failures,
                    // which are wrapped with the original throwable e.
                    final Throwable cleansedException = ExceptionUtils.cleanse(e);
                    if (cleansedException instanceof CryptoKeysNotFoundException) {
                        CryptoKeysNotFoundException keysNotFoundException = (CryptoKeysNotFoundException) cleansedException;
                        logger.error("Cannot find current {} signing key for tenant: {}", keyContainerType, tenantId);
                        throw keysNotFoundException;
                    }
                    logger.error("Failed to get active key(s) {}", cleansedException.getMessage());
                    throw new CryptoInternalOperationsException(
                            String.format("Failed to get active signing key for tenant %s and key container type %s",
                                    tenantId, keyContainerType.getFormat()), e);
                });
    }

    /**
     * Revoke given key with given kid
     */
    public CompletableFuture<Void> revokeKey(final String tenantId, final KeyContainerType keyContainerType, final String kid) {
        // Only JWT keys can be revoked here. Any failure, including a refused container type, ends
        // as CryptoInternalOperationsException with the tenant, format and kid.
        return CompletableFuture
                .runAsync(() -> {
                    if (KeyContainerType.JWT != keyContainerType) {
                        throw new InvalidKeyContainerTypeException(
                                new String[] {KeyContainerType.SAMLENC.name(), KeyContainerType.SAML.name(), KeyContainerType.SYSTEM.name()});
                    }
                }, executor)
                .thenComposeAsync(unused -> {
                    String keyContainer = getKeyContainer(tenantId, keyContainerType);
                    // kid selects the key inside the tenant's JWT container, and the cert cache is
                    // evicted only after the revocation completes successfully.
                    return asymmetricCryptoService.revokeKey(keyContainer, kid)
                            // evict the cache
                            .thenAccept(unused2 -> evictCache(tenantId, keyContainerType));
                }, executor)
                .exceptionally(e -> {
                    logger.error("Failed to revoke key", e);
                    throw new CryptoInternalOperationsException(
                            String.format("Failed to revoke key for tenant %s, key container type %s and kid %s",
                                    tenantId, keyContainerType.getFormat(), kid), e);
                });
    }

}
