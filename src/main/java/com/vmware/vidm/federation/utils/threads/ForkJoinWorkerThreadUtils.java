/*
 * Supplies ForkJoinPool worker-thread factories that name threads by pool, and scales the
 * processor count by a configured factor into a parallelism level.
 */
package com.vmware.vidm.federation.utils.threads;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class ForkJoinWorkerThreadUtils
{
    /**
     * Defaults to 1.0, so parallelism equals the processor count unless configured.
     */
    @Value("${federation.business.concurrency.factor:1.0}")
    private float concurrencyFactor;

    public static ForkJoinPool.ForkJoinWorkerThreadFactory createThreadFactoryWithPoolName(final String poolName)
    {
        return pool -> {
            final ForkJoinWorkerThread workerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);

            // Appending the pool index keeps names distinct within one pool, e.g. "worker-" with
            // index 2 gives "worker-2".
            workerThread.setName(poolName + workerThread.getPoolIndex());
            return workerThread;
        };
    }

    public int getParallelismLevel()
    {
        // Rounds the scaled count to the nearest int, e.g. 8 processors with factor 1.5 give 12.
        return Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor);
    }
}
