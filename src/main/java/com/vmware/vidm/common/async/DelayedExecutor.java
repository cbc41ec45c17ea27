package com.vmware.vidm.common.async;

import com.vmware.vidm.common.ContextHolder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that hands each task to the given executor after a fixed delay. The context of the
 * submitting thread (its {@link ContextHolder}s) is captured when the task is submitted and set
 * while the task runs.
 */
public class DelayedExecutor implements Executor {
    private final Executor delayed;

    public DelayedExecutor(long delay, TimeUnit unit, Executor executor) {
        this.delayed = CompletableFuture.delayedExecutor(delay, unit, executor);
    }

    @Override
    public void execute(Runnable command) {
        delayed.execute(ContextPassingExecutor.wrap(command, ContextHolder.getContextHolders()));
    }
}
