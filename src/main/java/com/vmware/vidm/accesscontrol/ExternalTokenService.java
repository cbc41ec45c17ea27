/*
 * Fetches a token's record from the token service and can turn the record's context into a map of
 * claims. It retries a not-found response only when the issue time is known and at most 300
 * seconds old. Between attempts it waits 100 ms, then 2 s, then 10 s, until the retry limit or the
 * time budget since the first request is used up. The context is returned only when the
 * pass-through claims flag is true.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.common.retry.backoff.BackoffStrategy;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.operations.TokenOperations;

import io.vertx.core.json.jackson.DatabindCodec;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A service class for fetching ExternalToken from TokenService
 */
@Component
public class ExternalTokenService {

    private static final Logger log = LoggerFactory.getLogger(ExternalTokenService.class);

    /**
     * Retry limit used when the issue time is unknown or more than five minutes old.
     */
    private static final int NO_RETRIES = 0;

    private int maxRetryAttempts;

    /**
     * Time budget in milliseconds, converted from seconds in the constructor.
     */
    private long maxRetryTime;

    private TokenOperations tokenOperations;

    private ContextPassingExecutor executor;


    @Autowired
    public ExternalTokenService(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                TokenOperations tokenOperations,
                                @Value("${accesscontrol.token.fetch.max.retry.attempts:3}") int maxRetryAttempts,
                                @Value("${accesscontrol.token.fetch.max.time.seconds:15}") int maxRetryTime) {
        this.executor = executor;
        this.tokenOperations = tokenOperations;
        this.maxRetryAttempts = maxRetryAttempts;
        // Seconds become milliseconds, so the default 15 becomes 15000, matching the
        // System.currentTimeMillis differences in the retry predicate.
        this.maxRetryTime = TimeUnit.SECONDS.toMillis(maxRetryTime);
    }

    /**
     * Returns an empty map at once when the flag is absent or not true. Otherwise it fetches the
     * token and converts its context with the Vert.x Jackson mapper; a null context gives an empty
     * mutable map and an error log. Any fetch or conversion failure is logged and rethrown as
     * ServiceCommunicationException, which fails the future.
     */
    public CompletableFuture<Map<String, Object>> getTokenContextFromTokenService(Optional<Object> passThroughClaimFlagOptional, final String tenantId, String tokenId, Long tokenIssueTime) {
        if (isPassThroughClaimsFlagEnabled(passThroughClaimFlagOptional)) {
            return fetchFromTokenService(tenantId, tokenId, tokenIssueTime)
                    .thenApplyAsync(tokenInfoMedia -> {
                        Map<String, Object> tokenContext = new HashMap<>();
                        if (tokenInfoMedia.getContext() == null) {
                            log.error("Token context is null when pass through claims flag is enabled for for tenant Id {}, token Id {}", tenantId, tokenId);
                            return tokenContext;
                        }
                        tokenContext = DatabindCodec.mapper().convertValue(tokenInfoMedia.getContext(), Map.class);
                        return tokenContext;
                    }, executor)
                    .exceptionally(ex -> {
                        log.error("Error getting custom claims for tokenId {}", tokenId, ExceptionUtils.cleanse(ex));
                        throw new ServiceCommunicationException(ex);
                    });
        }
        return CompletableFuture.completedFuture(Collections.<String, Object>emptyMap());
    }

    public CompletableFuture<Token> fetchFromTokenService(final String tenantId, String tokenId, Long tokenIssueTime) {

        return CompletableFuture.supplyAsync(() -> shouldRetry(tokenIssueTime), executor)
                .thenComposeAsync(shouldRetry -> {
                            // The start time is taken when this stage runs, so elapsed time counts
                            // from just before the first request.
                            final long startTime = System.currentTimeMillis();
                                return RetryCompletableFuture.retryFuture(
                                        () -> tokenOperations.getTokenInfoOrState(tenantId, tokenId),
                                        Boolean.TRUE.equals(shouldRetry) ? maxRetryAttempts : NO_RETRIES,
                                        new GetTokenBackoffStrategy(),
                                        (response, throwable) -> {
                                            Throwable ex = ExceptionUtils.cleanse(throwable);
                                            final long timeElapsed = System.currentTimeMillis() - startTime;
                                            log.debug("Token could not be fetched from token service for tokenId: {}, Time elapsed since first request: {} ", tokenId, timeElapsed, ex);
                                            // Retries only on not-found errors, and only while the
                                            // elapsed time is within the budget; any other error
                                            // stops the retries at once. Example: a not-found
                                            // error at 15200 ms elapsed, with the default 15000 ms
                                            // budget, ends the retries even if attempts remain.
                                            return ex instanceof ScNotFoundException && (timeElapsed <= maxRetryTime);
                                        }, executor);
                        },
                        executor);
    }

    /**
     * The issue time and now are compared as epoch seconds against 300. Example: issued at 1000
     * with now at 1250 gives an age of 250, so retries are allowed; at 1400 the age is 400 and no
     * retries are made. A null issue time never retries.
     */
    private boolean shouldRetry(Long tokenIssueTime) {
        return tokenIssueTime != null && now() - tokenIssueTime <= TimeUnit.MINUTES.toSeconds(5);
    }

    /**
     * Current UTC time in whole epoch seconds, the unit in which the issue time is compared.
     */
    private long now() {
        return LocalDateTime.now(Clock.systemUTC()).toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Fixed table of delays in milliseconds; a count past the end of the table reuses the last
     * entry.
     */
    static class GetTokenBackoffStrategy implements BackoffStrategy {
        private long delays[] = new long[]{100, 2000, 10000};

        /**
         * Expects a count of at least one. Examples: 1 gives 100 ms, 2 gives 2000 ms, and 3 or
         * more give 10000 ms.
         */
        @Override
        public long getNextDelayMillis(int numberOfFailedAttempts) {
            //Provide delay corresponding to the number of attempts from the list. Send the last delay for next retries if it exceeds the length of the list
            int index = numberOfFailedAttempts < delays.length ? numberOfFailedAttempts - 1 : delays.length - 1;
            return delays[index];
        }
    }

    /**
     * True only when the Optional holds a value whose toString is "true", ignoring case; an empty
     * Optional, "false", "yes" or "1" give false.
     */
    private boolean isPassThroughClaimsFlagEnabled(Optional<Object> passThroughClaimFlagOptional) {
        return passThroughClaimFlagOptional
                    .map(Object::toString)
                    .filter(Boolean::parseBoolean)
                    .isPresent();
    }
}
