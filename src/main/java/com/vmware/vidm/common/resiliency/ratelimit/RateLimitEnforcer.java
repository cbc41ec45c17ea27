package com.vmware.vidm.common.resiliency.ratelimit;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.resiliency.UseCaseDefinition;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.ResiliencyConfigProvider;
import com.vmware.vidm.common.resiliency.ratelimit.counter.InMemoryCounter;
import com.vmware.vidm.common.resiliency.ratelimit.counter.RedisCounter;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each use case to the node-level or cluster limiter. Failures and unknown use cases allow
 * the request.
 */
@ParametersAreNonnullByDefault
public class RateLimitEnforcer {
    private static final Logger log = LoggerFactory.getLogger(RateLimitEnforcer.class);

    private final Map<String, UseCaseDefinition> useCaseDefinitions;
    private RateLimiter clusterRateLimiter;
    private RateLimiter nodeLevelRateLimiter;

    public RateLimitEnforcer(final String namespace,
                             final ResiliencyConfigProvider resiliencyConfigProvider,
                             List<UseCaseDefinition> useCases) {
        // Use case names must be unique: toMap throws IllegalStateException on a duplicate name.
        useCaseDefinitions = useCases.stream().collect(Collectors.toMap(useCaseDef -> useCaseDef.getName(),
                                                                       useCaseDef -> useCaseDef));
        // Node-level limits always count in memory. Without Redis the cluster limiter is the same
        // instance, so cluster use cases are counted per node.
        nodeLevelRateLimiter = new RateLimiter(namespace, resiliencyConfigProvider, new InMemoryCounter());
        clusterRateLimiter = nodeLevelRateLimiter;
    }

    public RateLimitEnforcer(final String namespace,
                             final ResiliencyConfigProvider resiliencyConfigProvider,
                             final List<UseCaseDefinition> useCases,
                             RedisConfiguration redisConfiguration) {
        this(namespace, resiliencyConfigProvider, useCases);
        // Only the cluster limiter moves to Redis; the node-level one stays in memory.
        clusterRateLimiter = new RateLimiter(namespace, resiliencyConfigProvider, new RedisCounter(redisConfiguration));
    }

    /**
     * Waits at most timeoutInMillis. Timeouts and any other failure return false, so the request
     * is allowed; the future is not cancelled.
     */
    public boolean isOverLimit(final RateLimited rateLimitedAnnotation, final String tenantId, int timeoutInMillis) {
        try {
            return isOverLimitAsync(rateLimitedAnnotation, tenantId).get(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // on failure the request is allowed
            log.info("Timeout invoking rate limiter, allowing request");
            return false;
        } catch (Exception e) {
            // Also covers ExecutionException and InterruptedException from get.
            log.warn("Error invoking rate limiter, allowing request: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks if the rate limit of the annotated use case is exceeded for the given tenant.
     * The future result will be 'true' if the request is over-limit.
     *
     * If the use case definition is not found, the returned future will be a completed future with value 'false'.
     *
     * @param rateLimitedAnnotation the annotation naming the use case
     * @param tenantId the tenant of the request
     * @return {@link CompletableFuture} of 'true' if limit is exceeded
     */
    public CompletableFuture<Boolean> isOverLimitAsync(final RateLimited rateLimitedAnnotation, final String tenantId) {
        return checkIfOverLimit(rateLimitedAnnotation, tenantId, Optional.empty());
    }

    /**
     * Partition version of isOverLimitAsync
     *
     * @param rateLimitedAnnotation the annotation naming the use case
     * @param tenantId the tenant of the request
     * @param partitionId the partition appended to the counter key
     * @return {@link CompletableFuture} of 'true' if limit is exceeded
     */
    public CompletableFuture<Boolean> isOverLimitAsync(final RateLimited rateLimitedAnnotation,
                                                       final String tenantId,
                                                       final String partitionId) {
        return checkIfOverLimit(rateLimitedAnnotation, tenantId, Optional.of(partitionId));
    }

    public Optional<UseCaseDefinition> getUseCaseDefinition(RateLimited rateLimitedAnnotation) {
        // Looked up by the annotation's useCase string; unregistered names give empty.
        return Optional.ofNullable(useCaseDefinitions.get(rateLimitedAnnotation.useCase()));
    }

    private CompletableFuture<Boolean> checkIfOverLimit(RateLimited rateLimitedAnnotation, String tenantId,
                                          Optional<String> partitionId) {
        Optional<UseCaseDefinition> useCaseDefinitionOptional = getUseCaseDefinition(rateLimitedAnnotation);
        if (!useCaseDefinitionOptional.isPresent()) {
            log.warn("Possible misconfiguration, use case definition not found: {}", rateLimitedAnnotation.useCase());
            return CompletableFuture.completedFuture(false);
        }
        // isNodeLevel alone picks the limiter; scope handling stays in RateLimiter.
        RateLimiter rateLimiterForUseCase = useCaseDefinitionOptional.get().isNodeLevel() ?
                nodeLevelRateLimiter : clusterRateLimiter;
        return rateLimiterForUseCase.isOverLimit(useCaseDefinitionOptional.get(), tenantId, partitionId);
    }

    /**
     * Returns the cluster rate limiter; without a Redis configuration this is the node-level rate limiter.
     * @return the cluster rate limiter
     */
    public RateLimiter getClusterRateLimiter() {
        return clusterRateLimiter;
    }

    public RateLimiter getNodeLevelRateLimiter() {
        return nodeLevelRateLimiter;
    }

    @VisibleForTesting
    void setClusterRateLimiter(RateLimiter rateLimiter) {
        this.clusterRateLimiter = rateLimiter;
    }

    @VisibleForTesting
    void setNodeLevelRateLimiter(RateLimiter rateLimiter) {
        this.nodeLevelRateLimiter = rateLimiter;
    }
}
