/*
 * Issues and redeems one-time tokens using the database alone. generateOTA hashes a fresh token,
 * stores the hash with an expiration otaTtlInSeconds ahead, and returns the plain token.
 * consumeOTA hashes the presented token, fetches the matching row and deletes it only if it has
 * not expired. Any failure on either path fails the returned future with a BootstrapOTAException.
 */
package com.vmware.vidm.accesscontrol.cache;

import com.vmware.vidm.accesscontrol.BootstrapOtaCacheService;
import com.vmware.vidm.accesscontrol.OTADataService;
import com.vmware.vidm.accesscontrol.exceptions.BootstrapOTAException;
import com.vmware.vidm.accesscontrol.model.OTA;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Implementation class for handling OTA generation and consumption using methods from {@link BootstrapOtaCacheService}.
 * This is the implementation for OTA being stored in database.
 */
public class DBOtaCacheServiceImpl implements BootstrapOtaCacheService {
    private static final Logger logger = LoggerFactory.getLogger(DBOtaCacheServiceImpl.class);

    @Autowired
    private OTADataService otaDataService;

    @Autowired
    @Qualifier("businessOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * Defines the time To Live of a OTA in seconds after which the OTA entry should no longer be considered valid
     */
    @Value("${accesscontrol.cache.ota.ttlInSeconds:120}")
    private Integer otaTtlInSeconds = 120;

    @Override
    public CompletableFuture<String> generateOTA() {
        String generatedOtaToken = generateOtaToken();
        String hashedOta = BootstrapOtaCacheService.generateHashForOta(generatedOtaToken);
        OTA ota = otaDataService.aOTA()
                .withExpiration(plusSecondsFromUTC(otaTtlInSeconds))
                .withHashedOta(hashedOta);

        // exceptionally rethrows instead of recovering: it replaces any persistence error with
        // failedToGenerateOTA, so thenApply runs only after a successful add.
        return otaDataService.addOta(ota).exceptionally(ex -> {
            logger.error("[generateOTA] Exception creating OTA", ex);
            throw BootstrapOTAException.failedToGenerateOTA();
        }).thenApply(none -> {
            logger.info("[generateOTA] Successfully added OTA to db.");
            return generatedOtaToken;
        });
    }

    @Override
    public CompletableFuture<Void> consumeOTA(String ota) {
        String hashedOta = BootstrapOtaCacheService.generateHashForOta(ota);

        // The follow-up runs on businessOperationsExecutor. A missing row and an expired row both
        // leave the Optional empty, so orElseThrow fails the future with failedToConsumeOTA in
        // either case.
        return otaDataService.getHashedOta(hashedOta).thenComposeAsync(
                otaOptional -> otaOptional
                        .filter(fetchedOta -> !isExpired(fetchedOta))
                        .map(fetchedOta -> {
                            logger.info("[consumeOTA] Located non-expired OTA for consumption, deleting from Db");
                            // A failed delete is mapped to failedToConsumeOTA, so success means
                            // the row is gone and a later consume of the same token finds nothing.
                            return otaDataService.deleteOta(fetchedOta).exceptionally(ex -> {
                                logger.error("[consumeOTA] Exception deleting OTA", ex);
                                throw BootstrapOTAException.failedToConsumeOTA();
                            });
                        }).orElseThrow(BootstrapOTAException::failedToConsumeOTA), executor
        ).thenApply(none -> {
            logger.info("[consumeOTA] Successfully redeemed OTA.");
            return null;
        });
    }
}
