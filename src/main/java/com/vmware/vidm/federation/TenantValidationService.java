/*
 * Checks that a tenant exists by asking CryptoOperations for its JWT certificate, and discards the
 * certificate itself. A bad-request or not-found failure becomes InvalidTenantException. Any other
 * failure is logged, and the future completes normally with null, so only those two failures mark
 * a tenant invalid.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.exception.InvalidTenantException;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TenantValidationService {
    private static final Logger log = LoggerFactory.getLogger(TenantValidationService.class);

    private final CryptoOperations cryptoOperations;

    @Autowired
    public TenantValidationService(CryptoOperations cryptoOperations) {
        this.cryptoOperations = cryptoOperations;
    }

    public CompletableFuture<Void> validateTenant(String tenantId) {
        return cryptoOperations.getCert(tenantId, KeyContainerType.JWT)
                .thenAccept(none -> {})
                .exceptionally(ex -> {
                    // Inside exceptionally on a dependent stage, ex is typically a
                    // CompletionException wrapper, so the type checks below test the cleansed
                    // cause rather than ex.
                    Throwable cause = ExceptionUtils.cleanseTop(ex);

                    if (cause instanceof ScBadRequestException || cause instanceof ScNotFoundException) {
                        log.warn("Invalid tenant: {}", tenantId);
                        // Throwing here completes the returned future exceptionally, so callers
                        // that join or chain on it see the InvalidTenantException (wrapped in a
                        // CompletionException).
                        throw new InvalidTenantException(tenantId);
                    } else {
                        log.error("Unexpected error when trying to get cert for tenantId: {}", tenantId, cause);
                        return null;
                    }
                });
    }
}
