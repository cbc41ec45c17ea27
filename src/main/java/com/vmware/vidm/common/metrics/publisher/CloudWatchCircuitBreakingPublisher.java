/*
 * Sends batches of PutMetricDataRequests to CloudWatch through a Vert.x circuit breaker. The
 * constructor derives the breaker options from MetricsPublisherOptions and installs a logging
 * fallback and state-change handlers. publish runs every request of a batch inside one
 * breaker.execute, and safePutMetricData decides per request whether an error only drops that
 * request or fails the whole attempt. Only failed attempts count toward maxFailures, and that many
 * consecutive failures open the breaker. The fallback is held by the shared breaker, so each call
 * sets it again before executing.
 */
package com.vmware.vidm.common.metrics.publisher;

import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.InvalidParameterCombinationException;
import com.amazonaws.services.cloudwatch.model.InvalidParameterValueException;
import com.amazonaws.services.cloudwatch.model.MissingRequiredParameterException;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.PutMetricDataResult;
import com.google.common.annotations.VisibleForTesting;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudWatchCircuitBreakingPublisher {

    private static final Logger log = LoggerFactory.getLogger(CloudWatchCircuitBreakingPublisher.class);

    private final CircuitBreaker breaker;

    private final AmazonCloudWatch cloudWatchClient;

    CloudWatchCircuitBreakingPublisher(
            @Nonnull final Vertx vertx,
            @Nonnull final AmazonCloudWatch cloudWatchClient,
            @Nonnull final MetricsPublisherOptions metricsPublisherOptions) {

        this.cloudWatchClient = cloudWatchClient;

        // With fallbackOnFailure set, a failed or timed-out attempt yields the fallback's result
        // instead of a failed future.
        CircuitBreakerOptions circuitBreakerOptions = new CircuitBreakerOptions()
                // Define number of consecutive errors before circuit breaker opens
                .setMaxFailures(metricsPublisherOptions.getMaxConsecutiveErrorCount())
                // Define how long (millis) to wait for an action to complete before it is considered failed
                .setTimeout(calculatePublishTimeout(metricsPublisherOptions))
                .setResetTimeout(metricsPublisherOptions.getBreakerResetTimeoutMillis())
                // Auto fallback on error instead of manually handling errors
                .setFallbackOnFailure(true);

        breaker = CircuitBreaker.create("cloudWatchCircuitBreaker", vertx, circuitBreakerOptions);
        setCircuitBreakerStateHandlersAndFallback();
    }

    /**
     * The timeout covers a whole batch rather than one request. With the defaults it is 2000 ms ×
     * 100 + 1000 = 201000 ms.
     */
    private long calculatePublishTimeout(@Nonnull MetricsPublisherOptions metricsPublisherOptions) {
        return metricsPublisherOptions.getPublishTimeoutMillis()
                * metricsPublisherOptions.getMetricsBufferSize()
                + 1000; // plus 1 second
    }

    private void setCircuitBreakerStateHandlersAndFallback() {
        // The default fallback set here is replaced on every publishWithFallback call. The three
        // handlers only log state transitions.
        breaker.fallback(getDefaultFallback())
                .openHandler(v -> log.warn("Circuit Breaker transitioned to OPEN state"))
                .halfOpenHandler(v -> log.warn("Circuit Breaker transitioned to HALF-OPEN state"))
                .closeHandler(v -> log.info("Circuit Breaker transitioned to CLOSED state"));
    }

    @VisibleForTesting
    void setOpenHandler(Handler<Void> handler) {
        breaker.openHandler(handler);
    }

    @VisibleForTesting
    void setCircuitBreakerCloseHandler(Handler<Void> handler) {
        breaker.closeHandler(handler);
    }

    @VisibleForTesting
    void setCircuitBreakerHalfOpenHandler(Handler<Void> handler) {
        breaker.halfOpenHandler(handler);
    }

    Future<Object> publish(List<PutMetricDataRequest> putMetricDataRequests) {
        return publishWithFallback(putMetricDataRequests, getDefaultFallback());
    }

    @VisibleForTesting
    Future<Object> publishWithFallback(
            List<PutMetricDataRequest> putMetricDataRequests,
            final Function<Throwable, PutMetricDataResult> fallbackHandler) {

        // The fallback is stored on the breaker, so the one passed in stays active until the next
        // call; publish puts the default back each time.
        breaker.fallback(fallbackHandler);

        // Requests are sent one after another. After a request fails the promise, the stream still
        // sends the remaining requests.
        return breaker.execute(future -> {
            List<PutMetricDataResult> result = putMetricDataRequests.stream()
                    .map(putMetricDataRequest -> safePutMetricData(putMetricDataRequest, future))
                    .collect(Collectors.toList());

            // The result is the list with one entry per request. tryComplete has no effect if a
            // request already failed the promise, so one bad call makes the whole attempt count as
            // a failure.
            future.tryComplete(result);
        });
    }

    /**
     * Returns an empty PutMetricDataResult for every failed request, so the result list keeps one
     * entry per request.
     */
    private PutMetricDataResult safePutMetricData(final PutMetricDataRequest putMetricDataRequest,
                                                  final Promise<Object> future) {
        try {
            log.debug("Starting metric data push");
            PutMetricDataResult putMetricDataResult = cloudWatchClient.putMetricData(putMetricDataRequest);
            log.debug(
                    String.format("Finished pushing metric data, status code : [%s]",
                            putMetricDataResult.getSdkHttpMetadata().getHttpStatusCode()));
            return putMetricDataResult;
        } catch (InvalidParameterValueException
                | MissingRequiredParameterException
                | InvalidParameterCombinationException e) {
            // Log warning and skip message. These are 'bad' messages that should be dropped
            log.warn("Dropping message due to {}", e.getMessage());
        } catch (Throwable e) {
            // Any other Throwable, including errors, fails the promise. Only the first tryFail
            // takes effect; later ones are ignored.
            log.info("Failed to push metrics to CloudWatch due to {}", e.getMessage() );
            // fail anything else, so that the CircuitBreaker is triggered
            future.tryFail(e);
        }
        return new PutMetricDataResult();
    }

    /**
     * Logs the breaker state and the cause, then returns an empty result so the breaker's future
     * still completes successfully.
     */
    private Function<Throwable, PutMetricDataResult> getDefaultFallback() {
        return throwable -> {
            log.warn("Circuit breaker status: {}, Task failed due to: {}", breaker.state(), throwable);
            return new PutMetricDataResult();
        };
    }

    /**
     * Called by the caller once a batch's future completes.
     */
    void close() {
        breaker.close();
    }
}
