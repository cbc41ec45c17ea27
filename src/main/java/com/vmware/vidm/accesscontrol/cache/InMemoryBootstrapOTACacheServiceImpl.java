package com.vmware.vidm.accesscontrol.cache;

import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.accesscontrol.BootstrapOtaCacheService;
import com.vmware.vidm.accesscontrol.exceptions.BootstrapOTAException;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.vertx.core.impl.ConcurrentHashSet;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * "In Mem" implementation class for handling OTA generation and consumption using methods from {@link BootstrapOtaCacheService}.
 * This is the OTA being stored in an in-memory set.
 */
public class InMemoryBootstrapOTACacheServiceImpl implements BootstrapOtaCacheService {

    private static final Logger logger = LoggerFactory.getLogger(InMemoryBootstrapOTACacheServiceImpl.class);

    /**
     * Tokens are kept raw, unhashed and with no expiry. They stay in the set until consumed.
     */
    ConcurrentHashSet<String> otaList = new ConcurrentHashSet<>();

    @Autowired
    @Qualifier("cacheOperationsExecutor")
    private ContextPassingExecutor executor;

    @Override
    public CompletableFuture<String> generateOTA() {
        final String generatedToken = SecureRandomUtils.generateSecurityToken(64);
        return CompletableFuture.supplyAsync(() -> {
            otaList.add(generatedToken);
            logger.debug("Added OTA to in-memory list.");
            return generatedToken;
        }, executor);
    }

    @Override
    public CompletableFuture<Void> consumeOTA(String ota) {
        // An unknown or already consumed token fails the future with failedToConsumeOTA. A
        // consume removes the token in the same step as the check, so it cannot be redeemed twice.
        return CompletableFuture.runAsync(() -> {
            if (!otaList.remove(ota)) {
                logger.error("Could not find generated OTA");
                throw BootstrapOTAException.failedToConsumeOTA();
            }
            logger.info("Successfully redeemed OTA.");
        }, executor);
    }
}
