package com.vmware.vidm.common.resiliency.circuitbreaker;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Circuit breaker utils class.
 */
public class CircuitBreakers {

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakers.class);

    /**
     * Executes Completable future within the circuit breaker.
     * @param breaker breaker.
     * @param futureSupplier future for completable future.
     * @param executor executor.
     * @return future with result.
     * @param <T> type.
     */
    public static <T> CompletableFuture<T> executeWithBreaker(CircuitBreaker breaker, Supplier<CompletableFuture<T>> futureSupplier, ContextPassingExecutor executor) {
        // Default: no result counts as a failure and no fallback is used.
        return executeWithBreaker(breaker, futureSupplier, executor, result -> false, null);
    }

    /**
     * Executes Completable future within the circuit breaker.
     * @param breaker breaker.
     * @param futureSupplier future for completable future.
     * @param executor executor.
     * @param failureDecider failure decider.
     * @param fallbackFunction fallback function.
     * @return future with result.
     * @param <T> type.
     */
    public static <T> CompletableFuture<T> executeWithBreaker(CircuitBreaker breaker, Supplier<CompletableFuture<T>> futureSupplier, ContextPassingExecutor executor,
                                                              Function<T, Boolean> failureDecider,
                                                              @Nullable Function<Throwable, T> fallbackFunction) {

        // This extra step is needed to return a value when failureDecider returns true.
        // Vert.x circuit breaker will throw an exception, with this all other failure cases will lose
        // their stacktrace. To keep the stacktrace in the original exception we use a temporary
        // exception where we stash the result till return in future.
        AtomicReference<T> resultHolder = new AtomicReference<>();

        // The handler is built on the executor; the breaker then runs it in a second step on the
        // same executor.
        return CompletableFuture.<Handler<Promise<T>>>supplyAsync(() -> {
            if (breaker.failureCount() > 0) {
                log.warn("Failure count for key: {} is {}", breaker.name(), breaker.failureCount());
            }

            Handler<Promise<T>> executeHandler = breakerFuture ->
                    futureSupplier.get()
                            .whenComplete((res, throwable) -> {
                                // A null result counts as a failure even if the future completed
                                // normally, in which case throwable is null.
                                if (Objects.isNull(res)) {
                                    log.warn("Exception during execution inside circuit breaker {}", breaker.name(), throwable);
                                    breakerFuture.fail(ExceptionUtils.cleanseTop(throwable));
                                } else {
                                    if (failureDecider.apply(res)) {
                                        log.warn("Failure decider returned failure for key: {}", breaker.name());
                                        // Stash the result before failing the breaker future, so
                                        // the completion below can return it instead of the
                                        // exception.
                                        resultHolder.set(res);
                                        breakerFuture.fail(new FailureResultException(res));
                                    } else {
                                        // This is to reset the failure counter of the circuit breaker.
                                        breakerFuture.complete(res);
                                    }
                                }
                            });

            return executeHandler;
        }, executor).thenComposeAsync(executeHandler -> {

            Future<T> future;

            if (Objects.isNull(fallbackFunction)) {
                // With no fallback, an open breaker fails immediately without running the handler.
                future = breaker.execute(executeHandler);
            } else {
                future = breaker.executeWithFallback(executeHandler, fallbackFunction);
            }

            CompletableFuture<T> result = new CompletableFuture<>();

            future.onComplete(presp -> {

                if (presp.failed()) {
                    // A result flagged by failureDecider is returned as a normal completion,
                    // though the breaker still counted a failure. With a fallback given, a failed
                    // run completes with the fallback's value instead.
                    if (!Objects.isNull(resultHolder.get())) {
                        result.complete(resultHolder.get());
                    } else {
                        result.completeExceptionally(presp.cause());
                    }
                } else {
                    result.complete(presp.result());
                }
            });

            return CompletableFutures.withContext(result, executor);
        }, executor);
    }

    /**
     * Exception to freeze the failure result if any occurs inside circuit breaker execution.
     */
    public static class FailureResultException extends RuntimeException {
        /**
         * Carries the result that failureDecider flagged. getResult casts without a check, so the
         * caller's type must match the stored result.
         */
        private final Object result;

        /**
         * Failure result exception.
         *
         * @param result result.
         */
        public FailureResultException(Object result) {
            super("failure result");
            this.result = result;
        }

        /**
         * Gets original result object.
         *
         * @param <T> type parameter.
         * @return Original result object.
         */
        public <T> T getResult() {
            return (T) result;
        }
    }
}
