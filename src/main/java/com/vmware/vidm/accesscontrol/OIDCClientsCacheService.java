package com.vmware.vidm.accesscontrol;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface that defines methods to be implemented by an OIDC client cache service to cache resourceUuid along with
 * clientId and tenantId.
 */
public interface OIDCClientsCacheService {

    /**
     * Returns resourceUuid for the specified key.
     *
     * @param key
     *            compound key of clientId and tenantId
     *
     * @return Future wrapping an Optional object wrapping the UUID value of resourceUuid.
     */
    @Nonnull
    CompletableFuture<Optional<UUID>> getResourceUuid(@Nonnull String key);

    /**
     * Caches the provided value of resourceUuid for the specified key value.
     *
     * @param key
     *            compound key of clientId and tenantId
     * @param resourceUuid
     *            UUID of the resource for which the client is created
     * @param ttlInSec
     *            Time To Live in seconds for which the value is to be cached.
     */
    @Nonnull
    CompletableFuture<Void> putResourceUuid(@Nonnull String key, @Nonnull UUID resourceUuid, int ttlInSec);
}
