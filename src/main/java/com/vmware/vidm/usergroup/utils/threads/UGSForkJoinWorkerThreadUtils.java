package com.vmware.vidm.usergroup.utils.threads;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sizes and names the fork-join pools of the usergroup service.
 */
@Component
@ParametersAreNonnullByDefault
public class UGSForkJoinWorkerThreadUtils {

    /**
     * Threads per processor; defaults to 1.0, one thread per processor.
     */
    @Value("${usergroup.business.concurrency.factor:1.0}")
    private float concurrencyFactor;

    /**
     * Worker threads are named poolName followed by their pool index, so poolName should end with a
     * separator, e.g. "usergroup-business-pool-0".
     */
    public static ForkJoinPool.ForkJoinWorkerThreadFactory createThreadFactoryWithPoolName(final String poolName) {
        return pool -> {
            final ForkJoinWorkerThread workerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            workerThread.setName(poolName + workerThread.getPoolIndex());
            return workerThread;
        };
    }

    /**
     * Processors times the concurrency factor, rounded to nearest, and at least 1 since a
     * fork-join pool needs a positive parallelism.
     */
    public int getParallelismLevel() {
        return Math.max(1, Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor));
    }
}
