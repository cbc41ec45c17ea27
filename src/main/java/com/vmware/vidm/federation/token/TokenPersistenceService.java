/*
 * Persists a newly generated token to the token service, either by a REST call or by publishing an
 * add event on a messaging topic. The configured method, which defaults to rest, is checked at
 * construction. In message mode a global feature flag fetched on each call can still send the
 * token by REST. Messaging runs under a Vert.x circuit breaker; a messaging failure falls back to
 * REST, and if that also fails the error is logged and the input token returned, so the login goes
 * on. On the pure REST path a 409 conflict is swallowed, but other failures reach callers as
 * TokenGenerationFailedException.
 */
package com.vmware.vidm.federation.token;

import com.google.common.base.Preconditions;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.resiliency.circuitbreaker.CircuitBreakers;
import com.vmware.vidm.federation.cds.GlobalFeatureProvider;
import com.vmware.vidm.federation.exception.TokenGenerationFailedException;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenInfoMediaAddEvent;
import com.vmware.vidm.token.mapper.mapstruct.TokenInfoMapper;
import com.vmware.vidm.token.operations.TokenOperations;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.Json;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TokenPersistenceService {

    private static final Logger log = LoggerFactory.getLogger(TokenPersistenceService.class);

    /**
     * Topic that receives token add events in message mode.
     */
    static final String TOKEN_ADD_EVENTS_TOPIC = "Token-Add-Events";
    public static final String TOKEN_PERSISTENCE_METHOD_REST = "rest";
    public static final String TOKEN_PERSISTENCE_METHOD_MSG = "message";
    /**
     * Property key that selects the persistence method; the constructor defaults it to rest.
     */
    public static final String TOKEN_PERSISTENCE_METHOD = "federation.token.persistence.type";

    private final MessagingProvider tokenMessagingProvider;
    private final TokenOperations tokenOperations;
    private final String persistenceMethod;
    private final ContextPassingExecutor executor;
    private final MetricsPublisherUtil metricsPublisherUtil;
    private final CircuitBreaker tokenMessagingCircuitBreaker;
    private final GlobalFeatureProvider globalFeatureProvider;
    private final TokenInfoMapper tokenInfoMapper;

    public TokenPersistenceService(@Value("${" + TOKEN_PERSISTENCE_METHOD + ":" + TOKEN_PERSISTENCE_METHOD_REST + "}") String persistenceMethod,
                                   @Value("${federation.token.messaging.circuit.breaker.max.failures:10}") int tokenMessagingCircuitBreakerMaxFailures,
                                   @Value("${federation.token.messaging.circuit.breaker.timeout:30000}") long tokenMessagingCircuitBreakerTimeout,
                                   @Value("${federation.token.messaging.circuit.breaker.reset.timeout:30000}") long tokenMessagingCircuitBreakerResetTimeout,
                                   @Qualifier("acs_messaging_provider") MessagingProvider tokenMessagingProvider,
                                   TokenOperations tokenOperations,
                                   MetricsPublisherUtil metricsPublisherUtil,
                                   GlobalFeatureProvider globalFeatureProvider,
                                   @Qualifier("businessOperationsExecutorFederation")
                                           ContextPassingExecutor executor,
                                   TokenInfoMapper tokenInfoMapper) {
        // Runs before any field is set; a value such as "kafka" throws IllegalArgumentException,
        // so the bean cannot be created.
        checkPersistenceMethodValid(persistenceMethod);
        this.persistenceMethod = persistenceMethod;
        this.tokenMessagingProvider = tokenMessagingProvider;
        this.tokenOperations = tokenOperations;
        this.metricsPublisherUtil = metricsPublisherUtil;
        this.globalFeatureProvider = globalFeatureProvider;
        this.executor = executor;
        this.tokenInfoMapper = tokenInfoMapper;

        // With the defaults, the breaker opens after 10 failures, each call is allowed 30000 ms,
        // and 30000 ms after opening it goes half-open to try again.
        CircuitBreakerOptions circuitBreakerOptions = new CircuitBreakerOptions()
                .setMaxFailures(tokenMessagingCircuitBreakerMaxFailures)
                .setTimeout(tokenMessagingCircuitBreakerTimeout)
                .setResetTimeout(tokenMessagingCircuitBreakerResetTimeout);
        // Vertx.vertx() creates a new Vert.x instance that backs this breaker alone.
        tokenMessagingCircuitBreaker = CircuitBreaker.create(
                "TokenMessagingCircuitBreaker", Vertx.vertx(), circuitBreakerOptions);
        // Registers only logging handlers for state changes.
        setCircuitBreakerStateHandlersAndFallback();
    }

    public CompletableFuture<TokenInfoMedia> addToken(String tenantId, TokenInfoMedia tokenInfoMedia) {
        // The supplier itself returns a future, so the outer future is nested; thenCompose with
        // identity flattens it into one result.
        return CompletableFuture.supplyAsync(() -> {
            if (TOKEN_PERSISTENCE_METHOD_REST.equals(persistenceMethod)) {
                return addTokenWithRest(tenantId, tokenInfoMedia);
            } else {
                // The flag is fetched on every call in message mode. Only an explicit FALSE
                // chooses messaging; true or null goes to REST, since Boolean.FALSE.equals(null)
                // is false.
                return globalFeatureProvider.getRestTokenPublishingEnabled().thenComposeAsync(restTokenPublishingEnabled -> {
                    if (Boolean.FALSE.equals(restTokenPublishingEnabled)) {
                        return addTokenWithCircuitBreaker(tenantId, tokenInfoMedia);
                    } else {
                        return addTokenWithRest(tenantId, tokenInfoMedia);
                    }
                }, executor);
            }
        }, executor).thenCompose(Function.identity()).exceptionally(exception -> {
            // Reached by a thrown supplier, a failed flag lookup or a non-409 REST failure. The
            // messaging branch never gets here, because it recovers on its own.
            log.error("Failed to add token to token Service:", exception);
            throw new TokenGenerationFailedException(ExceptionUtils.cleanseTop(exception));
        });
    }

    private CompletableFuture<TokenInfoMedia> addTokenWithCircuitBreaker(String tenantId, TokenInfoMedia tokenInfoMedia) {
        // Runs the messaging publish under tokenMessagingCircuitBreaker on the shared executor.
        return CircuitBreakers.executeWithBreaker(tokenMessagingCircuitBreaker, () ->
                addTokenWithMessaging(tenantId, tokenInfoMedia), executor).handleAsync((res, throwable) -> {
            // Any failure of the breaker-wrapped call is counted in a metric and retried through
            // REST for the same tenant and token.
            if (throwable != null) {
                metricsPublisherUtil.publishTokenPublishingExceptionMetric();
                // Cannot publish token to SNS, try to add token with rest
                log.warn("Failed to add token to SNS, trying to add token with rest.",
                        ExceptionUtils.cleanseTop(throwable));
                return addTokenWithRest(tenantId, tokenInfoMedia);
            }
            // Both branches return a future, so the following thenCompose flattens the nested
            // result.
            return CompletableFuture.completedFuture(res);
        }, executor).thenCompose(Function.identity()).exceptionally(exception -> {
            log.error("Failing gracefully by not failing login after an exception while trying to add token to Token " +
                    "service", exception);
            // Catches failures of the REST fallback, so this path always completes normally with
            // the token it was given.
            return tokenInfoMedia;
        });
    }

    private CompletableFuture<TokenInfoMedia> addTokenWithRest(String tenantId, TokenInfoMedia tokenInfoMedia) {
        log.info("Generated token with Id {} and calling rest endpoint to add to Token service",
                tokenInfoMedia.getTokenId());
        // On success the result is the service response mapped through tokenInfoMapper, which may
        // differ from the input token.
        return tokenOperations.addOrGenerateToken(tenantId, tokenInfoMedia).thenApplyAsync(tokenInfoMapper::toMedia, executor)
                .exceptionally(exception -> {
                    Throwable throwable = ExceptionUtils.cleanseTop(exception);
                    // Swallow a conflict and return the originally generated tokenInfoMedia
                    if (throwable instanceof ScConflictException) {
                        log.warn("Received HTTP 409 while trying to persist token in Token service" +
                                " but not failing login");
                        // A 409 conflict yields the locally generated token, so the login does not
                        // fail.
                        return tokenInfoMedia;
                    } else {
                        // Re-wrapping keeps the future failed, with the cleansed cause, for the
                        // caller's handlers.
                        throw new CompletionException(throwable);
                    }
                });
    }

    private CompletableFuture<TokenInfoMedia> addTokenWithMessaging(String tenantId, TokenInfoMedia tokenInfoMedia) {
        log.info("Generated token with Id {} and publishing to Token service", tokenInfoMedia.getTokenId());
        // The event wraps a list holding just this one token, tagged with the tenant.
        TokenInfoMediaAddEvent tokenInfoMediaAddEvent = new TokenInfoMediaAddEvent()
                .withTenantId(tenantId)
                .withTokenInfoMediaList(Collections.singletonList(tokenInfoMedia));

        // The value of publish is ignored: once publishing succeeds, the input token is returned
        // unchanged.
        return tokenMessagingProvider.publish(
                TOKEN_ADD_EVENTS_TOPIC, new Message(Json.encode(tokenInfoMediaAddEvent), "application/vnd.vmware.vidm.token.add.event+json"))
                .thenApply(messagingProvider -> tokenInfoMedia);
    }

    private void checkPersistenceMethodValid(String persistenceMethod) {
        final List<String> values = Arrays.asList(TOKEN_PERSISTENCE_METHOD_REST, TOKEN_PERSISTENCE_METHOD_MSG);
        // Throws IllegalArgumentException naming the bad value.
        Preconditions.checkArgument(values.contains(persistenceMethod), "Invalid persistence method: " + persistenceMethod);
    }

    private void setCircuitBreakerStateHandlersAndFallback() {
        // Each transition is only logged, with open and half-open at warn level and close at info.
        tokenMessagingCircuitBreaker
                .openHandler(ignored -> log.warn("Circuit Breaker for adding token with messaging transitioned to OPEN state"))
                .halfOpenHandler(ignored -> log.warn("Circuit Breaker for adding token with messaging transitioned to HALF-OPEN state"))
                .closeHandler(ignored -> log.info("Circuit Breaker for adding token with messaging transitioned to CLOSED state"));
    }
}
