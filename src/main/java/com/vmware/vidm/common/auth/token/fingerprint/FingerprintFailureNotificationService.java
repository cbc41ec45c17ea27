package com.vmware.vidm.common.auth.token.fingerprint;

import java.util.concurrent.CompletableFuture;

/**
 * Optional bean. The validator logs and ignores an exceptional completion, and it never reads the
 * completed value.
 */
public interface FingerprintFailureNotificationService {
    /**
     * Notify the token service about fingerprint failure authorization attempts.
     *
     * @param tenantId Tenant Identifier.
     * @param payload  The notification payload.
     * @return When the future is completed successfully then the service request was succeeded.
     */
    CompletableFuture<Void> notify(String tenantId, FingerprintFailureNotification payload);
}
