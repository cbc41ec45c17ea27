/*
 * Looks up and stores OIDC resource UUIDs in memcached under keys built by the caller, running
 * each client call on cacheOperationsExecutor. Both calls go through CacheUtils.withTracing, which
 * logs and swallows runtime errors. As a result, a failed read looks like a miss and a failed
 * write completes normally.
 */
package com.vmware.vidm.accesscontrol.cache;

import com.vmware.vidm.accesscontrol.OIDCClientsCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.MemcachedClientIF;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Implementation class for servicing OIDC Clients API
 * using methods from {@link OIDCClientsCacheService}
 *
 */
public class OidcClientsCacheServiceImpl implements OIDCClientsCacheService {

    /*
     * Defines the timeout in milliseconds for get key from cache operations
     */
    @Value("${accesscontrol.cache.service.operation.timeoutInMilliseconds:200}")
    private Integer timeoutInMilliseconds = 200;

    @Autowired
    private MemcachedClientIF client;

    @Autowired
    @Qualifier("cacheOperationsExecutor")
    private ContextPassingExecutor executor;

    @Nonnull
    @Override
    public CompletableFuture<Optional<UUID>> getResourceUuid(@Nonnull final String cacheKey) {
        // Every failure is rethrown as CachePersistenceException, which withTracing catches and
        // turns into null. This covers a timeout after timeoutInMilliseconds, an interrupt, and a
        // ClassCastException from a stored value that is not a UUID.
        CompletableFuture<UUID> resourceUuidFuture = CompletableFuture.supplyAsync(() ->
                CacheUtils.withTracing(() -> {
                    try {
                        return (UUID) client.asyncGet(cacheKey).get(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new CachePersistenceException(e);
                    } catch (TimeoutException e) {
                        throw CachePersistenceException.forTimeout(e);
                    } catch (Exception e) {
                        throw new CachePersistenceException(e);
                    }
                }, "GET", cacheKey), executor);

        // ofNullable maps both a miss and that null to an empty Optional.
        return resourceUuidFuture.thenApply(Optional::ofNullable);
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> putResourceUuid(@Nonnull final String cacheKey, @Nonnull final UUID resourceUuid, int timeToLiveInSeconds) {
        // The future returned by add is not waited on, so this completes once the request is
        // handed to the client. memcached add leaves an existing entry for the key unchanged.
        return CompletableFuture.runAsync(() -> CacheUtils.withTracing(
                () -> client.add(cacheKey, timeToLiveInSeconds, resourceUuid),
                "PUT", cacheKey), executor);
    }
}
