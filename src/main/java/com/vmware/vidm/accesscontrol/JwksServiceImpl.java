/*
 * Fetches a tenant's public JWKS for the JWT key container from the crypto operations and turns
 * lookup failures into service exceptions.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.JwksNotFoundException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScInternalServerErrorException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.crypto.DummyResponse;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.operations.CryptoOperations;

import jakarta.annotation.Nonnull;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class JwksServiceImpl implements JwksService {

    private final CryptoOperations cryptoOperations;

    private static final Logger logger = LoggerFactory.getLogger(JwksServiceImpl.class);

    @Autowired
    public JwksServiceImpl(CryptoOperations cryptoOperations) {
        this.cryptoOperations = cryptoOperations;
    }

    @Override
    public CompletableFuture<String> getJwks(String tenant) {
        logger.info("Fetching public JWKS for tenant: {}", tenant);
        // The failure is first passed through ExceptionUtils.cleanse, and the result is
        // classified. A not-found cause becomes JwksNotFoundException, and any other cause becomes
        // ScInternalServerErrorException carrying it. Throwing inside exceptionally completes the
        // returned future exceptionally, with that exception wrapped in a CompletionException.
        return cryptoOperations.getJwks(tenant, KeyContainerType.JWT)
                .exceptionally(e -> {
                    Throwable throwable = ExceptionUtils.cleanse(e);
                    if (throwable instanceof ScNotFoundException) {
                        logger.error("Cannot find public JWKS for tenant: {}", tenant);
                        throw new JwksNotFoundException();
                    }
                    logger.error("Failed to fetch public JWKS for tenant: {}", tenant, throwable);
                    throw new ScInternalServerErrorException(new DummyResponse(), throwable);
                });
    }
}
