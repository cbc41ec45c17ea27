/*
 * Shared helpers for the cache library: one makes a single-thread named executor, the other reads
 * non-negative integer settings from system properties.
 */
package com.vmware.vidm.eecache;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * EE-cache library utilities.
 */
public class Utils {

    public static ContextPassingExecutor createForkJoinExecutor(String namePrefix) {
        // Parallelism 1 gives one worker thread, named with the prefix followed by its pool index;
        // false selects LIFO queue mode.
        return new ContextPassingExecutor(
            new ForkJoinPool(1,
                             pool -> {
                                 final ForkJoinWorkerThread workerThread =
                                     ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                                 workerThread.setName(namePrefix + workerThread.getPoolIndex());
                                 return workerThread;
                             },
                             null,
                             false));
    }

    public static int getIntProperty(String name, int defaultValue) {
        try {
            // An unset property or a negative value falls back to the default, so "-3" yields
            // defaultValue, while text like "abc" fails with a RuntimeException.
            return Optional.ofNullable(System.getProperty(name))
                    .map(Integer::parseInt)
                    .filter(value -> value >= 0)
                    .orElse(defaultValue);
        } catch (NumberFormatException e) {
            throw new RuntimeException("System property " + name + " has invalid integer value", e);
        }
    }

}
