package com.vmware.vidm.common.async;

import com.vmware.vidm.common.retry.backoff.BackoffStrategy;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for executing {@link CompletableFuture}s with Retries and delay between them
 * based on conditions. Retries are delayed using configurable {@link BackoffStrategy}
 *
 */
public class RetryCompletableFuture {
    private static final Logger log = LoggerFactory.getLogger(RetryCompletableFuture.class);
    /**
     * Attempt 0 is the first run; retries are numbered from 1.
     */
    private static final int INITIAL_ATTEMPT = 0;

    /**
     * Executes given supplier in according to given strategies. Retry is done if the result(Exceptionally completed
     * {@link CompletableFuture} and maxRetries has not been completed.
     * @param supplier the provider to get the return value upon completion
     * @param maxRetries maximum number of retries if the supplier completes exceptionally.
     *                   Note: Can be {@link Integer#MAX_VALUE} for retrying indefinitely
     * @param backoffStrategy strategy used for deciding how long to pause before retries
     * @param executor the executor in which supplies will be executed
     * @param <T> the type of the return value of the supplier
     * @return the new {@link CompletableFuture}
     */
    public static <T> CompletableFuture<T> supplyAsync(final Supplier<T> supplier, final int maxRetries,
                                                       final BackoffStrategy backoffStrategy,
                                                       final Executor executor) {
        // Retries on any exception and never on a normal result.
        return supplyAsync(supplier, maxRetries, backoffStrategy,
                (r, throwable) -> throwable != null, executor);
    }

    /**
     * Executes given supplier in according to given strategies. Retry is done if remaining retries are
     * greater than zero and given function(failureDecider) has returned true.
     * @param supplier       the provider to get the return value upon completion
     * @param maxRetries     maximum number of retries after the first attempt.
     *                       Note: Can be {@link Integer#MAX_VALUE} for retrying indefinitely
     * @param backoffStrategy strategy used for deciding how long to pause before retries
     * @param executor       the executor in which supplier will be executed
     * @param failureDecider function that determines whether last supplier run(including its CompletableFuture result)
     *                       is a failure for which we should retry. Returns true if retry is needed.
     * @param <T>            the type of the return value of the supplier
     * @return the new CompletableFuture, which retries the supplier execution on failure according to the parameters.
     */
    public static <T> CompletableFuture<T> supplyAsync(final Supplier<T> supplier, final int maxRetries,
                                                       final BackoffStrategy backoffStrategy,
                                                       final BiPredicate<T, Throwable> failureDecider,
                                                       final Executor executor) {
        CompletableFuture<T> future = new CompletableFuture<T>();
        // Each attempt calls the supplier afresh on the executor rather than reusing one future.
        executeFutureWithRetries(future, INITIAL_ATTEMPT, () -> CompletableFuture.supplyAsync(supplier, executor),
                maxRetries, backoffStrategy, failureDecider, executor);

        // Completed only when the retry chain ends, with either the last result or the last
        // failure.
        return future;
    }

    /**
     * Executes given supplier in according to given strategies. Retry is done when the supplied future
     * completes exceptionally and maxRetries has not been reached.
     * @param futureSupplier the supplier of the future which retried based on result
     * @param maxRetries maximum number of retries if the supplier completes exceptionally.
     *                   Note: Can be {@link Integer#MAX_VALUE} for retrying indefinitely
     * @param backoffStrategy strategy used for deciding how long to pause before retries
     * @param executor the executor in which supplies will be executed
     * @param <T> the type of the return value of the supplier
     * @return the new {@link CompletableFuture}
     */
    public static <T> CompletableFuture<T> retryFuture(final Supplier<CompletableFuture<T>> futureSupplier,
                                                       final int maxRetries, final BackoffStrategy backoffStrategy,
                                                       final Executor executor) {
        return retryFuture(futureSupplier, maxRetries, backoffStrategy,
                (r, throwable) -> throwable != null, executor);
    }

    /**
     * Executes given supplier in according to given strategies. Retry is done when failureDecider returns true
     * and maxRetries has not been reached.
     * @param futureSupplier the supplier of the future which retried based on result
     * @param maxRetries maximum number of retries.
     *                   Note: Can be {@link Integer#MAX_VALUE} for retrying indefinitely
     * @param backoffStrategy strategy used for deciding how long to pause before retries
     * @param executor the executor in which supplies will be executed
     * @param failureDecider function that determines whether last supplier run(including its CompletableFuture result)
     *                       is a failure for which we should retry. Returns true if retry is needed.
     * @param <T> the type of the return value of the supplier
     * @return the new {@link CompletableFuture}
     */
    public static <T> CompletableFuture<T> retryFuture(final Supplier<CompletableFuture<T>> futureSupplier,
                                                       final int maxRetries, final BackoffStrategy backoffStrategy,
                                                       final BiPredicate<T,Throwable> failureDecider,
                                                       final Executor executor) {
        CompletableFuture<T> future = new CompletableFuture<T>();
        executeFutureWithRetries(future, INITIAL_ATTEMPT, futureSupplier, maxRetries,
                backoffStrategy, failureDecider, executor);
        return future;
    }

    /**
     * Does actual execution logic for {@link CompletableFuture}
     * Can be used recursively until maxRetries has been reached. Executed in separate executor
     * @param <T> the type of the return value of the supplier
     * @param future the {@link CompletableFuture} bound to logic retrying execution of the original supplier
     * @param retryAttempt current retry attempt. 0 indicates initial attempt
     * @param futureSupplier the futureSupplier to execute
     * @param maxRetries max allowed amount of retries
     * @param backoffStrategy strategy used for deciding how long to pause before retries
     * @param shouldRetryPredicate returns true if the last result or exception should be retried
     * @param executor the executor under which to run futureSupplier
     */
    private static <T> void executeFutureWithRetries(final CompletableFuture<T> future,
                                                     final int retryAttempt,
                                                     final Supplier<CompletableFuture<T>> futureSupplier,
                                                     final int maxRetries,
                                                     final BackoffStrategy backoffStrategy,
                                                     final BiPredicate<T, Throwable> shouldRetryPredicate,
                                                     final Executor executor) {
        //Note:  calling futureSupplier.get() would execute the supplier immediately
        CompletableFuture.supplyAsync(futureSupplier, executor)
                //Get the inner CompletableFuture and call whenComplete on it
                .thenCompose(f -> f)
                //Note: If maxRetries is Integer.MAX_VALUE it will retry indefinitely
                .whenComplete((result, throwable) -> {
                    // maxRetries 3 allows attempts 0 to 3, which is four runs in all; 0 or less
                    // means a single run. When failures come from supplyAsync or a composed stage,
                    // the throwable passed to the predicate may be a CompletionException that
                    // wraps the cause.
                    if ((maxRetries == Integer.MAX_VALUE || retryAttempt < maxRetries)
                            && shouldRetryPredicate.test(result, throwable)) {
                        // Held at MAX_VALUE instead of adding 1, which would overflow to a
                        // negative attempt number during unlimited retries.
                        int nextAttempt = retryAttempt == Integer.MAX_VALUE ? Integer.MAX_VALUE : retryAttempt + 1;
                        // The strategy receives the number of the upcoming retry, so the first
                        // delay is computed for 1.
                        long delayMillis = backoffStrategy.getNextDelayMillis(nextAttempt);
                        logRetryAttempt(nextAttempt, throwable, delayMillis);
                        // The next attempt is started through a DelayedExecutor that carries the
                        // computed delay, so it is submitted from this callback instead of being
                        // run inline.
                        new DelayedExecutor(delayMillis, TimeUnit.MILLISECONDS, executor).execute(
                                () -> executeFutureWithRetries(future, nextAttempt,
                                        futureSupplier, maxRetries, backoffStrategy, shouldRetryPredicate,
                                        executor));
                    } else if (throwable != null) {
                        // we ran out of chances
                        log.warn("Failed after max retries: " + maxRetries, throwable);
                        // Only the last failure reaches the caller; earlier ones are only logged.
                        future.completeExceptionally(throwable);
                    } else {
                        // This branch is also taken when retries are used up on a result the
                        // predicate rejected, so that result completes the future normally.
                        future.complete(result);
                    }
                });
    }

    /**
     * Writes the cause at debug level and a short line with the delay at info level for each
     * retry.
     */
    private static void logRetryAttempt(int retryAttempt, Throwable throwable, long nextDelay) {
        // retries are minor error, so in general they are debugged and "uplifted" to info
        if (throwable != null) {
            log.debug("Failed with exception. Next retry attempt: " + retryAttempt, throwable);
        } else {
            log.debug("Result was deemed as failure. Next retry attempt: " + retryAttempt);
        }
        log.info("Failed, will retry after delay: {} millis", nextDelay);
    }
}
