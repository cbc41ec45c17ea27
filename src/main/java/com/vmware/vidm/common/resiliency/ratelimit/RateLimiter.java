/*
 * Decides whether a request for a use case is over its per-minute limit. Depending on the use
 * case's scope it checks a global limit, a per-tenant limit, or both. On every call it reads
 * limits from the ResiliencyConfigProvider, builds one counter key per active scope, and hands
 * both keys and limits to the RateCounter in a single acquire. Every failure path resolves to
 * false, so the request is allowed: a blank tenant, no applicable limit, a counter error, or any
 * exception while preparing.
 */
package com.vmware.vidm.common.resiliency.ratelimit;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.resiliency.UseCaseDefinition;
import com.vmware.vidm.common.resiliency.config.RateLimitConfig;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.ResiliencyConfigProvider;
import com.vmware.vidm.common.resiliency.ratelimit.counter.RateCounter;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class RateLimiter {
    private static final Logger log = LoggerFactory.getLogger(RateLimiter.class);

    @VisibleForTesting
    static final String DELIMITER = "##";
    /**
     * Takes the tenant position in the global key, so global counters stay apart from per-tenant
     * counters.
     */
    static final String GLOBAL_TENANT_ID = "_G";
    /**
     * Marks a scope with no enforced limit. The checks below treat any value of 0 or less the same
     * way.
     */
    static final int NO_LIMIT = -1;

    private final ResiliencyConfigProvider resiliencyConfigProvider;
    private final RateCounter rateCounter;
    private final String namespace;

    public RateLimiter(final String namespace,
                       final ResiliencyConfigProvider resiliencyConfigProvider,
                       final RateCounter rateCounter) {
        this.namespace = namespace;
        this.resiliencyConfigProvider = resiliencyConfigProvider;
        this.rateCounter = rateCounter;
    }

    public CompletableFuture<Boolean> isOverLimit(final UseCaseDefinition useCaseDefinition, final String tenantId,
                                                  final Optional<String> partitionId) {
        try {
            String useCaseName = useCaseDefinition.getName();
            log.debug("Use case identified: {}", useCaseName);

            ResiliencyConfiguration globalConfig = null;
            ResiliencyConfiguration tenantConfig = null;

            RateLimitConfig globalLimits = null;
            RateLimitConfig tenantLimits = null;

            String globalKey = null;
            String tenantKey = null;

            if (useCaseDefinition.getScope().isGlobal()) {
                globalConfig = resiliencyConfigProvider.getGlobalConfiguration();
                globalLimits = globalConfig.getRateLimitConfigForUseCase(useCaseName);

                StringBuilder globalRequestKeyBuilder = new StringBuilder();
                // The key layout is namespace##useCase##_G with an optional ##partition. For
                // example, namespace auth, use case login and partition p1 give
                // auth##login##_G##p1. The tenant key below puts the tenant id in place of _G.
                globalRequestKeyBuilder.append(namespace).append(DELIMITER)
                        .append(useCaseName).append(DELIMITER)
                        .append(GLOBAL_TENANT_ID);
                partitionId.ifPresent(id -> globalRequestKeyBuilder.append(DELIMITER).append(id));
                globalKey = globalRequestKeyBuilder.toString();
            }

            // add the tenant-based limit (both limits apply if both scopes are enabled)
            if (useCaseDefinition.getScope().isTenant()) {
                // A blank tenant id returns false at once, before the counter is called, even when
                // the global scope was already prepared above.
                if (StringUtils.isBlank(tenantId)) {
                    log.debug("Request does not have value for tenantId: {} specified in use case: {}," +
                            " Skipping checks", tenantId, useCaseName);
                    return CompletableFuture.completedFuture(false);
                }
                log.debug("TenantId: {} for use case: {}", tenantId, useCaseName);
                tenantConfig = resiliencyConfigProvider.getConfiguration(tenantId);
                tenantLimits = tenantConfig.getRateLimitConfigForUseCase(useCaseName);

                StringBuilder tenantRequestKeyBuilder = new StringBuilder();
                tenantRequestKeyBuilder.append(namespace).append(DELIMITER)
                        .append(useCaseName).append(DELIMITER)
                        .append(tenantId);
                partitionId.ifPresent(id -> tenantRequestKeyBuilder.append(DELIMITER).append(id));
                tenantKey = tenantRequestKeyBuilder.toString();
            }

            // Both configs stay null only when the scope is neither global nor tenant. A provider
            // returning null would instead throw above and reach the outer catch.
            if (globalConfig == null && tenantConfig == null) {
                log.debug("Rate limit config is missing or disabled for use case: {}. Skipping checks", useCaseName);
                return CompletableFuture.completedFuture(false);
            } else {
                // A null rate-limit config for the use case, or rate limiting disabled in that
                // config, turns the limit into NO_LIMIT. When the scope is off its limits are
                // null, so the null check short-circuits before globalConfig is read.
                int globalRequestLimit =
                        (globalLimits == null || globalConfig.isRateLimitingDisabled()) ?
                                NO_LIMIT : globalLimits.getRequestsPerMinute();

                int tenantRequestLimit =
                        (tenantLimits == null || tenantConfig.isRateLimitingDisabled()) ?
                                NO_LIMIT : tenantLimits.getRequestsPerMinute();

                // Continues only if at least one limit is positive. A scope whose limit is 0 or
                // less is still passed to acquire with that value, and its key may be null.
                if (globalRequestLimit <= 0 && tenantRequestLimit <= 0) {
                    log.debug("Request limits are <= 0 for use case: {}. Skipping checks", useCaseName);
                    return CompletableFuture.completedFuture(false);
                }
                // Copied into effectively final locals, because the lambda below cannot capture
                // variables that were reassigned earlier in the method.
                String tenantKeyFinal = tenantKey;
                String globalKeyFinal = globalKey;

                return rateCounter.acquire(globalKey, globalRequestLimit, tenantKey, tenantRequestLimit)
                        .thenApply(acquiredOptional -> {
                            logResult(acquiredOptional, globalKeyFinal, globalRequestLimit,
                                    tenantKeyFinal, tenantRequestLimit);
                            // An empty result falls back to acquired and so allows the request.
                            // Otherwise, over-limit is simply the negation of acquired.
                            return !acquiredOptional.orElse(true);
                        })
                        .exceptionally(ex -> {
                            log.error("Error when acquiring token for request, skipping check: {}", ex.toString());
                            return false;
                        });
            }
        } catch (Exception ex)  {
            // Catches failures while reading configuration or building keys, such as a null
            // configuration from the provider, and allows the request.
            log.error("Unknown exception during rate limit check, skipping check: {}", ex.toString());
            return CompletableFuture.completedFuture(false);
        }
    }

    @VisibleForTesting
    RateCounter getRateCounter() {
        return rateCounter;
    }

    private void logResult(Optional<Boolean> acquired, @Nullable String globalKey, int globalRequestLimit,
                            @Nullable String tenantKey, int tenantRequestLimit) {
        // An empty result logs at warn because the limits went unenforced. A rejection logs at
        // info and a pass logs at debug.
        if (!acquired.isPresent()) {
            log.warn("Failed to enforce rate limits: global key={}, limit={} :: tenant key={}, limit={}",
                    globalKey, globalRequestLimit, tenantKey, tenantRequestLimit);
        } else if (acquired.get()) {
            log.debug("Within limits: global key={}, limit={} :: tenant key={}, limit={}",
                    globalKey, globalRequestLimit, tenantKey, tenantRequestLimit);
        } else {
            log.info("Exceeded limits: global key={}, limit={} :: tenant key={}, limit={}",
                    globalKey, globalRequestLimit, tenantKey, tenantRequestLimit);
        }
    }
}
