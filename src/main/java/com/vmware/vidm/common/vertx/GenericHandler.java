/*
 * Runs each routed request's binder on a shared fork-join pool instead of the calling thread, with
 * the pool wrapped in a ContextPassingExecutor. The pool is built once, when the class loads, with
 * one worker per available processor, named worker threads, async mode and an uncaught-exception
 * handler that only logs. doHandle returns as soon as the task is queued and does not itself call
 * next or end the response.
 */
package com.vmware.vidm.common.vertx;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.vertx.binders.HandlerBinder;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(GenericHandler.class);
    
    /**
     * Static, so every GenericHandler instance and subclass shares this one pool.
     */
    protected static final ContextPassingExecutor executor;
    static {
        int parallelism = Runtime.getRuntime().availableProcessors();
        log.info("Parallelism for the ForkJoinPool set at {}", parallelism);
        
        // Wraps the default factory only to rename threads, so pool index 3 yields
        // "vertx-generic-handler-pool-3".
        ForkJoinPool.ForkJoinWorkerThreadFactory pool = p -> {
            ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(p);
            worker.setName("vertx-generic-handler-pool-" + worker.getPoolIndex());
            return worker;
        };
        // The final true selects ForkJoinPool async (FIFO) mode.
        executor = new ContextPassingExecutor(
            new ForkJoinPool(parallelism, pool, GenericHandler::uncaughtException, true));
    }
    
    /**
     * Creates generic handler.
     */
    public GenericHandler(final HandlerBinder binder) {
        super();
        this.binder = binder;
    }

    /**
     * Delegates the processing of the request to the binder.
     */
    @Override
    public void doHandle(@Nonnull final RoutingContext routingContext) {
        // No next() here; whatever happens after this depends on what the binder does on the pool
        // thread.
        executor.execute(() -> binder.invoke(routingContext));
    }
    
    /**
     * Logs the thread name and stack trace; nothing is rethrown.
     */
    private static void uncaughtException(Thread t, Throwable e) {
        log.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }

    protected HandlerBinder binder;


}
