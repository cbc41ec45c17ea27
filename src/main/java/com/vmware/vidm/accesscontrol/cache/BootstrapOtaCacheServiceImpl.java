/*
 * Issues and redeems one-time tokens whose hashes are kept in memcached and copied to the
 * database, which serves as the fallback store. generateOTA hashes a fresh token and tries a
 * memcached add under OTA_PREFIX plus the hash. It then saves the same record to the database
 * whether or not the add worked, and fails only if both stores refused. consumeOTA hashes the
 * presented token, reads and deletes the cache entry, then looks up the database row. A failed
 * cache step falls back to redeeming a non-expired row, while a successful one just removes the
 * row. Each memcached call blocks a cacheOperationsExecutor thread for at most
 * timeoutInMilliseconds.
 */
package com.vmware.vidm.accesscontrol.cache;

import com.vmware.vidm.accesscontrol.BootstrapOtaCacheService;
import com.vmware.vidm.accesscontrol.OTADataService;
import com.vmware.vidm.accesscontrol.exceptions.BootstrapOTAException;
import com.vmware.vidm.accesscontrol.model.OTA;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.spy.memcached.MemcachedClientIF;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Implementation class for handling OTA generation and consumption using methods from {@link BootstrapOtaCacheService}.
 * This is the implementation for OTA being stored in memcached, with the database as fallback.
 */
public class BootstrapOtaCacheServiceImpl implements BootstrapOtaCacheService {

    private static final Logger logger = LoggerFactory.getLogger(BootstrapOtaCacheServiceImpl.class);
    /**
     * Operation names passed to CacheUtils.withTracing so log and trace lines show which cache
     * call ran.
     */
    private static final String DEL = "DEL";
    private static final String GET = "GET";
    private static final String PUT = "PUT";

    /**
     * Defines the timeout in milliseconds for cache operations
     */
    @Value("${accesscontrol.cache.service.operation.timeoutInMilliseconds:200}")
    private Integer timeoutInMilliseconds = 200;

    /**
     * Defines the time To Live of a OTA in seconds after which the OTA entry should no longer be considered valid
     */
    @Value("${accesscontrol.cache.ota.ttlInSeconds:60}")
    private Integer otaTtlInSeconds = 60;

    /**
     * Defines the key prefix to be used for storing OTA in cache
     */
    protected static final String OTA_PREFIX = "ACS_BOOTSTRAP_OTA-";

    @Autowired
    private MemcachedClientIF client;

    @Autowired
    @Qualifier("cacheOperationsExecutor")
    private ContextPassingExecutor executor;

    @Autowired
    private OTADataService otaDataService;

    @Override
    public CompletableFuture<String> generateOTA() {
        String generatedOtaToken = generateOtaToken();
        // Only the hash is stored; the plain token goes back to the caller, and consumeOTA hashes
        // it again to find the entry.
        String hashedOta = BootstrapOtaCacheService.generateHashForOta(generatedOtaToken);
        // The same TTL sets the database expiration and, in addOtaToCache, the memcached expiry.
        OTA ota = otaDataService.aOTA()
                .withExpiration(plusSecondsFromUTC(otaTtlInSeconds))
                .withHashedOta(hashedOta);
        // handle runs on success and failure alike, so the database save always happens; it runs
        // synchronously on the thread that completed the cache future.
        return addOtaToCache(ota)
                .handle((isAdded, ex) -> {
                    if (ex != null) {
                        // A refused add arrives as an exception from
                        // validateMutationOperationWithTracing, and isAdded is then null, so it is
                        // forced to false for the check below.
                        isAdded = false;
                        logger.warn("[generateOTA] Exception adding OTA to cache : {}", ex.getMessage());
                    }
                    OTA savedOta = saveOtaToDb(ota);
                    return Pair.of(isAdded, savedOta);
                })
                .thenApply(pair -> {
                    Boolean isAddedToCache = pair.getLeft();
                    OTA savedOta = pair.getRight();
                    // Both stores must fail: a cache add that failed and a saveOtaToDb that
                    // returned null. One working store is enough to return the token.
                    if (Boolean.FALSE == isAddedToCache && savedOta == null) {
                        logger.error("[generateOTA] Exception saving OTA in DB and cache.");
                        throw BootstrapOTAException.failedToGenerateOTA();
                    }
                    logger.info("[generateOTA] Successfully saved OTA.");
                    return generatedOtaToken;
                });
    }

    /**
     * Any persistence error is logged and becomes null, which generateOTA reads as a failed save;
     * this never throws.
     */
    private OTA saveOtaToDb(OTA ota) {
        try {
            return otaDataService.saveOta(ota);
        } catch (Exception e) {
            logger.warn("[saveOta] Saving OTA to db failed : {}", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * A null row and a lookup exception both come back empty, so consumeOTA cannot tell a missing
     * OTA from a database failure.
     */
    private Optional<OTA> getOtaFromDb(String hashedOta) {
        try {
            return Optional.ofNullable(otaDataService.fetchOta(hashedOta));
        } catch (Exception e) {
            logger.warn("[getOta] Exception fetching OTA from db : {}", e.getLocalizedMessage());
            return Optional.empty();
        }
    }

    @Override
    public CompletableFuture<Void> consumeOTA(String ota) {
        String hashedOta = BootstrapOtaCacheService.generateHashForOta(ota);
        return consumeOTAFromCache(hashedOta)
                .handle((isDeleted, ex) -> {
                    if (ex != null) {
                        isDeleted = false;
                        logger.warn("[consumeOTA] Error removing OTA from cache : {}", ex.getMessage());
                    }
                    logger.info("[consumeOTA] OTA removed from cache : {}", isDeleted);
                    // The database is read on every path: as the fallback source when the cache
                    // step failed, or to find the row to remove when it succeeded.
                    Optional<OTA> otaOptional = getOtaFromDb(hashedOta);
                    // Any cache failure, whether a miss, a value mismatch, a timeout or a false
                    // delete, arrives as isDeleted false. The OTA is then redeemed only from a
                    // non-expired row whose deletion must succeed. The expiry check sits only here
                    // because memcached drops entries itself after the TTL.
                    if (!Boolean.TRUE.equals(isDeleted)) {
                        if (otaOptional.isPresent() && !isExpired(otaOptional.get())) {
                            logger.info("[consumeOTA] OTA redeemed from DB.");
                            return deleteOtaFromDb(otaOptional.get(), true);
                        } else {
                            logger.error("[consumeOTA] OTA not found in cache and not found in DB.");
                            throw BootstrapOTAException.failedToConsumeOTA();
                        }
                    }
                    // The cache already redeemed the OTA, so removing the row is best effort and a
                    // failure is only logged; once it is removed, a later consume of the same
                    // token finds no row.
                    if (otaOptional.isPresent()) {
                        return deleteOtaFromDb(otaOptional.get(), false);
                    }
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                }).thenCompose(future -> future);
    }

    /**
     * required decides whether a failed delete fails consumption with failedToConsumeOTA or is
     * only logged; either way a success completes with null.
     */
    private CompletableFuture<Void> deleteOtaFromDb(OTA ota, boolean required) {
        return otaDataService.deleteOta(ota).handle((result, ex) -> {
            if (ex != null) {
                if (required) {
                    logger.error("[deleteOtaFromDb] Exception deleting OTA from db : {}", ex.getMessage());
                    throw BootstrapOTAException.failedToConsumeOTA();
                }
                logger.warn("[deleteOtaFromDb] Exception deleting OTA from db : {}", ex.getMessage());
            }
            return null;
        });
    }

    /**
     * The argument is the hashed OTA, and the stored value is that same hash, so a match shows the
     * entry is the one addOtaToCache wrote.
     */
    private CompletableFuture<Boolean> consumeOTAFromCache(final String ota) {
        // withTracing swallows runtime exceptions and returns null, so a timeout or read error in
        // getOtaFromMemcache arrives as cacheVal null and fails the equality check.
        return CompletableFuture.supplyAsync(() -> CacheUtils.withTracing(() -> getOtaFromMemcache(ota), GET, OTA_PREFIX), executor)
                .thenApplyAsync(cacheVal -> validateMutationOperationWithTracing(() -> {
                    if (StringUtils.equals(cacheVal, ota)) {
                        return deleteOtaFromCache(ota);
                    } else {
                        logger.error("[consumeOTAFromCache] Cache key value does not match.");
                        throw BootstrapOTAException.failedToConsumeOTA();
                    }
                }, DEL, OTA_PREFIX), executor)
                .thenApply(result -> {
                    logger.info("[consumeOTAFromCache] Successfully redeemed OTA from cache.");
                    return result;
                });
    }

    private CompletableFuture<Boolean> addOtaToCache(final OTA ota) {
        // memcached add stores only when the key is absent, so an existing entry for the same hash
        // gives false, and the wrapper fails the future.
        return CompletableFuture.supplyAsync(() -> validateMutationOperationWithTracing(() -> {
                    try {
                        return client
                                .add(OTA_PREFIX + ota.getHashedOta(), otaTtlInSeconds, ota.getHashedOta())
                                .get(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the thread's interrupt flag, so it
                        // is set again before the operation fails.
                        Thread.currentThread().interrupt();
                        throw BootstrapOTAException.failedToGenerateOTA();
                    } catch (Exception e) {
                        logger.error("[addOtaToCache] Encountered error while adding OTA to Cache", e);
                        throw BootstrapOTAException.failedToGenerateOTA();
                    }
                }, PUT, OTA_PREFIX), executor)
                .thenApply(result -> {
                    logger.info("[addOtaToCache] Successfully added OTA to cache.");
                    return result;
                });
    }

    /**
     * A false result, as memcached returns for a key that no longer exists, is turned into a
     * failure by the caller's validation.
     */
    private Boolean deleteOtaFromCache(String ota) {
        try {
            return client
                    .delete(OTA_PREFIX + ota)
                    .get(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("[deleteOtaFromCache] Thread interrupted while removing ota from cache : {}", e.getLocalizedMessage());
            throw BootstrapOTAException.failedToConsumeOTA();
        } catch (Exception e) {
            logger.error("[deleteOtaFromCache] Error removing the cache key:", e);
            throw BootstrapOTAException.failedToConsumeOTA();
        }
    }

    private String getOtaFromMemcache(String ota) {
        try {
            // The cast expects the hash string written by addOtaToCache; a miss returns null.
            return (String) client.asyncGet(OTA_PREFIX + ota).get(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("[getOtaFromMemcache] Thread interrupted while fetching from cache : {}",
                    e.getLocalizedMessage());
            throw BootstrapOTAException.failedToConsumeOTA();
        } catch (TimeoutException e) {
            logger.error("[getOtaFromMemcache] Timeout when getting the OTA:", e);
            throw CachePersistenceException.forTimeout(e);
        } catch (Exception e) {
            logger.error("[getOtaFromMemcache] Error getting the cache key:", e);
            throw BootstrapOTAException.failedToConsumeOTA();
        }
    }

    /**
     * null means the supplier threw and withTracing swallowed the error, and false means the
     * client refused; both throw otaOperationFailed. Example: an add of an existing key returns
     * false and fails here.
     */
    private Boolean validateMutationOperationWithTracing(Supplier<Boolean> function, String operation, String cacheKey) {
        Boolean val = CacheUtils.withTracing(function, operation, cacheKey);
        if (val == null || !val) {
            logger.error("[validateMutationOperationWithTracing] Encountered Error. " +
                    "Mutation did not occur. response from cache client: {}, Operation:{}", val, operation);
            throw BootstrapOTAException.otaOperationFailed();
        }
        return val;
    }
}
