package com.vmware.vidm.usergroup.scheduling;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Special type of ThreadPoolExecutor which blocks the {@see #submit(Runnable)} call if all threads
 * are currently occupied and the work queue is full
 */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor implements ExecutorService {

    public BlockingThreadPoolExecutor(String threadNamePrefix, int maxPoolSize, int workQueueSize,
                                      long maxBlockingTime,  @Nonnull final TimeUnit maxBlockingTimeUnit,
                                      final Callable<Boolean> blockingTimeCallback) {
        // Queue capacity is never below maxPoolSize. For example, maxPoolSize 8 with workQueueSize
        // 2 gives a queue of 8.
        this(threadNamePrefix, maxPoolSize, new LinkedBlockingQueue<>(Math.max(maxPoolSize, workQueueSize)),
                new BlockThenRunPolicy(maxBlockingTime, maxBlockingTimeUnit, blockingTimeCallback));
    }

    protected BlockingThreadPoolExecutor(String threadNamePrefix, int maxPoolSize,
                                         BlockingQueue<Runnable> workerQueue,
                                         RejectedExecutionHandler rejectedExecutionHandler) {
        // Core and maximum size are equal, so the pool never grows past maxPoolSize and the zero
        // keep-alive never retires a core thread.
        super(maxPoolSize, maxPoolSize, 0, TimeUnit.MILLISECONDS, workerQueue,
                new ThreadFactoryImpl(threadNamePrefix), rejectedExecutionHandler);
    }

    /**
     * Refused so the BlockThenRunPolicy set at construction cannot be replaced.
     */
    @Override
    public void setRejectedExecutionHandler(RejectedExecutionHandler ignored) {
        throw new UnsupportedOperationException("BlockingThreadPoolExecutor: setRejectedExecutionHandler is not allowed on this class.");
    }

    /**
     * @throws NullPointerException if the task specified is null
     * @throws RejectedExecutionException if this task cannot be accepted for execution,
     *                                    i.e in case we're shutting down
     */
    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return super.submit(task, result);
    }

    /**
     * When running a new task with {@see ThreadPoolExecutor} if there is no idle thread and the backing
     * queue is full, the behavior is configured as a @see RejectedExecutionHandler. If no handler
     * is configured, the default is to throw a @see RejectedExecutionException. This class implements a
     * Rejection policy by blocking the thread submitting the work until either a worker thread is
     * available to take the work, or the timer has expired.
     *
     * After the blocking time expires, the calling thread is then free to do something else.
     * This class implements a callback API so that the caller (@see RejectedExecutionHandler) can be
     * notified after the timeout expires and decide if we should keep blocking or fail the task submission
     * (@see RejectedExecutionException)
     */
    public static class BlockThenRunPolicy implements RejectedExecutionHandler {

        public BlockThenRunPolicy(long timeout, @Nonnull final TimeUnit unit,
                                  @Nullable final Callable<Boolean> callback) {
            this.maxBlockingTime = timeout;
            this.maxBlockingTimeUnit = unit;
            this.blockingTimeCallback = callback;
        }

        /**
         * Wait for the given time limit and if the work has not been accepted, request
         * if the user wants to keep waiting
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // A non-positive blocking time means no waiting at all. The task is rejected at once.
            if (maxBlockingTime <= 0) {
                throw new RejectedExecutionException("BlockThenRunPolicy: Task " + r.toString() +
                        " rejected from " + executor.toString());
            }

            boolean taskSent = false;
            while (!taskSent) {
                // Checked on every round so a task is never queued after the pool has shut down.
                if (executor.isShutdown()) {
                    throw new RejectedExecutionException("BlockThenRunPolicy: ThreadPoolExecutor has shutdown while" +
                            " attempting to offer a new task.");
                }

                try {
                    // Turns a pending interrupt into a rejection before another wait starts. The
                    // thread's interrupt flag stays set on this path.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    // Waits up to maxBlockingTime for queue space. After each failed wait, the
                    // callback decides whether to wait again.
                    if (!tryOffer(executor, r, maxBlockingTime, maxBlockingTimeUnit)) {
                        if (blockingTimeCallback != null) {
                            // A null result from the callback keeps waiting. Only Boolean.FALSE
                            // stops it.
                            Boolean keepWaiting = null;
                            try {
                                keepWaiting = blockingTimeCallback.call();
                            } catch (Exception e) {
                                // A callback that throws ends the wait with a rejection wrapping
                                // its exception.
                                throw new RejectedExecutionException(e);
                            }
                            if (Boolean.FALSE.equals(keepWaiting)) {
                                throw new RejectedExecutionException("BlockThenRunPolicy: User decided to stop waiting" +
                                        " for task insertion");
                            }
                        } else {
                            // Without a callback, there is exactly one timed wait.
                            throw new RejectedExecutionException("BlockThenRunPolicy: Failed task insertion and no " +
                                    "callback available");
                        }
                    } else {
                        taskSent = true; // Exit loop once we are able to submit work
                    }
                } catch (InterruptedException exception) {
                    // Also covers an interrupt raised during the timed offer.
                    throw new RejectedExecutionException(exception);
                }
            }
        }

        /**
         * Allows sub-class to override this.
         */
        protected boolean tryOffer(ThreadPoolExecutor executor, Runnable r, long timeout, TimeUnit unit) throws
                InterruptedException {
            // Puts the task directly on the queue, skipping execute, so no worker is started for
            // it. This runs once the pool is full, so existing workers take it.
            return executor.getQueue().offer(r, timeout, unit);
        }

        public final long maxBlockingTime;

        public final TimeUnit maxBlockingTimeUnit;

        private final Callable<Boolean> blockingTimeCallback;
    }

    private static class ThreadFactoryImpl implements ThreadFactory {

        ThreadFactoryImpl(String prefix) {
            this.namePrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r,
                    namePrefix + "-thread-" + threadNumber.getAndIncrement());
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
    }
}
