package com.vmware.vidm.common.async;

import com.vmware.vidm.common.ContextHolder;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Helpers for {@link CompletableFuture}s: context-passing async starts, joining lists of futures,
 * failed futures and blocking waits.
 */
public final class CompletableFutures {

    /**
     * An already completed future without a value.
     */
    public static final CompletableFuture<Void> COMPLETED_VOID_FUTURE = CompletableFuture.completedFuture(null);

    private CompletableFutures() {
    }

    /**
     * A future completed exceptionally with the given throwable.
     */
    public static <T> CompletableFuture<T> failed(Throwable throwable) {
        return CompletableFuture.failedFuture(throwable);
    }

    /**
     * Runs the supplier on the executor with the context of the calling thread.
     */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier, Executor executor) {
        return CompletableFuture.supplyAsync(supplier, contextPassing(executor));
    }

    /**
     * Runs the task on the executor with the context of the calling thread.
     */
    public static CompletableFuture<Void> runAsync(Runnable runnable, Executor executor) {
        return CompletableFuture.runAsync(runnable, contextPassing(executor));
    }

    /**
     * Completes, on the executor and with the context of the calling thread, with the result or
     * failure of the given stage; stages chained on the returned future start from there.
     */
    public static <T> CompletableFuture<T> withContext(CompletionStage<T> stage, Executor executor) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Set<ContextHolder<?>> contextHolders = ContextHolder.getContextHolders();
        Map<ContextHolder<Object>, Object> context = ContextHolder.getContext(contextHolders);
        stage.whenComplete((value, throwable) -> {
            try {
                executor.execute(() -> {
                    Map<ContextHolder<Object>, Object> oldContext = ContextHolder.getContext(contextHolders);
                    ContextHolder.setContext(context);
                    try {
                        if (throwable != null) {
                            result.completeExceptionally(throwable);
                        } else {
                            result.complete(value);
                        }
                    } finally {
                        ContextHolder.setContext(oldContext);
                    }
                });
            } catch (RuntimeException rejected) {
                result.completeExceptionally(rejected);
            }
        });
        return result;
    }

    /**
     * Completes with the results of all futures, in their order, once every one has completed;
     * fails as soon as one of them fails.
     */
    public static <T> CompletableFuture<List<T>> allOf(Collection<? extends CompletableFuture<T>> futures) {
        List<CompletableFuture<T>> list = new ArrayList<>(futures);
        CompletableFuture<List<T>> result = CompletableFuture
                .allOf(list.toArray(new CompletableFuture<?>[0]))
                .thenApply(ignored -> {
                    List<T> values = new ArrayList<>(list.size());
                    for (CompletableFuture<T> future : list) {
                        values.add(future.join());
                    }
                    return values;
                });
        list.forEach(future -> future.whenComplete((value, throwable) -> {
            if (throwable != null) {
                result.completeExceptionally(throwable);
            }
        }));
        return result;
    }

    /**
     * Waits for the stage and returns its value. A failure is rethrown as its cleansed cause when
     * that is unchecked, else wrapped in a CompletionException.
     */
    public static <T> T block(CompletionStage<T> stage) {
        try {
            return stage.toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (ExecutionException e) {
            throw unchecked(e);
        }
    }

    /**
     * Waits at most {@code timeoutMillis} milliseconds for the stage and returns its value. A
     * timeout is thrown as a CompletionException around the TimeoutException.
     */
    public static <T> T block(CompletionStage<T> stage, long timeoutMillis) {
        try {
            return stage.toCompletableFuture().get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (ExecutionException e) {
            throw unchecked(e);
        } catch (TimeoutException e) {
            throw new CompletionException(e);
        }
    }

    private static RuntimeException unchecked(ExecutionException e) {
        Throwable cause = ExceptionUtils.cleanseTop(e);
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new CompletionException(cause);
    }

    private static Executor contextPassing(Executor executor) {
        if (executor instanceof ContextPassingExecutor || executor instanceof ContextPassingThreadPoolExecutor
                || executor instanceof DelayedExecutor) {
            return executor;
        }
        return new ContextPassingExecutor(executor);
    }
}
