package com.vmware.vidm.common.resiliency.throttle;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.resiliency.UseCaseDefinition;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.ResiliencyConfigProvider;

import io.vertx.core.Vertx;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the use case named by a ConcurrencyThrottled annotation to its definition and hands the
 * counting to a ConcurrencyThrottler. Whenever no answer can be given, the request is allowed
 * rather than throttled.
 */
@ParametersAreNonnullByDefault
public class ConcurrencyThrottleEnforcer {
    private static final Logger log = LoggerFactory.getLogger(ConcurrencyThrottleEnforcer.class);

    // used for testing
    @VisibleForTesting
    Map<String, UseCaseDefinition> useCaseDefinitions;
    ConcurrencyThrottler throttler;

    /**
     * Concurrency throttle using in memory counters, note this can only throttle node level use cases
     * <p>
     * Use this for node level concurrency bound and single instance deployment
     *
     * @param namespace                   Namespace for the configuration
     * @param resiliencyConfigProvider    Resiliency config provider
     * @param useCases                    List of use cases to apply concurrency throttling
     */
    public ConcurrencyThrottleEnforcer(final String namespace,
                                       final ResiliencyConfigProvider resiliencyConfigProvider,
                                       final List<UseCaseDefinition> useCases) {
        // Collectors.toMap throws IllegalStateException if two definitions share a name, so
        // duplicate use cases make construction fail.
        useCaseDefinitions = toUseCaseDefinitionsMap(useCases);
        throttler = new ConcurrencyThrottler(namespace, resiliencyConfigProvider);
    }

    /**
     * Concurrency throttle using cluster wide Redis to store the counters.
     * <p>
     * Use this to support cluster level concurrency bound
     *
     * @param namespace                   Namespace for the configuration
     * @param resiliencyConfigProvider    Resiliency config provider
     * @param useCases                    List of use cases to apply concurrency throttling
     * @param redisConfiguration          Redis configuration for redis cluster
     */
    public ConcurrencyThrottleEnforcer(final String namespace,
                                       final ResiliencyConfigProvider resiliencyConfigProvider,
                                       final List<UseCaseDefinition> useCases,
                                       final RedisConfiguration redisConfiguration) {
        useCaseDefinitions = toUseCaseDefinitionsMap(useCases);
        throttler = new ConcurrencyThrottler(namespace, resiliencyConfigProvider, redisConfiguration);
    }

    /**
     * Concurrency throttle using cluster wide Redis to store the counters.
     * <p>
     * Use this to support cluster level concurrency bound
     *
     * @param namespace                   Namespace for the configuration
     * @param resiliencyConfigProvider    Resiliency config provider
     * @param useCases                    List of use cases to apply concurrency throttling
     * @param redisConfiguration          Redis configuration for redis cluster
     * @param vertx                       vertx instance to create Redis client
     */
    public ConcurrencyThrottleEnforcer(final String namespace,
            final ResiliencyConfigProvider resiliencyConfigProvider,
            final List<UseCaseDefinition> useCases,
            final RedisConfiguration redisConfiguration,
            final Vertx vertx) {
        useCaseDefinitions = toUseCaseDefinitionsMap(useCases);
        throttler = new ConcurrencyThrottler(namespace, resiliencyConfigProvider, redisConfiguration, vertx);
    }

    /**
     * Blocking form of acquireTokenForAsync, without a partition. It waits at most
     * timeoutInMillis; true means proceed and false means throttled.
     */
    public boolean acquireTokenFor(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                   final String tenantId,
                                   final String requestId,
                                   int timeoutInMillis) {
        try {
            return acquireTokenForAsync(concurrencyThrottledAnnotation, tenantId, requestId)
                    .get(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Interruption and a failed future end up here too, not only timeouts.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.warn("Timeout when acquiring token for requestId: {}", requestId, e);
            // Fails open: the request goes ahead unthrottled when the counter errors or does not
            // answer within the timeout.
            return true;
        }
    }

    /**
     *
     * @param concurrencyThrottledAnnotation - Concurrency Throttle annotation
     * @param tenantId - Tenant id of the request
     * @param requestId - Request id of the request
     * @return Completable Future with a boolean to indicate request should continue or throttled.
     */
    public CompletableFuture<Boolean> acquireTokenForAsync(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                                           final String tenantId,
                                                           final String requestId) {
        // With no partition the counter name gets "-" in the partition segment, so all partitions
        // share one counter.
        return acquireTokenFor(concurrencyThrottledAnnotation, tenantId, Optional.empty(), requestId);
    }

    /**
     * @param concurrencyThrottledAnnotation - Concurrency Throttle annotation
     * @param tenantId - Tenant id of the request
     * @param partitionId - Optional partition id, typically a resource in the context of a tenant
     * @param requestId - Request id of the request
     * @return Completable Future with a boolean to indicate request should continue or throttled.
     */
    public CompletableFuture<Boolean> acquireTokenForAsync(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                                           final String tenantId,
                                                           final String partitionId,
                                                           final String requestId) {
        // Optional.of throws NullPointerException for a null partitionId; use the three-argument
        // overload when there is no partition.
        return acquireTokenFor(concurrencyThrottledAnnotation, tenantId, Optional.of(partitionId), requestId);
    }

    /**
     * Release the token to decrement the counter
     */
    public void releaseTokenFor(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                final String tenantId,
                                final String requestId,
                                int timeoutInMillis) {
        // Blocking release without a partition. Errors and timeouts are only logged, so the caller
        // is not told whether the counter was decremented.
        try {
            releaseTokenForAsync(concurrencyThrottledAnnotation, tenantId, requestId)
                    .get(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.warn("Timeout when releasing token for requestId: {}", requestId, e);
        }
    }

    /**
     * Non-blocking release. It completes at once when the annotation's use case has no definition.
     */
    public CompletableFuture<Void> releaseTokenForAsync(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                                        final String tenantId,
                                                        final String requestId) {
        return releaseTokenFor(concurrencyThrottledAnnotation, tenantId, Optional.empty(), requestId);
    }

    public CompletableFuture<Void> releaseTokenForAsync(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                                        final String tenantId,
                                                        final String partitionId,
                                                        final String requestId) {
        return releaseTokenFor(concurrencyThrottledAnnotation, tenantId, Optional.of(partitionId), requestId);
    }

    /**
     * An annotation whose use case has no definition is never throttled. The warning is the only
     * sign of the mismatch.
     */
    private CompletableFuture<Boolean> acquireTokenFor(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                                       final String tenantId,
                                                       final Optional<String> partitionId,
                                                       final String requestId) {
        Optional<UseCaseDefinition> useCaseDefinitionOptional = getUseCaseDefinition(concurrencyThrottledAnnotation);
        if (!useCaseDefinitionOptional.isPresent()) {
            log.warn("Possible misconfiguration, use case definition not found: {}", concurrencyThrottledAnnotation.useCase());
            return CompletableFuture.completedFuture(true);
        }

        return throttler.acquireTokenFor(useCaseDefinitionOptional.get(), tenantId, partitionId, requestId);
    }

    /**
     * Uses the same lookup as acquire, so an unknown use case is a no-op here just as it was
     * allowed there.
     */
    private CompletableFuture<Void> releaseTokenFor(final ConcurrencyThrottled concurrencyThrottledAnnotation,
                                                    final String tenantId,
                                                    final Optional<String> partitionId,
                                                    final String requestId) {
        Optional<UseCaseDefinition> useCaseDefinitionOptional = getUseCaseDefinition(concurrencyThrottledAnnotation);
        if (useCaseDefinitionOptional.isPresent()) {
            return throttler.releaseTokenFor(useCaseDefinitionOptional.get(), tenantId, partitionId, requestId);
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    private Optional<UseCaseDefinition> getUseCaseDefinition(ConcurrencyThrottled concurrencyThrottled) {
        // The annotation's useCase must equal UseCaseDefinition.getName() exactly; the map lookup
        // is case-sensitive.
        return Optional.ofNullable(useCaseDefinitions.get(concurrencyThrottled.useCase()));
    }

    private Map<String, UseCaseDefinition> toUseCaseDefinitionsMap(final List<UseCaseDefinition> useCases) {
        return useCases.stream().collect(Collectors.toMap(useCaseDef -> useCaseDef.getName(), useCaseDef -> useCaseDef));
    }
}
