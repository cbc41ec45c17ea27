/*
 * Manages asymmetric key pairs per key container: it generates RSA or ECDSA pairs, wraps the
 * public key in a self-signed certificate or a CSR, encrypts the private key with the symmetric
 * service and stores the result as CryptoKeys records through the data service. Public methods
 * normalise the container name with encodeKeyContainer, query the data service asynchronously and
 * continue on the injected executor, so failures reach callers as exceptionally completed futures.
 * Every new key passes through encryptAndStoreKey, which batches the new record with JWT
 * inactivations or SAML primary deletions into one transactional write and audits each operation
 * in it. Signing, unwrapping and certificate reads pick one ACTIVE key by algorithm priority and
 * decrypt its private key on demand. The CSR flow is two-step: generateCsr stores a
 * PENDING_VERIFICATION key, and installCsr later replaces it with an ACTIVE key once a certificate
 * carrying the same public key is supplied.
 */
package com.vmware.vidm.crypto.services;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.horizon.common.api.token.JWKS;
import com.vmware.horizon.common.api.token.JWSHeader;
import com.vmware.horizon.common.api.token.JoseJWK;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.pki.util.CsrUtilities;
import com.vmware.horizon.pki.util.certificate.CertificateGenerator;
import com.vmware.horizon.pki.util.certificate.CsrBuilder;
import com.vmware.horizon.pki.util.exception.CsrGenerationException;
import com.vmware.horizon.pki.util.exception.InvalidCsrException;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.datastore.WriteOperation;
import com.vmware.vidm.crypto.asymmetric.AsymmetricAlgorithm;
import com.vmware.vidm.crypto.audit.AuditService;
import com.vmware.vidm.crypto.consts.CryptoConstants;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;
import com.vmware.vidm.crypto.datastore.model.CryptoKeysDataService;
import com.vmware.vidm.crypto.datastore.model.KeyStatus;
import com.vmware.vidm.crypto.exception.ActiveKeyRevocationException;
import com.vmware.vidm.crypto.exception.AsymmetricCryptoServiceException;
import com.vmware.vidm.crypto.exception.CryptoKeysAlreadyExistException;
import com.vmware.vidm.crypto.exception.CryptoKeysNotFoundException;
import com.vmware.vidm.crypto.exception.InvalidAlgorithmException;
import com.vmware.vidm.crypto.exception.InvalidDeletionRequestException;
import com.vmware.vidm.crypto.exception.InvalidPublicKeyException;
import com.vmware.vidm.crypto.exception.KeyAlreadyRevokedException;
import com.vmware.vidm.crypto.exception.MultiplePrimaryKeysExistException;
import com.vmware.vidm.crypto.exception.SingleCryptoKeyFoundException;
import com.vmware.vidm.crypto.to.CsrInfo;
import com.vmware.vidm.crypto.to.KeyInfo;
import com.vmware.vidm.crypto.to.SignatureData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * One Spring-managed instance serves all callers; its fields are set at construction
 * (signingCertCN by property injection) and are not reassigned by any method here, so no per-call
 * state is kept in fields.
 */
@Service
@ParametersAreNonnullByDefault
public class AsymmetricCryptoService {

    // Default digest algo for RSAES-OAEP: SHA-1
    // RSAES-OAEP(params) where params = [hashFunc, maskGenFunc, pSourceFunc]
    private static final String DEFAULT_OAEP_DIGEST = "SHA-1";

    /**
     * Passed as the last KeyInfo argument and read back in encryptAndStoreKey, where getCertName
     * turns true into a csr-signing-certificate-<id> default name for any container that has a
     * colon.
     */
    private static final boolean CSR_CERTIFICATE = true;
    private static final boolean NOT_CSR_CERTIFICATE = false;

    /**
     * Written into the crv member of each EC JWK built by convertCryptoKeysToJwks.
     */
    private static final String EC_CURVE = "P-256";
    /**
     * Value of the JWK use member for every key published by convertCryptoKeysToJwks; public so
     * other code can compare against it.
     */
    public static final String USE_FOR_SIGNING = "sig";
    private static final Logger logger = LoggerFactory.getLogger(AsymmetricCryptoService.class);

    /**
     * One static generator shared by every RSA and EC key generation in this class.
     */
    private static final SecureRandom secureRandom = SecureRandomUtils.getSecureRandomInstance();

    private Provider provider;
    private SymmetricCryptoService symmetricCryptoService;
    private CryptoKeysDataService cryptoKeysDataService;
    private AuditService auditService;
    private ContextPassingExecutor executor;

    //Certificate common name for certificate generation
    @Value("${components.encryptionService.signingCertCN:VMware Identity Manager}")
    private String signingCertCN;

    /**
     * Read once in the constructor; it decides whether getAlgorithm and getAlgorithms consult the
     * FIPS or the non-FIPS algorithm list.
     */
    private final boolean isFipsMode;
    private static final String FIPS_MODE_REQUIRED_PROPERTY = "idm.fips.mode.required";

    /**
     * Scan-direction flags passed to the data service's status lookups; getCsr and installCsr use
     * the reverse flag and take element 0, while every other lookup here uses the forward flag.
     */
    @VisibleForTesting
    static final boolean SCAN_INDEX_REVERSE = false;
    static final boolean SCAN_INDEX_FORWARD = true;

    @Autowired
    public AsymmetricCryptoService(@Qualifier("cryptoProvider") Provider provider,
                                   SymmetricCryptoService symmetricCryptoService,
                                   CryptoKeysDataService cryptoKeysDataService,
                                   AuditService auditService,
                                   @Qualifier("businessOperationsExecutorCrypto") ContextPassingExecutor executor) {
        this.provider = provider;
        this.symmetricCryptoService = symmetricCryptoService;
        this.cryptoKeysDataService = cryptoKeysDataService;
        this.auditService = auditService;
        this.executor = executor;
        // Boolean.parseBoolean yields true only for "true" in any letter case; an absent property
        // falls back to "false", and a change to the property after construction has no effect on
        // this instance.
        isFipsMode = Boolean.parseBoolean(System.getProperty(FIPS_MODE_REQUIRED_PROPERTY,
                Boolean.FALSE.toString()));
    }

    /**
     * Resolves a name against the algorithm list allowed in the current mode, so the same name can
     * resolve differently with FIPS mode on or off.
     */
    public AsymmetricAlgorithm getAlgorithm(String algorithm) {
        return isFipsMode ? AsymmetricAlgorithm.getFipsSupportedEncryptionAlgorithm(algorithm)
                : AsymmetricAlgorithm.getNonFipsSupportedEncryptionAlgorithm(algorithm);
    }

    public List<AsymmetricAlgorithm> getAlgorithms() {
        return isFipsMode ? AsymmetricAlgorithm.getFipsSupportedEncryptionAlgorithms()
                : AsymmetricAlgorithm.getNonFipsSupportedEncryptionAlgorithms();
    }

    //Generate key pair
    public CompletableFuture<CryptoKeys> generateKey(String keyContainer, String algorithm, @Nullable String keyType) throws AsymmetricCryptoServiceException {
        // Passing an empty certName makes encryptAndStoreKey generate a default name, and the
        // certificate expires at CryptoConstants.DEFAULT_CERT_VALIDITY.
        return generateKey(keyContainer, algorithm, keyType, "", CryptoConstants.DEFAULT_CERT_VALIDITY);
    }

    public CompletableFuture<CryptoKeys> generateKey(String keyContainer, String algorithm, @Nullable String keyType
            , String certName, Date validUntil) throws AsymmetricCryptoServiceException {
        // An unknown name yields null here and is rejected just below, before any key material is
        // created.
        AsymmetricAlgorithm asymmetricAlgorithm = AsymmetricAlgorithm.fromName(algorithm);
        String[] tenantAndKeyContainer = keyContainer.split(":");
        if (asymmetricAlgorithm == null) {
            throw new InvalidAlgorithmException(algorithm);
        }
        // The SHA-2 rule applies only when the raw, not yet encoded container splits into exactly
        // two parts; for example "t:x" is rejected when "x" is listed in KEYS_WITH_SHA2_ONLY and
        // the algorithm is in SHA1_ALGORITHM, while a container without a colon skips the check.
        if (tenantAndKeyContainer.length == 2 && CryptoConstants.KEYS_WITH_SHA2_ONLY.contains(tenantAndKeyContainer[1])
                && CryptoConstants.SHA1_ALGORITHM.contains(asymmetricAlgorithm)) {
            logger.warn("SAML signing or encryption certificate should be created with SHA-2 algorithms");
            throw new InvalidAlgorithmException(algorithm);
        }
        logger.info("generating key for keyContainer: {} ", keyContainer);
        // The stored container is the upper-cased, space-to-plus form, so later lookups must
        // encode the same way to find this key.
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        // The algorithm family picks the generator; both supported branches hand the pair to
        // saveKey, which builds the self-signed certificate and stores the key as ACTIVE.
        switch (asymmetricAlgorithm.getAlgorithm()) {
            case "RSA":
                KeyPair keyPair = generateRsaKeyPair(asymmetricAlgorithm);
                return saveKey(keyPair, encodedKeyContainer, asymmetricAlgorithm, keyType, validUntil, certName);
            case "ECDSA":
                keyPair = generateEcdsaKeyPair(asymmetricAlgorithm);
                return saveKey(keyPair, encodedKeyContainer, asymmetricAlgorithm, keyType, validUntil, certName);
            default:
                throw new InvalidAlgorithmException(asymmetricAlgorithm.getAlgorithm());
        }
    }

    /**
     * Only ACTIVE keys count as present, so a container holding just pending, inactive or revoked
     * keys still gets a new key; the lookup and the generation are two separate steps.
     */
    public CompletableFuture<Void> generateKeyIfNotPresent(
            String keyContainer,
            @Nullable String algorithm,
            @Nullable String keyType) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return cryptoKeysDataService
                .getCryptoKeysByStatus(encodedKeyContainer, KeyStatus.ACTIVE, SCAN_INDEX_FORWARD)
                .thenComposeAsync(cryptoKeys -> {
                                      // The created key is only logged; the result is reduced to
                                      // Void so both branches return the same future type.
                                      if (cryptoKeys.isEmpty()) {
                                          logger.info("key does not exist for {}, generating new key", keyContainer);
                                          return generateKey(keyContainer, algorithm, keyType)
                                                  .thenAccept(c -> logger.info("key created for {}",
                                                                               c.getKeyContainer()));
                                      } else {
                                          logger.info("key already exist for {}", keyContainer);
                                          return CompletableFutures.COMPLETED_VOID_FUTURE;
                                      }
                                  },
                                  executor
                );
    }

    /**
     * Removes one key by its record id, but only a secondary one; the lookup result decides
     * between delete, rejection and a no-op.
     */
    public CompletableFuture<Void> deleteKeyByCertId(String keyContainer, UUID certId) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return cryptoKeysDataService.getCryptoKeysByIdAndKeyContainer(encodedKeyContainer, certId.toString())
                .thenComposeAsync(optionalCryptoKeys -> {
                    if (optionalCryptoKeys.isPresent()) {
                        CryptoKeys cryptoKey = optionalCryptoKeys.get();
                        // The match is case-sensitive on "secondary"; a primary, blank or
                        // differently cased key type throws InvalidDeletionRequestException, which
                        // completes the returned future exceptionally instead of deleting.
                        if (StringUtils.isNotBlank(cryptoKey.getKeyType()) && cryptoKey.getKeyType().equals("secondary")) {
                            return cryptoKeysDataService.deleteCryptoKey(cryptoKey)
                                    .whenCompleteAsync((unused, throwable) -> {
                                        if (throwable != null) {
                                            logger.warn("There was an error while deleting crypto key with certId {}.",
                                                    certId,
                                                    ExceptionUtils.cleanseTop(throwable));
                                        }
                                        auditService.audit(cryptoKey, Audit.Type.DELETE);
                                    }, executor);
                        } else {
                            logger.error("Trying to delete primary cert with id : {}", certId);
                            throw new InvalidDeletionRequestException();
                        }
                    } else {
                        // A missing id completes normally, so repeating a delete for the same id
                        // does not fail.
                        logger.warn("Key with id {} not present for deletion.", certId);
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                }, executor);
    }

    /**
     * Starts one delete per key with the given status, each audited when it finishes; allOf
     * completes once every delete has finished and completes exceptionally if any of them failed,
     * and with no matching keys the empty allOf completes at once.
     */
    public CompletableFuture<Void> deleteKeys(String keyContainer, KeyStatus keyStatus) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return cryptoKeysDataService.getCryptoKeysByStatus(encodedKeyContainer, keyStatus, SCAN_INDEX_FORWARD)
                .thenApplyAsync(cryptoKeys -> cryptoKeys.stream()
                        .map(cryptoKey -> cryptoKeysDataService.deleteCryptoKey(cryptoKey)
                                .whenCompleteAsync((unused, throwable) -> auditService.audit(cryptoKey, Audit.Type.DELETE), executor))
                        .collect(Collectors.toList()), executor)
                .thenComposeAsync(completableFutures -> CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])),
                        executor);
    }

    /**
     * Same fan-out as the status variant, but over every key the data service returns for the
     * container, whatever its status.
     */
    public CompletableFuture<Void> deleteKeys(String keyContainer) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return cryptoKeysDataService.getCryptoKeys(encodedKeyContainer)
                .thenApplyAsync(cryptoKeys -> cryptoKeys.stream()
                        .map(cryptoKey -> cryptoKeysDataService.deleteCryptoKey(cryptoKey)
                                .whenCompleteAsync((unused, throwable) -> auditService.audit(cryptoKey, Audit.Type.DELETE), executor))
                        .collect(Collectors.toList()), executor)
                .thenComposeAsync(completableFutures -> CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])),
                        executor);
    }

    /**
     * Moves a key found by kid from INACTIVE to REVOKED; every other starting state ends in an
     * exception that completes the returned future exceptionally.
     */
    public CompletableFuture<Void> revokeKey(String keyContainer, String kid) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return cryptoKeysDataService.getCryptoKeysByKidAndKeyContainer(encodedKeyContainer, kid)
                .thenComposeAsync(optionalCryptoKey -> {
                    if (optionalCryptoKey.isEmpty()) {
                        throw new CryptoKeysNotFoundException("Key not found");
                    }

                    CryptoKeys cryptoKey = optionalCryptoKey.get();
                    String keyStatus = cryptoKey.getKeyStatus();

                    // An ACTIVE key must first become INACTIVE, for example through
                    // markJwtKeyAsInactive during JWT rotation, before it can be revoked; revoking
                    // twice raises KeyAlreadyRevokedException.
                    if (KeyStatus.ACTIVE.getStatus().equals(keyStatus)) {
                        throw new ActiveKeyRevocationException();
                    } else if (KeyStatus.INACTIVE.getStatus().equals(keyStatus)) {
                        cryptoKey.setKeyStatus(KeyStatus.REVOKED.getStatus());
                        // The revocation time goes into expiredAt; getTokenSigningKeys later
                        // queries REVOKED keys with a cutoff of 24 hours before now.
                        cryptoKey.setExpiredAt(LocalDateTime.now());
                        return cryptoKeysDataService.saveCryptoKey(cryptoKey)
                                .thenApplyAsync(savedKey -> null, executor);
                    } else if (KeyStatus.REVOKED.getStatus().equals(keyStatus)) {
                        throw new KeyAlreadyRevokedException();
                    } else {
                        throw new IllegalStateException("Unexpected key status: " + keyStatus);
                    }
                }, executor);
    }

    /**
     * Renames the certificate of one key found by record id, then audits the update.
     */
    public CompletableFuture<CryptoKeys> updateCertificateNameInCert(String keyContainer, UUID certId, String newCertName) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return cryptoKeysDataService.getCryptoKeysByIdAndKeyContainer(encodedKeyContainer, certId.toString())
                .thenApply(optionalCryptoKeys -> {
                    if (optionalCryptoKeys.isPresent()) {
                        // Only the cert name changes on the loaded record; all other fields are
                        // written back as read.
                        return optionalCryptoKeys.get().withCertName(newCertName);
                    } else {
                        logger.error("Key with id {} not present for update.", certId);
                        // Throwing inside thenApply completes the chain exceptionally, so the
                        // update below is never attempted for a missing id.
                        throw new CryptoKeysNotFoundException(encodedKeyContainer);
                    }
                })
                .thenComposeAsync(cryptoKey -> cryptoKeysDataService.updateCryptoKey(cryptoKey)
                        .whenCompleteAsync((key, throwable) -> {
                            // The UPDATE audit entry is written whether or not the update
                            // succeeded; the warning is logged only on failure.
                            if (throwable != null) {
                                logger.warn("There was an error while updating crypto key with certId {}.", certId,
                                        ExceptionUtils.cleanseTop(throwable));
                            }
                            auditService.audit(cryptoKey, Audit.Type.UPDATE);
                        }, executor), executor);

    }

    /*
     Deletes the active key selected by algorithm priority; requires more than one active key
      */
    public CompletableFuture<Void> revertToOldKey(String keyContainer) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return cryptoKeysDataService
                .getCryptoKeysByStatus(encodedKeyContainer, KeyStatus.ACTIVE, SCAN_INDEX_FORWARD)
                .thenApply(cryptoKeys -> {
                    // No active key raises CryptoKeysNotFoundException and exactly one raises
                    // SingleCryptoKeyFoundException, so this method never deletes a container's
                    // last active key.
                    if (cryptoKeys.isEmpty()) {
                        throw new CryptoKeysNotFoundException(encodedKeyContainer);
                    } else if (cryptoKeys.size() == 1) {
                        throw new SingleCryptoKeyFoundException(encodedKeyContainer);
                    }

                    // The key chosen here is the same one getCryptoKey would select, so after the
                    // delete the next key by priority takes over; with active keys of priority 1
                    // and 3, the priority-1 key is deleted and the priority-3 key is then used by
                    // sign and getCert.
                    return filterCryptoKeysBasedOnPriority(cryptoKeys);

                })
                .thenApply(cryptoKey -> cryptoKeysDataService.deleteCryptoKey(cryptoKey)
                        .whenCompleteAsync(
                                (unused, throwable) -> auditService.audit(cryptoKey, Audit.Type.DELETE), executor
                        ))
                .thenComposeAsync(Function.identity(), executor);
    }

    /**
     * Signs data with the priority-selected ACTIVE key of the container; the returned
     * SignatureData records which key and algorithm were used.
     */
    public CompletableFuture<SignatureData> sign(String keyContainer, @Nullable String signingAlgorithm, byte[] data) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return getCryptoKey(encodedKeyContainer).thenApplyAsync(cryptoKey -> {
            AsymmetricAlgorithm asymmetricAlgorithm = AsymmetricAlgorithm.fromName(cryptoKey.getAlgorithmId());
            // The private key is decrypted on every call; nothing is cached between calls.
            String decryptedKey = getDecryptedKey(cryptoKey);
            PrivateKey privateKey = getPrivateKey(asymmetricAlgorithm, keyContainer, decryptedKey);
            // A blank or null signingAlgorithm falls back to the stored algorithm's own hashing
            // algorithm name, so callers can override the signature scheme per call.
            String signingAlg = StringUtils.isNotBlank(signingAlgorithm) ? signingAlgorithm : asymmetricAlgorithm
                    .getHashingAlgorithm();
            byte[] sig;
            try {
                // Uses the injected provider, so the algorithm name must be one that provider
                // supports.
                Signature signer = Signature.getInstance(signingAlg, provider);
                signer.initSign(privateKey);
                signer.update(data);
                sig = signer.sign();
            } catch (AssertionError | NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
                logger.error("Failed create signature", e);
                throw new AsymmetricCryptoServiceException("create.signature.failed", keyContainer);
            }

            // The key's record id is returned with the signature so a verifier can pick the
            // matching certificate.
            return new SignatureData(sig, UUID.fromString(cryptoKey.getId()), signingAlg);
        }, executor);
    }

    /**
     * Returns the certificate of the priority-selected ACTIVE key, converted back to PEM form from
     * the single-line base64 that encryptAndStoreKey stores.
     */
    public CompletableFuture<String> getCert(String keyContainer) throws AsymmetricCryptoServiceException {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return getCryptoKey(encodedKeyContainer)
                .thenApply(cryptoKey -> convertCertToPem(cryptoKey.getPublicKey()));
    }

    /**
     * Returns every ACTIVE key of the container and fails with CryptoKeysNotFoundException when
     * there is none.
     */
    public CompletableFuture<List<CryptoKeys>> getAllCerts(String keyContainer) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return getCryptoKeys(encodedKeyContainer);
    }

    /**
     * The CryptoConstants.ALL_ZERO_UUID constant acts as a selector for the container's single
     * primary key; any other id must match a stored record exactly.
     */
    public CompletableFuture<CryptoKeys> getCryptoKeyByIdElsePrimary(String keyContainer, UUID certId) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        if (certId.equals(CryptoConstants.ALL_ZERO_UUID)) {
            return getPrimaryCryptoKey(encodedKeyContainer);
        } else {
            return getCryptoKeys(encodedKeyContainer, certId);
        }
    }

    //Unwrap
    public CompletableFuture<byte[]> unwrap(String keyContainer,
                                            String algorithm,
                                            byte[] data,
                                            String oaepDigestAlgorithm,
                                            String oaepMgfDigestAlgorithm,
                                            byte[] oaepParam) {
        // thenApply without an executor can run on the caller's thread when the lookup has already
        // completed; the lookup itself completes on the executor through getCryptoKey.
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        return getCryptoKey(encodedKeyContainer).thenApply(cryptoKey -> {
            AsymmetricAlgorithm asymmetricAlgorithm = AsymmetricAlgorithm.fromName(cryptoKey.getAlgorithmId());
            String decryptedKey = getDecryptedKey(cryptoKey);
            PrivateKey privateKey = getPrivateKey(asymmetricAlgorithm, keyContainer, decryptedKey);
            // Returns null for non-OAEP transformations, which selects the parameterless init
            // below.
            OAEPParameterSpec oaepParameterSpec = constructOaepParameters(algorithm,
                    oaepDigestAlgorithm,
                    oaepMgfDigestAlgorithm,
                    oaepParam);

            Key key;
            try {
                Cipher cipher = Cipher.getInstance(algorithm, provider);
                // Without an OAEP spec the cipher is initialised with the provider's defaults for
                // the transformation.
                if (oaepParameterSpec == null) {
                    cipher.init(Cipher.UNWRAP_MODE, privateKey);
                } else {
                    cipher.init(Cipher.UNWRAP_MODE, privateKey, oaepParameterSpec);
                }
                // The wrapped bytes are unwrapped as a secret key, and only its raw encoded bytes
                // are returned to the caller.
                key = cipher.unwrap(data, "Internal", Cipher.SECRET_KEY);
            } catch (AssertionError |
                    NoSuchAlgorithmException |
                    NoSuchPaddingException |
                    InvalidKeyException |
                    InvalidAlgorithmParameterException e) {
                logger.error("Failed to unwrap key", e);
                throw new AsymmetricCryptoServiceException("unwrap.key.failed", keyContainer);
            }

            return key.getEncoded();
        });
    }

    // Builds OAEP parameters for OAEP cipher algorithms; returns null for any other algorithm.
    private OAEPParameterSpec constructOaepParameters(String encryptionAlgorithm,
                                                      String digestAlgorithm,
                                                      String mgfAlgorithm,
                                                      byte[] oaepParams) {
        logger.debug("OAEP parameters algo : {} digest: {} mgfDigest: {} " , encryptionAlgorithm, digestAlgorithm, mgfAlgorithm);
        // The check is a case-insensitive substring match on the transformation, so
        // "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" gets a spec and "RSA/ECB/PKCS1Padding" gets
        // null; the OAEP digest comes from the argument, so a blank digest means SHA-1 whatever
        // the transformation names.
        if (encryptionAlgorithm.toLowerCase().contains("oaep")) {
            String jceDigestAlgorithm = StringUtils.isNotBlank(digestAlgorithm) ? digestAlgorithm : DEFAULT_OAEP_DIGEST;
            // A null or empty label uses PSource.PSpecified.DEFAULT, the empty OAEP label.
            PSource.PSpecified psource = ArrayUtils.isNotEmpty(oaepParams) ? new PSource.PSpecified(oaepParams) :
                    PSource.PSpecified.DEFAULT;
            // defaults to SHA-1 digest for MGF1
            MGF1ParameterSpec mgfParameterSpec = StringUtils.isNotBlank(mgfAlgorithm) ?
                    new MGF1ParameterSpec(mgfAlgorithm) : MGF1ParameterSpec.SHA1;

            // MGF1 is the only mask generation function this method builds a spec for.
            return new OAEPParameterSpec(jceDigestAlgorithm, "MGF1", mgfParameterSpec, psource);
        }
        return null;
    }

    //Csr APIs
    public CompletableFuture<CryptoKeys> installCsr(String keyContainer, String certificate) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        // Completes a pending CSR: the stored private key is paired with the certificate the CA
        // returned, stored as a new ACTIVE key, and the pending record is then removed.
        return cryptoKeysDataService.getCryptoKeysByStatus(encodedKeyContainer, KeyStatus.PENDING_VERIFICATION, SCAN_INDEX_REVERSE)
                .thenComposeAsync(cryptoKeys -> {
                    try {
                        // Throwing inside the compose stage completes the returned future
                        // exceptionally with CryptoKeysNotFoundException.
                        if (cryptoKeys.isEmpty()) {
                            throw new CryptoKeysNotFoundException(keyContainer);
                        }
                        // Element 0 of the reverse-flag lookup is the pending record used.
                        CryptoKeys cryptoKey = cryptoKeys.get(0);
                        String decryptedKey = getDecryptedKey(cryptoKey);

                        PKCS10CertificationRequest pkcs10CertificationRequest =
                                CsrUtilities.parsePemAsCsr(cryptoKey.getPublicKey());
                        X509Certificate x509Certificate = CertUtilities.parsePemCertificate(certificate);

                        // The certificate must carry the same public key as the stored CSR,
                        // otherwise InvalidPublicKeyException stops the install before anything is
                        // written.
                        verifyPublicKey(pkcs10CertificationRequest, x509Certificate);

                        String publicKey = CertUtilities.convertCertToB64(x509Certificate);
                        // A custom name is kept, but a blank name or one containing the old record
                        // id, such as the default csr-signing-certificate-<oldId>, becomes empty
                        // so encryptAndStoreKey generates a fresh default with the new id.
                        String certName = StringUtils.isNotBlank(cryptoKey.getCertName()) && !cryptoKey.getCertName()
                                .contains(cryptoKey.getId()) ? cryptoKey.getCertName() : "";

                        // The new record reuses the decrypted private key, algorithm and key type
                        // but gets a new id and kid; for a SAML or SAMLENC container and a primary
                        // type, the same write also deletes the existing active primary keys.
                        return encryptAndStoreKey(encodedKeyContainer,
                                new KeyInfo(publicKey,
                                        decryptedKey,
                                        KeyStatus.ACTIVE,
                                        cryptoKey.getAlgorithmId(),
                                        cryptoKey.getKeyType(),
                                        certName,
                                        CSR_CERTIFICATE))
                                .thenCompose(storedCryptokey -> {
                                    // The pending key is deleted only after the new key is stored,
                                    // so a failed store leaves the pending record and its private
                                    // key in place for another try.
                                    return deletePendingVerificationKey(cryptoKey)
                                            .thenApplyAsync((unused) -> storedCryptokey, executor);
                                });
                    } catch (CertificateException | InvalidCsrException e) {
                        // Certificate or CSR parse errors are wrapped in
                        // AsymmetricCryptoServiceException with the install message key.
                        logger.error("Failed to install CSR", e);
                        throw new AsymmetricCryptoServiceException("install.csr.signing.cert.failed", e);
                    }
                }, executor);
    }

    public CompletableFuture<CsrInfo> getCsr(String keyContainer) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        // Returns the pending CSR as PEM along with its algorithm and cert name, for submission to
        // a certificate authority.
        return cryptoKeysDataService.getCryptoKeysByStatus(encodedKeyContainer, KeyStatus.PENDING_VERIFICATION, SCAN_INDEX_REVERSE)
                .thenApplyAsync(cryptoKeys -> {
                    if (cryptoKeys.isEmpty()) {
                        throw new CryptoKeysNotFoundException(keyContainer);
                    }
                    CryptoKeys cryptoKey = cryptoKeys.get(0);
                    // For pending records the publicKey field holds the CSR in storage form, which
                    // is reparsed and returned in PEM form.
                    return new CsrInfo(getCsrInPemFormat(keyContainer, cryptoKey.getPublicKey()), cryptoKey.getAlgorithmId(),
                            cryptoKey.getCertName());
                }, executor);
    }

    public CompletableFuture<CryptoKeys> generateCsr(String keyContainer,
                                                     String algorithmId,
                                                     String subjectDn,
                                                     @Nullable String certName,
                                                     boolean isSamlMetadataRenewalEnabled) {
        String encodedKeyContainer = encodeKeyContainer(keyContainer);
        // Creates a new key pair and CSR and stores them as PENDING_VERIFICATION until installCsr
        // supplies the certificate.
        return cryptoKeysDataService.getCryptoKeysByStatus(encodedKeyContainer, KeyStatus.PENDING_VERIFICATION, SCAN_INDEX_FORWARD)
                .thenComposeAsync(cryptoKeys -> {
                    // At most one pending CSR per container is allowed; a second request fails
                    // with CryptoKeysAlreadyExistException until the first is installed.
                    if (!cryptoKeys.isEmpty()) {
                        throw new CryptoKeysAlreadyExistException(keyContainer);
                    }

                    AsymmetricAlgorithm asymmetricAlgorithm =
                            algorithmId == null ? null : AsymmetricAlgorithm.fromName(algorithmId);

                    // A null id, an unknown name or any algorithm in SHA1_ALGORITHM is rejected;
                    // unlike generateKey, this SHA-1 rule applies to every container.
                    if (asymmetricAlgorithm == null || CryptoConstants.SHA1_ALGORITHM.contains(asymmetricAlgorithm)) {
                        throw new InvalidAlgorithmException(algorithmId);
                    }

                    KeyPair keyPair;
                    switch (asymmetricAlgorithm.getAlgorithm()) {
                        case "RSA":
                            keyPair = generateRsaKeyPair(asymmetricAlgorithm);
                            break;
                        case "ECDSA":
                            keyPair = generateEcdsaKeyPair(asymmetricAlgorithm);
                            break;
                        default:
                            throw new InvalidAlgorithmException(asymmetricAlgorithm.getAlgorithm());
                    }

                    // The CSR is signed with the new pair and converted to its storage form; the
                    // private key is stored as PEM.
                    String csr = buildCsr(keyPair, subjectDn);
                    String privateKey = getPrivateKeyPem(keyPair.getPrivate());
                    // With metadata renewal enabled the key becomes secondary, so the key
                    // installed later neither replaces active primaries nor is protected from
                    // deleteKeyByCertId.
                    String keyType = getKeyType(isSamlMetadataRenewalEnabled);
                    // Stored as PENDING_VERIFICATION, so the SAML primary replacement in
                    // encryptAndStoreKey, which requires ACTIVE, does not fire yet; a null
                    // certName leads to a csr-signing-certificate-<id> default when the container
                    // has a colon.
                    return encryptAndStoreKey(encodedKeyContainer,
                            new KeyInfo(csr,
                                    privateKey,
                                    KeyStatus.PENDING_VERIFICATION,
                                    asymmetricAlgorithm.name(),
                                    keyType,
                                    certName,
                                    CSR_CERTIFICATE));
                }, executor);
    }


    /**
     * Builds a JWKS from certificates; keys whose certificate signature algorithm
     * JWSHeader.lookupAlg does not recognise are left out rather than failing the call.
     */
    public JWKS convertCryptoKeysToJwks(List<CryptoKeys> cryptoKeys) {
        List<JoseJWK> jwkList = new ArrayList<>();
        JoseJWK joseJwk = null;

        for (CryptoKeys cryptoKey : cryptoKeys) {
            X509Certificate cert = getX509Certificate(cryptoKey);
            PublicKey pubKey = cert.getPublicKey();
            // The signature algorithm name is upper-cased before lookup, so the lookup sees one
            // letter case regardless of how the certificate reports it.
            String sigAlgName = cert.getSigAlgName().toUpperCase();

            if (JWSHeader.lookupAlg(sigAlgName) != null) {
                // Records stored without a kid get one computed and written back here, so building
                // a JWKS can update stored records.
                String kid = getOrUpdateKid(cryptoKey);
                joseJwk = new JoseJWK(JWSHeader.lookupAlg(sigAlgName).name(), USE_FOR_SIGNING, kid);

                // RSA keys publish the modulus and public exponent as base64url without padding,
                // with kty taken from the key's algorithm name.
                if (pubKey instanceof RSAPublicKey publicKey) {
                    joseJwk.setN(Base64.getUrlEncoder().withoutPadding()
                                         .encodeToString(publicKey.getModulus().toByteArray()));
                    joseJwk.setE(Base64.getUrlEncoder().withoutPadding()
                                         .encodeToString(publicKey.getPublicExponent().toByteArray()));
                    joseJwk.setKty(publicKey.getAlgorithm());
                } else if (pubKey instanceof ECPublicKey publicKey) {
                    joseJwk.setX(Base64.getUrlEncoder().withoutPadding()
                                         .encodeToString(publicKey.getW().getAffineX().toByteArray()));
                    joseJwk.setY(Base64.getUrlEncoder().withoutPadding()
                                         .encodeToString(publicKey.getW().getAffineY().toByteArray()));
                    joseJwk.setCrv(AsymmetricCryptoService.EC_CURVE);
                    joseJwk.setKty("EC");
                } else {
                    logger.error("unknown public key type");
                    throw new AsymmetricCryptoServiceException("Unknown public key type");
                }
                jwkList.add(joseJwk);
            }
        }

        return new JWKS(jwkList);
    }



    /**
     * Uses the stored kid when present; otherwise derives it from the certificate's start time,
     * sets it on the record and sends the record to updateCryptoKey, returning without waiting for
     * that update.
     */
    String getOrUpdateKid(CryptoKeys cryptoKey) {
        if (cryptoKey.getKid() != null) {
            return cryptoKey.getKid();
        }

        String kid = calculateKid(getX509Certificate(cryptoKey));
        cryptoKey.setKid(kid);
        cryptoKeysDataService.updateCryptoKey(cryptoKey);
        return kid;
    }

    /**
     * Parse failures become AsymmetricCryptoServiceException so JWKS callers see one exception
     * type.
     */
    X509Certificate getX509Certificate(CryptoKeys cryptoKey) {
        String certificate = cryptoKey.getPublicKey();

        try {
            return CertUtilities.parsePemCertificate(certificate);
        } catch (CertificateException e) {
            logger.error("Failed to parse certificate", e);
            throw new AsymmetricCryptoServiceException("Failed to parse certificate");
        }
    }

    @VisibleForTesting
    String getPrivateKeyPem(PrivateKey privateKey) {
        // CertUtilities.getSigningKey signals failure with null, which is turned into
        // parse.private.key.failed here so no null private key is ever stored.
        String privateKeyString = CertUtilities.getSigningKey(privateKey);
        if (privateKeyString == null) {
            logger.error("Failed to parse privateKey");
            throw new AsymmetricCryptoServiceException("parse.private.key.failed");
        }
        return privateKeyString;
    }

    /**
     * Deletes the pending CSR record and writes a DELETE audit entry once the delete finishes,
     * whatever its outcome.
     */
    private CompletableFuture<Void> deletePendingVerificationKey(CryptoKeys cryptoKey) {
        return cryptoKeysDataService.deleteCryptoKey(cryptoKey)
                .whenCompleteAsync(((unused, throwable) -> auditService.audit(cryptoKey, Audit.Type.DELETE)),
                        executor);
    }

    private void verifyPublicKey(@Nonnull final PKCS10CertificationRequest certificateRequest, X509Certificate x509Certificate) {
        PublicKey publicKeyInDb;
        try {
            // Rebuilds a JCA public key from the CSR's SubjectPublicKeyInfo so it can be compared
            // with the certificate's key; a conversion failure becomes csr.reading.failed.
            publicKeyInDb = new JcaPEMKeyConverter().getPublicKey(certificateRequest.getSubjectPublicKeyInfo());
        } catch (PEMException e) {
            throw new AsymmetricCryptoServiceException("csr.reading.failed");
        }

        PublicKey newPublicKey = x509Certificate.getPublicKey();
        // Key equality decides the match; the certificate's other fields are not compared.
        if (!publicKeyInDb.equals(newPublicKey)) {
            throw new InvalidPublicKeyException("invalid.key.import");
        }
    }

    private String getCsrInPemFormat(String keyContainer, String csr) {
        try {
            // Reparses the stored CSR and re-encodes it as PEM; either parse or encode failure
            // becomes csr.parse.failed.
            PKCS10CertificationRequest pkcs10CertificationRequest = CsrUtilities.parsePemAsCsr(csr);
            return CsrUtilities.convertCsrToPemFormat(pkcs10CertificationRequest);
        } catch (InvalidCsrException | CsrGenerationException e) {
            throw new AsymmetricCryptoServiceException("csr.parse.failed", keyContainer);
        }
    }

    /**
     * Builds a PKCS#10 request for the subject DN signed with the new pair and returns it in
     * storage form; build failures, including assertion errors, become csr.generation.failed.
     */
    private String buildCsr(final KeyPair keyPair, final String subjectDn) {
        try {
            PKCS10CertificationRequest certificationRequest = CsrBuilder.aCsr()
                    .withKey(keyPair)
                    .withSubjectDn(subjectDn)
                    .build();

            return CsrUtilities.convertCsrToPemFormatForStorage(certificationRequest);
        } catch (AssertionError | CsrGenerationException e) {
            logger.error("Failed build CSR", e);
            throw new AsymmetricCryptoServiceException("csr.generation.failed", e);
        }
    }

    private String getDecryptedKey(CryptoKeys cryptoKey) {
        String keyContainer = cryptoKey.getKeyContainer();
        Map<String, String> context = new HashMap<>();
        // The tenant context is the first colon-separated part of the stored, already encoded
        // container, the same value encryptAndStoreKey used when encrypting; for "ACME:SAML" it is
        // "ACME", and a different context would not match the one used for encryption.
        context.put("tenantId", keyContainer.split(":")[0]);
        return symmetricCryptoService.decrypt(cryptoKey.getEncryptedKey(), context);
    }

    @VisibleForTesting
    PrivateKey getPrivateKey(AsymmetricAlgorithm asymmetricAlgorithm, String keyContainer, String decryptedKey) {
        // The encoded container is used only in the error thrown below.
        String secondaryEncodedKeyContainer = encodeKeyContainer(keyContainer);
        try {
            PrivateKey privateKey;
            // The decrypted text is rebuilt as PEM with the RSA or EC converter matching the
            // algorithm family, since encryptAndStoreKey stored it with newlines removed.
            switch (asymmetricAlgorithm.getAlgorithm()) {
                case "RSA":
                    privateKey =
                            CertUtilities.parsePemPrivateKey(CertUtilities.convertRsaKeyToPemFormat(decryptedKey));
                    break;
                case "ECDSA":
                    privateKey =
                            CertUtilities.parsePemPrivateKey(CertUtilities.convertEcKeyToPemFormat(decryptedKey));
                    break;
                default:
                    throw new InvalidAlgorithmException(asymmetricAlgorithm.getAlgorithm());
            }

            // A null parse result is raised as IOException so it reaches the same catch block and
            // error message as a parse failure.
            if (privateKey == null) {
                throw new IOException("private key is null");
            }
            return privateKey;
        } catch (IOException e) {
            logger.error("Failed to parse pem private key.", e);
            throw new AsymmetricCryptoServiceException("parse.private.key.failed", secondaryEncodedKeyContainer, e);
        }
    }

    /**
     * Returns the single ACTIVE key that wins by algorithm priority; since encodeKeyContainer is
     * idempotent, callers may pass either the raw or the encoded container name and get the same
     * lookup.
     */
    public CompletableFuture<CryptoKeys> getCryptoKey(String encodedKeyContainer) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        return cryptoKeysDataService.getCryptoKeysByStatus(secondaryEncodedKeyContainer, KeyStatus.ACTIVE, SCAN_INDEX_FORWARD)
                .thenApplyAsync(cryptoKeys -> {
                    if (cryptoKeys.isEmpty()) {
                        throw new CryptoKeysNotFoundException(secondaryEncodedKeyContainer);
                    }
                    // The list is known to be non-empty here, which
                    // filterCryptoKeysBasedOnPriority needs.
                    return filterCryptoKeysBasedOnPriority(cryptoKeys);
                }, executor);
    }

    /**
     * Requires exactly one publishable JWK; keys dropped by convertCryptoKeysToJwks for an
     * unrecognised signature algorithm do not count toward that one.
     */
    public JoseJWK filterAndValidateKeys(List<CryptoKeys> keys) {
        JWKS jwks = convertCryptoKeysToJwks(keys);
        if (jwks.getKeys() == null || jwks.getKeys().size() != 1) {
            throw new IllegalArgumentException("Exactly one active key is expected");
        }
        return jwks.getKeys().get(0);
    }

    /**
     * Returns all ACTIVE keys of the container, failing with CryptoKeysNotFoundException when
     * there are none.
     */
    private CompletableFuture<List<CryptoKeys>> getCryptoKeys(String encodedKeyContainer) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        return cryptoKeysDataService.getCryptoKeysByStatus(secondaryEncodedKeyContainer, KeyStatus.ACTIVE, SCAN_INDEX_FORWARD)
                .thenApplyAsync(cryptoKeys -> {
                    if (cryptoKeys.isEmpty()) {
                        logger.error("No keys found for the tenant with key container : {}", secondaryEncodedKeyContainer);
                        throw new CryptoKeysNotFoundException(secondaryEncodedKeyContainer);
                    }
                    return cryptoKeys;
                }, executor);
    }

    /**
     * Looks a key up by record id within the container; a missing id fails rather than returning
     * empty.
     */
    private CompletableFuture<CryptoKeys> getCryptoKeys(String encodedKeyContainer, UUID certId) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        return cryptoKeysDataService.getCryptoKeysByIdAndKeyContainer(secondaryEncodedKeyContainer, certId.toString())
                .thenApplyAsync(optionalCryptoKeys -> {
                    if (optionalCryptoKeys.isPresent()) {
                        return optionalCryptoKeys.get();
                    } else {
                        logger.error("No key with certId {} found for the tenant with key container : {}", certId, secondaryEncodedKeyContainer);
                        throw new CryptoKeysNotFoundException(secondaryEncodedKeyContainer);
                    }
                }, executor);
    }

    /**
     * Passes the container, the REVOKED status and a cutoff of 24 hours before now to the data
     * service; which keys that query returns is decided there, and an empty result fails with
     * CryptoKeysNotFoundException.
     */
    public CompletableFuture<List<CryptoKeys>> getTokenSigningKeys(String encodedKeyContainer) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime twentyFourHoursAgo = now.minus(24, ChronoUnit.HOURS);
        return cryptoKeysDataService.getCryptoKeysByKeyContainerAndKeyStatusAndExpiry(secondaryEncodedKeyContainer,
                        KeyStatus.REVOKED, twentyFourHoursAgo)
                .thenApplyAsync(cryptoKeys -> {
                    if (cryptoKeys.isEmpty()) {
                        logger.error("No JWKs found for the tenant with key container : {}", secondaryEncodedKeyContainer);
                        throw new CryptoKeysNotFoundException(secondaryEncodedKeyContainer);
                    }
                    return cryptoKeys;
                }, executor);
    }

    /**
     * Loads the ACTIVE keys and keeps the single one typed primary.
     */
    private CompletableFuture<CryptoKeys> getPrimaryCryptoKey(String encodedKeyContainer) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        return cryptoKeysDataService.getCryptoKeysByStatus(secondaryEncodedKeyContainer, KeyStatus.ACTIVE, SCAN_INDEX_FORWARD)
                .thenApplyAsync(cryptoKeys -> filterPrimaryKey(secondaryEncodedKeyContainer, cryptoKeys), executor);
    }

    private CryptoKeys filterPrimaryKey(String encodedKeyContainer, List<CryptoKeys> cryptoKeys) {
        // The type match ignores case, so PRIMARY and primary both qualify, while keys with a
        // blank type are not primaries here.
        List<CryptoKeys> keys = cryptoKeys.stream()
                .filter(cryptoKey -> StringUtils.isNotBlank(cryptoKey.getKeyType()) && cryptoKey.getKeyType()
                        .equalsIgnoreCase("primary"))
                .toList();

        if (keys.isEmpty()) {
            logger.error("Primary key not found for the tenant with key container : {}", encodedKeyContainer);
            throw new CryptoKeysNotFoundException(encodedKeyContainer);
        }

        // Two or more active primaries, for example two keys typed primary and Primary, raise
        // MultiplePrimaryKeysExistException rather than choosing one.
        if (keys.size() > 1) {
            logger.error("More than one primary key found for the tenant with key container : {}", encodedKeyContainer);
            throw new MultiplePrimaryKeysExistException(encodedKeyContainer);
        }
        return keys.get(0);
    }

    /**
     * Used for SAML and SAMLENC containers by encryptAndStoreKey; only a new ACTIVE primary key
     * causes deletions, so secondary or pending keys are added alongside the existing ones.
     */
    private CompletableFuture<ArrayList<Pair<WriteOperation, CryptoKeys>>> getCryptoKeysToBeDeleted(String encodedKeyContainer, @Nullable String keyType,
                                                                                                    KeyStatus keyStatus) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        //1. If key type is primary and key status is active, return all active keys that are primary or have no key type
        if ("primary".equalsIgnoreCase(keyType) && keyStatus.equals(KeyStatus.ACTIVE)) {
            return cryptoKeysDataService.getCryptoKeysByStatus(secondaryEncodedKeyContainer, KeyStatus.ACTIVE, SCAN_INDEX_FORWARD)
                    .thenApply(listOfCryptoKeys ->
                            listOfCryptoKeys.stream()
                                    .filter(keyToBeFiltered -> StringUtils.isBlank(keyToBeFiltered.getKeyType())
                                            || "primary".equalsIgnoreCase(keyToBeFiltered.getKeyType()))
                                    .map(primaryKey -> Pair.of(WriteOperation.DELETE, primaryKey))
                                    .collect(Collectors.toCollection(ArrayList::new)));
        }
        //2. Otherwise return an empty mutable list
        return CompletableFuture.completedFuture(new ArrayList<>());
    }

    @VisibleForTesting
    CompletableFuture<List<Pair<WriteOperation, CryptoKeys>>> getJwtKeyToRotate(String encodedKeyContainer) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        return cryptoKeysDataService.getCryptoKeysByStatus(secondaryEncodedKeyContainer, KeyStatus.ACTIVE, SCAN_INDEX_FORWARD)
                .thenApply(cryptoKeys -> cryptoKeys.stream()
                        .map(key -> Pair.of(WriteOperation.UPDATE, markJwtKeyAsInactive(key)))
                        .collect(Collectors.toCollection(ArrayList::new)));
    }

    @VisibleForTesting
    CryptoKeys markJwtKeyAsInactive(CryptoKeys jwtKey) {
        jwtKey.setExpiredAt(LocalDateTime.now());
        jwtKey.setKeyStatus(KeyStatus.INACTIVE.getStatus());
        // A kid is filled in when missing so the inactive key can still be found by kid, for
        // example by revokeKey.
        if (StringUtils.isBlank(jwtKey.getKid())) {
            jwtKey.setKid(generateKid(jwtKey.getPublicKey()));
        }
        return jwtKey;
    }

    @VisibleForTesting
    String convertCertToPem(String publicKey) {
        return CertUtilities.convertCertToPemFormat(publicKey);
    }

    //Save key pair
    public CompletableFuture<CryptoKeys> saveKey(KeyPair keyPair,
                                                 String encodedKeyContainer,
                                                 AsymmetricAlgorithm asymmetricAlgorithm,
                                                 @Nullable String keyType,
                                                 Date validUntil,
                                                 String certName) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        // validUntil must lie in the future, or the validity check in createClientCert fails and
        // no key is stored.
        String publicKey =
                buildSelfSignedCertificate(secondaryEncodedKeyContainer, asymmetricAlgorithm.getHashingAlgorithm(),
                        keyPair, validUntil);
        String privateKey = getPrivateKeyPem(keyPair.getPrivate());
        return encryptAndStoreKey(secondaryEncodedKeyContainer,
                new KeyInfo(publicKey,
                        privateKey,
                        KeyStatus.ACTIVE,
                        asymmetricAlgorithm.name(),
                        keyType,
                        certName,
                        NOT_CSR_CERTIFICATE
                ));
    }

    /**
     * Key size comes from the algorithm entry, and the shared secureRandom seeds generation.
     */
    private KeyPair generateRsaKeyPair(AsymmetricAlgorithm asymmetricAlgorithm) {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(asymmetricAlgorithm.getAlgorithm(), provider);
            keyGen.initialize(asymmetricAlgorithm.getKeySize(), secureRandom);
            return keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to generate RSA key.", e);
            throw new AsymmetricCryptoServiceException("failed.rsa.key.generate", asymmetricAlgorithm.getAlgorithm(), e);
        }
    }

    private KeyPair generateEcdsaKeyPair(AsymmetricAlgorithm asymmetricAlgorithm) {
        try {
            // The curve comes from the algorithm entry's EC parameter name; an unknown name fails
            // as InvalidAlgorithmParameterException and becomes failed.ec.key.generate.
            ECGenParameterSpec ecGenSpec = new ECGenParameterSpec(asymmetricAlgorithm.getEcParamName());
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(asymmetricAlgorithm.getAlgorithm(), provider);
            keyGen.initialize(ecGenSpec, secureRandom);
            return keyGen.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            logger.error("Failed generate EC key.", e);
            throw new AsymmetricCryptoServiceException("failed.ec.key.generate",
                    asymmetricAlgorithm.getAlgorithm(), e);
        }
    }

    private String encodeKeyContainer(@Nonnull final String keyContainer) {
        // A null container fails fast with NullPointerException.
        Preconditions.checkNotNull(keyContainer);
        // The encoding is idempotent, so encoding an already encoded name returns it unchanged;
        // for example "acme tenant:saml" becomes "ACME+TENANT:SAML" both the first and second
        // time.
        String result = keyContainer.toUpperCase(); //Convert to upper case.
        result = result.replace(' ', '+'); //Replace any ' ' with '+'.
        return result;
    }

    /**
     * Returns the self-signed certificate as base64; any CertificateException becomes
     * failed.self.signed.cert.
     */
    private String buildSelfSignedCertificate(String keyContainer, String hashingAlg, KeyPair pair, Date validUntil) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(keyContainer);

        try {
            X509Certificate signingCert = createClientCert(pair, secondaryEncodedKeyContainer,
                    hashingAlg, signingCertCN, validUntil);
            return CertUtilities.convertCertToB64(signingCert);
        } catch (CertificateException e) {
            logger.error("Failed to build self-signed cert", e);
            throw new AsymmetricCryptoServiceException("failed.self.signed.cert", secondaryEncodedKeyContainer, e);
        }
    }

    private X509Certificate createClientCert(KeyPair keyPair, String keyContainer, String hashingAlg,
                                             String signingCertCN, Date validUntil) throws CertificateException {
        String secondaryEncodedKeyContainer = encodeKeyContainer(keyContainer);
        X509Certificate cert;

        try {
            // The start time set here later becomes the kid through calculateKid, as whole seconds
            // since the epoch.
            Date startDate = new Date(System.currentTimeMillis());
            // The subject places signingCertCN in CN and the encoded container in O; default
            // extensions are removed and only a basic-constraints extension marking a CA is added,
            // flagged non-critical by the false argument.
            CertificateGenerator certificateGenerator = CertificateGenerator.aRootCaCert(keyPair,
                    "CN=" + signingCertCN + ", O=" + secondaryEncodedKeyContainer + ", C=US")
                    .withSignatureAlgorithm(hashingAlg)
                    .notBefore(startDate)
                    .notAfter(validUntil)
                    .removeExtensions()
                    .withExtension(Extension.basicConstraints,
                            false,
                            new BasicConstraints(true));
            cert = certificateGenerator.generate();
        } catch (Exception e) {
            logger.error("Unable to create certificate generator", e);
            throw new CertificateException(e);
        }

        try {
            // checkValidity fails when validUntil is already past, and verify with the pair's own
            // public key checks that the certificate really carries its own signature.
            cert.checkValidity(new Date());
            cert.verify(keyPair.getPublic());
        } catch (NoSuchProviderException | CertificateException | NoSuchAlgorithmException | InvalidKeyException |
                 SignatureException e) {
            logger.error("Failed to create certificate", e);
            throw new CertificateException(e);
        }
        return cert;
    }

    /**
     * Single write path for new keys: it encrypts the private key, names the certificate, derives
     * the kid, builds the record and writes it together with the related rotations or deletions in
     * one transaction.
     */
    private CompletableFuture<CryptoKeys> encryptAndStoreKey(String encodedKeyContainer, KeyInfo keyInfo) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        // Newlines are removed from both keys before encryption and storage; readers rebuild PEM
        // through the CertUtilities conversions in getPrivateKey and convertCertToPem.
        String privateKey = keyInfo.getPrivateKey().replace("\n", "");
        String publicKey = keyInfo.getPublicKey().replace("\n", "");
        String[] tenantAndKeyContainer = secondaryEncodedKeyContainer.split(":");
        //Encrypt private key
        Map<String, String> context = new HashMap<>();
        // The tenant context is the first part of the encoded container; getDecryptedKey splits
        // the stored container the same way, so decryption finds the same context.
        context.put("tenantId", tenantAndKeyContainer[0]);
        String encryptedKey = symmetricCryptoService.encrypt(privateKey.getBytes(StandardCharsets.UTF_8), context);
        // Each stored key gets a fresh random id, which is why installCsr's ACTIVE key differs
        // from the pending record it replaces.
        UUID id = UUID.randomUUID();
        String certName = keyInfo.getCertName();
        if (StringUtils.isBlank(certName)) {
            certName = getCertName(id, secondaryEncodedKeyContainer, keyInfo.isCsrCertificate());
        }
        // generateKid returns null when the stored text does not parse as a certificate, so the
        // kid may be null; the builder accepts a null kid.
        String kid = generateKid(publicKey);
        CryptoKeys newCryptoKey =
                buildCryptoKeysItem(kid, publicKey, secondaryEncodedKeyContainer, keyInfo.getKeyStatus(),
                        keyInfo.getAlgorithmName(), keyInfo.getKeyType(), encryptedKey, id, certName);

        // The second part names the container type, and a container without a colon uses its only
        // part; for example "ACME:JWT" gives "JWT" while "ACME" gives "ACME" and takes the default
        // branch.
        String containerType =
                tenantAndKeyContainer.length > 1 ? tenantAndKeyContainer[1] : tenantAndKeyContainer[0];

        List<Pair<WriteOperation, CryptoKeys>> cryptoKeysListForTransactionalOperation = new ArrayList<>();

        // JWT containers mark their active keys inactive; SAML containers may replace their primary keys
        switch (containerType) {
            case "JWT":
                // join waits for the lookup, so the batch is complete before the transactional
                // write starts.
                cryptoKeysListForTransactionalOperation.addAll(getJwtKeyToRotate(encodedKeyContainer).join());
                cryptoKeysListForTransactionalOperation.add(Pair.of(WriteOperation.ADD, newCryptoKey));
                break;
            case "SAML":
            case "SAMLENC":
                cryptoKeysListForTransactionalOperation
                        .addAll(getCryptoKeysToBeDeleted(encodedKeyContainer, keyInfo.getKeyType(), keyInfo.getKeyStatus()).join());
                cryptoKeysListForTransactionalOperation.add(Pair.of(WriteOperation.ADD, newCryptoKey));
                break;
            default:
                cryptoKeysListForTransactionalOperation.add(Pair.of(WriteOperation.ADD, newCryptoKey));
                break;
        }

        // All collected write operations are applied in a single transactional write.
        return doTransactionOperationOnCryptoKeys(cryptoKeysListForTransactionalOperation).thenApplyAsync(unused -> newCryptoKey, executor);
    }

    /**
     * Assembles the record through the data service's builder, stamping it with the current time;
     * the container is re-encoded, which leaves an already encoded name unchanged.
     */
    private CryptoKeys buildCryptoKeysItem(@Nullable String kid, String publicKey, String encodedKeyContainer,
                                           KeyStatus keyStatus, String algorithmName, @Nullable String keyType,
                                           String encryptedKey, UUID id, String certName) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        return cryptoKeysDataService.newCryptoKeys()
                .withKid(kid)
                .withAlgorithmId(algorithmName)
                .withPublicKey(publicKey)
                .withKeyContainer(secondaryEncodedKeyContainer)
                .withEncryptedKey(encryptedKey)
                .withId(id)
                .withCertName(certName)
                .withKeyType(keyType)
                .withKeyStatus(keyStatus)
                .withCurrentTimestamp();
    }

    private CompletableFuture<Void> doTransactionOperationOnCryptoKeys(List<Pair<WriteOperation, CryptoKeys>> cryptoKeysListForTransactionalOperation) {
        // Once the transaction finishes, each pair is audited by its operation type, ADD as
        // CREATE; the audit loop runs after failure too, and the returned future keeps the write's
        // own outcome.
        return cryptoKeysDataService.transactionWrite(cryptoKeysListForTransactionalOperation).whenCompleteAsync((unused, throwable) ->
                cryptoKeysListForTransactionalOperation.forEach(operationTypeAndObjectPair ->
                        {
                            switch (operationTypeAndObjectPair.getLeft()) {
                                case DELETE:
                                    auditService.audit(operationTypeAndObjectPair.getRight(),
                                            Audit.Type.DELETE);
                                    break;
                                case ADD:
                                    auditService.audit(operationTypeAndObjectPair.getRight(),
                                            Audit.Type.CREATE);
                                    break;
                                case UPDATE:
                                    auditService.audit(operationTypeAndObjectPair.getRight(),
                                            Audit.Type.UPDATE);
                                    break;
                            }
                        }
                ), executor);
    }

    private String getCertName(UUID id, String encodedKeyContainer, boolean isCsrCertificate) {
        String secondaryEncodedKeyContainer = encodeKeyContainer(encodedKeyContainer);
        String[] tenantAndKeyContainer = secondaryEncodedKeyContainer.split(":");
        // Containers without a colon get an empty name; otherwise CSR keys get a CSR prefix
        // regardless of type, and for "ACME:SAMLENC" a non-CSR key gets "encryption-certificate-"
        // followed by the id.
        if (tenantAndKeyContainer.length < 2) {
            return "";
        }
        if (isCsrCertificate) {
            return "csr-signing-certificate-" + id;
        } else if ("SAML".equalsIgnoreCase(tenantAndKeyContainer[1])) {
            return "signing-certificate-" + id;
        } else if ("SAMLENC".equalsIgnoreCase(tenantAndKeyContainer[1])) {
            return "encryption-certificate-" + id;
        } else {
            // Other container types, such as JWT, get an empty name when the caller supplied none.
            return "";
        }
    }

    private CryptoKeys filterCryptoKeysBasedOnPriority(List<CryptoKeys> cryptoKeys) {
        // Keys are grouped by their algorithm's priority number; for equal priorities the merge
        // keeps the key later in list order, so for priorities 2, 1, 1 the second key with
        // priority 1 is chosen.
        TreeMap<Integer, CryptoKeys> algorithmCryptoKeysMap = cryptoKeys.stream().collect(
                Collectors.toMap(
                        cryptoKey -> AsymmetricAlgorithm.fromName(cryptoKey.getAlgorithmId()).getPriority(),
                        cryptoKey -> cryptoKey,
                        (oldValue, newValue) -> newValue,
                        TreeMap::new
                )
        );
        // The lowest priority number wins; callers check for an empty list first, because an empty
        // map would give no first entry.
        return algorithmCryptoKeysMap.firstEntry().getValue();
    }

    private String getKeyType(boolean isSamlMetadataRenewalEnabled) {
        // Maps the renewal flag to the stored key type, which later decides deletability in
        // deleteKeyByCertId and replacement in getCryptoKeysToBeDeleted.
        return isSamlMetadataRenewalEnabled ? "secondary" : "primary";
    }

    private String generateKid(String publicKey) {
        try {
            // The stored single-line certificate is wrapped back into PEM before parsing; text
            // that is not a certificate, such as a pending CSR, makes this method return null
            // after a warning.
            String pemString = CertUtilities.convertCertToPemFormat(publicKey);
            X509Certificate cert = CertUtilities.parsePemCertificate(pemString);
            return calculateKid(cert);
        } catch (CertificateException certificateException) {
            logger.warn("Unable to parse pem certificate : {}", certificateException);
            return null;
        }
    }

    private String calculateKid(X509Certificate certificate) {
        // The kid is the certificate's notBefore in whole seconds, with milliseconds dropped by
        // integer division; a notBefore of 5,250 ms after the epoch gives "5".
        Long kid = certificate.getNotBefore().getTime() / 1000;
        return String.valueOf(kid);
    }
}
