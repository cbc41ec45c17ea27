package com.vmware.vidm.common.async;

import com.vmware.vidm.common.ContextHolder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Context-passing executor.
 * This class allows to pass the context of the parent thread to the child thread.
 * The context of a thread is it's {@link ContextHolder}s., which returns
 * a {@link java.util.function.Supplier} (i.e. variable).
 * It is assumed that the caller of the execute method, will be the parent thread,
 * while the {@link java.lang.Runnable} will be the child thread.
 * This class will intercept, at execution time, the context holders of the parent thread
 * and set them in the context of the child thread.
 */
public class ContextPassingExecutor implements Executor {
    private final Executor executor;
    private final Set<ContextHolder<?>> contextHolders;

    public ContextPassingExecutor(Executor executor) {
        this.executor = executor;
        // The holder set is fixed when the executor is built and is reused for every task.
        this.contextHolders = ContextHolder.getContextHolders();
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(wrap(command, contextHolders));
    }

    static <T> Runnable wrap(final Runnable task, final Set<ContextHolder<?>> contextHolders) {
        // Captured in the submitting thread when the task is wrapped, not when it runs.
        final Map<ContextHolder<T>, T> context = ContextHolder.getContext(contextHolders);
        return () -> {
            // The worker thread's own values are saved first so they can be put back after the
            // task.
            final Map<ContextHolder<T>, T> oldContext = ContextHolder.getContext(contextHolders);
            ContextHolder.setContext(context);
            try {
                task.run();
            } finally {
                // Restored in finally so a task that throws does not leave the submitter's context
                // on a reused worker thread.
                ContextHolder.setContext(oldContext);
            }
        };
    }

    /**
     * Same capture, set and restore as the Runnable variant, but the task's result is returned.
     */
    static <T> Callable<T> wrap(final Callable<T> task, final Set<ContextHolder<?>> contextHolders) {
        final Map<ContextHolder<T>, T> context = ContextHolder.getContext(contextHolders);
        return () -> {
            final Map<ContextHolder<T>, T> oldContext = ContextHolder.getContext(contextHolders);
            ContextHolder.setContext(context);
            try {
                return task.call();
            } finally {
                ContextHolder.setContext(oldContext);
            }
        };
    }
}
