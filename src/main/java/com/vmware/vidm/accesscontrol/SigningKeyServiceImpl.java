/*
 * Rotates and revokes per-tenant JWT signing keys through CryptoOperations, both on demand and by
 * a tenant-wide policy check. rotateSigningKeysUsingPolicy lists the tenants and reads each
 * tenant's configuration and the creation time of its active key. It rotates only where the policy
 * is enabled and the key is older than the interval. A rotation can first capture the active kid,
 * then generates a new key with the configured algorithm, and only then revokes the captured kid.
 * Crypto failures become the access-control exceptions, whether they arrive as HTTP client errors
 * or as in-process crypto exceptions.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.common.api.token.JoseJWK;
import com.vmware.vidm.accesscontrol.exceptions.ActiveKeyRevocationException;
import com.vmware.vidm.accesscontrol.exceptions.JwksNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.KeyAlreadyRevokedException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.model.SigningKeyRotation;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;
import com.vmware.vidm.crypto.datastore.model.CryptoKeysDataService;
import com.vmware.vidm.crypto.datastore.model.KeyStatus;
import com.vmware.vidm.crypto.operations.CryptoOperations;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Nonnull
@Validated
public class SigningKeyServiceImpl implements SigningKeyService {

    private final CryptoOperations cryptoOperations;
    private final OAuth2ClientDataService oAuth2ClientDataService;
    private final TenantConfigurationDataService tenantConfigurationDataService;
    private final CryptoKeysDataService cryptoKeysDataService;

    private static final Logger logger = LoggerFactory.getLogger(SigningKeyServiceImpl.class);

    /**
     * Algorithm name passed to every generateKey call; it falls back to ALG_RSA_2048_SHA256 when
     * the property is unset.
     */
    @Value("${accesscontrol.tenant.default.key.algorithm:ALG_RSA_2048_SHA256}")
    private String defaultKeyAlgorithm;

    @Autowired
    public SigningKeyServiceImpl(CryptoOperations cryptoOperations, OAuth2ClientDataService oAuth2ClientDataService,
                                 TenantConfigurationDataService tenantConfigurationDataService, CryptoKeysDataService cryptoKeysDataService) {
        this.cryptoOperations = cryptoOperations;
        this.cryptoKeysDataService = cryptoKeysDataService;
        this.oAuth2ClientDataService = oAuth2ClientDataService;
        this.tenantConfigurationDataService = tenantConfigurationDataService;
    }

    /**
     * Rotates without revoking, so the previous key stays in place next to the new one.
     */
    @Override
    public CompletableFuture<Void> rotateSigningKey(String tenantId) {
        return rotateSigningKey(tenantId, false);
    }

    @Override
    public CompletableFuture<Void> revokeSigningKey(String tenantId, String kid) {
        logger.info("Revoking signing key for tenant : {}", tenantId);
        // Every branch of the exceptionally handler throws, so a failed revocation never recovers;
        // the future fails with one of the four mapped exceptions, wrapped in a
        // CompletionException.
        return cryptoOperations.revokeKey(tenantId, KeyContainerType.JWT, kid)
                .thenAccept(response -> logger.info("Successfully revoked key for tenant {} with id {}", tenantId, kid))
                .exceptionally(e -> {
                    // cleanse unwraps the completion wrapper so that remote HTTP status exceptions
                    // can be matched by type below.
                    Throwable throwable = ExceptionUtils.cleanse(e);
                    // the in-process crypto operations wrap the crypto service's own exception
                    Throwable cause = org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(e);
                    logger.error("Error while revoking key for tenant {} with id {}: {}",
                            tenantId, kid, e.getMessage());

                    // Not found maps to JwksNotFoundException, bad request to
                    // ActiveKeyRevocationException and conflict to KeyAlreadyRevokedException;
                    // anything else becomes ServiceCommunicationException carrying the cleansed
                    // cause.
                    if (throwable instanceof ScNotFoundException || cause instanceof com.vmware.vidm.crypto.exception.CryptoKeysNotFoundException) {
                        logger.error("Cannot find active signing for tenant {} with kid {}", tenantId, kid);
                        throw new JwksNotFoundException();
                    }

                    if (throwable instanceof ScBadRequestException || cause instanceof com.vmware.vidm.crypto.exception.ActiveKeyRevocationException) {
                        logger.error("Cannot revoke active signing for tenant {} with kid {}", tenantId, kid);
                        throw new ActiveKeyRevocationException();
                    }

                    if (throwable instanceof ScConflictException || cause instanceof com.vmware.vidm.crypto.exception.KeyAlreadyRevokedException) {
                        logger.error("Key with kid {} for tenant {} has already been revoked", kid, tenantId);
                        throw new KeyAlreadyRevokedException();
                    }

                    logger.error("Failed to revoke signing key for tenant {} with kid {}", tenantId, kid, throwable);
                    throw new ServiceCommunicationException(throwable);
                });
    }

    @Override
    public void rotateSigningKeysUsingPolicy() {
        // Blocks on the tenant list here and again at the end, so the method returns only after
        // every tenant's check has finished.
        List<String> allTenantIds = oAuth2ClientDataService.getAllTenantIds().join();
        // rotateSigningKeyByPolicy joins on its configuration and key lookups, so the checks run
        // one tenant after another and only the returned rotations run concurrently. An exception
        // it throws directly, such as JwksNotFoundException for a tenant without an active key,
        // leaves this stream before allOf is reached.
        List<CompletableFuture<Void>> futures = allTenantIds.stream().map(this::rotateSigningKeyByPolicy).toList();
        CompletableFuture<Void>[] allFutures = futures.toArray(new CompletableFuture[0]);
        // If any rotation fails, allOf fails and results.join() rethrows it as a
        // CompletionException, so the completion log line below is skipped.
        CompletableFuture<List<Void>> results = CompletableFuture.allOf(allFutures)
                .thenApply(v -> futures.stream().map(CompletableFuture::join).toList())
                .thenApply(Function.identity());
        results.join();
        logger.info("Completed Signing Key Rotation Tasks");
    }

    /**
     * Resolves to an already-completed future when there is no configuration, no policy, a policy
     * whose enabled flag is not TRUE (null counts as disabled), or a key still within its
     * interval.
     */
    private CompletableFuture<Void> rotateSigningKeyByPolicy(String tenantId) {
        Optional<TenantConfiguration> optTenantConfiguration = getTenantConfiguration(tenantId).join();
        if (optTenantConfiguration.isEmpty()) {
            logger.info("No tenant configuration found for tenant: {}", tenantId);
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        TenantConfiguration tenantConfiguration = optTenantConfiguration.get();

        SigningKeyRotation rotationPolicy = tenantConfiguration.getSigningKeyRotation();
        if (rotationPolicy == null || !Boolean.TRUE.equals(rotationPolicy.isEnabled())) {
            logger.info("TenantConfiguration: SigningKeyRotation policy is not present or not enabled");
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        boolean shouldRotate = checkPolicyToRotateKeys(tenantId, rotationPolicy);
        if (shouldRotate) {
            return this.rotateSigningKey(tenantId);
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    private CompletableFuture<Optional<TenantConfiguration>> getTenantConfiguration(String tenantId) {
        return tenantConfigurationDataService.get(tenantId);
    }

    /**
     * Rotation is due when the key was generated strictly before now minus the interval, read as
     * minutes. Example: now 1,000,000 epoch seconds, interval 60, cutoff 1,000,000 - 3,600 =
     * 996,400; a key from 990,000 is rotated, one from 996,400 is not.
     */
    private boolean checkPolicyToRotateKeys(String tenantId, SigningKeyRotation rotationPolicy) {
        // The stored timestamp is converted from nanoseconds to whole seconds, truncating, to
        // match the epoch-second cutoff.
        long generationTimeSeconds = TimeUnit.SECONDS.convert(getActiveKeyGenerationTime(tenantId), TimeUnit.NANOSECONDS);
        long activeKeyTimestamp = LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC) -
                rotationPolicy.getRotationInterval() * 60L;
        return generationTimeSeconds < activeKeyTimestamp;
    }

    /**
     * Reads active keys from the container named by the upper-cased tenant id plus ":JWT" (tenant
     * "abc" gives "ABC:JWT") and returns the first one's timestamp. With no active key it throws
     * JwksNotFoundException on the caller's thread, not inside a future.
     */
    private long getActiveKeyGenerationTime(String tenantId) {
        List<CryptoKeys> cryptoKeys = cryptoKeysDataService
                .getCryptoKeysByStatus(tenantId.toUpperCase() + ":JWT", KeyStatus.ACTIVE, false)
                .join();
        return cryptoKeys.stream()
                .findFirst()
                .map(CryptoKeys::getTimestamp)
                .orElseThrow(JwksNotFoundException::new);
    }


    /**
     * Resolves to the kid of the current active key; a not-found response becomes
     * JwksNotFoundException and any other failure becomes ServiceCommunicationException.
     */
    private CompletableFuture<String> getActiveSigningKid(String tenantId, KeyContainerType containerType) {
        return cryptoOperations.getActiveSigningKey(tenantId, containerType)
                .thenApply(JoseJWK::getKid)
                .thenApply(Function.identity())
                .exceptionally(e -> {
                    Throwable throwable = ExceptionUtils.cleanse(e);

                    if (throwable instanceof ScNotFoundException) {
                        logger.error("Cannot find active signing for tenant {}", tenantId);
                        throw new JwksNotFoundException();
                    }

                    logger.error("Failed to rotate signing key for tenant {}", tenantId, throwable);
                    throw new ServiceCommunicationException(throwable);
                });
    }

    @Override
    public CompletableFuture<Void> rotateSigningKey(String tenantId, boolean deleteOldKey) {
        logger.info("Rotating signing key for tenant: {}, deleteOldKey {}", tenantId, deleteOldKey);
        
        // If deleteOldKey, start with retrieving the active key's kid: If this fails, the whole call will fail.
        CompletableFuture<Optional<String>> oldKidRetrievalFuture = deleteOldKey
                ? getActiveSigningKid(tenantId, KeyContainerType.JWT)
                .thenApply(Optional::ofNullable)
                .exceptionally(e -> {
                    Throwable cause = ExceptionUtils.cleanse(e);
                    if (cause instanceof JwksNotFoundException) {
                        logger.warn("No active signing key found for tenant {} to delete. Continuing without revocation.", tenantId);
                        throw new JwksNotFoundException(cause);
                        
                    }
                    // For other errors (network, communication, etc.), wrap in ServiceCommunicationException
                    logger.error("Failed to retrieve active signing key for tenant {}", tenantId, cause);
                    throw new ServiceCommunicationException(cause);
                })
                : CompletableFuture.completedFuture(Optional.empty());

        // The kid is read before generateKey runs, so it names the key that was active before this
        // rotation. Revocation is composed after generation, so a failed generation leaves the old
        // key untouched.
        return oldKidRetrievalFuture
            .thenCompose(optOldKid -> cryptoOperations.generateKey(tenantId, KeyContainerType.JWT, defaultKeyAlgorithm)
                .thenCompose(ignore -> {
                    if (optOldKid.isPresent()) {
                        // Revocation failures such as ActiveKeyRevocationException or
                        // KeyAlreadyRevokedException reach the handler below, which turns them
                        // into ServiceCommunicationException.
                        return revokeSigningKey(tenantId, optOldKid.get());
                    }
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                })
            )
            .exceptionally(e -> {
                Throwable throwable = ExceptionUtils.cleanse(e);

                // Only a missing active key keeps its type here; every other failure becomes
                // ServiceCommunicationException.
                if (throwable instanceof JwksNotFoundException) {
                    logger.error("Cannot find active signing key for tenant {} during key rotation.", tenantId);
                    throw new JwksNotFoundException(throwable);
                }

                logger.error("Failed to rotate signing key for tenant {}", tenantId, throwable);
                throw new ServiceCommunicationException(throwable);
            });
    }
}
