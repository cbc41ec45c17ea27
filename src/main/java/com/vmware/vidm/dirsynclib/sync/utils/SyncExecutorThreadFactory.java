/*
 * Supplies one executor per domain, built on first request and reused until shutdownAll. A DN is
 * reduced to its domain, falling back to the DN itself if it cannot be parsed, and the lowercase
 * form is the key. Whether the pool is cached or fixed depends on the configured thread count.
 * Threads are named from the domain and a per-pool counter.
 */
package com.vmware.vidm.dirsynclib.sync.utils;

import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SyncExecutorThreadFactory {
    /**
     * Defaults to 0 when the property is missing, which selects an unbounded cached pool.
     */
    @Value("${dirsynclib.directory.query.concurrency.factor:0}")
    public int parallelThreadCount;
    private static int zero = 0;

    private static final Logger log = LoggerFactory.getLogger(SyncExecutorThreadFactory.class);
    /**
     * Keys are lowercase domains, so DNs whose domains differ only in case share one executor.
     */
    private Map<String, ExecutorService> domainToSyncExecutorMap = new ConcurrentHashMap<>();

    /**
     * @return if value of parallelThreadCount is greater than 0 returns number of threads = parallelThreadCount
     * else cachedThreadPool
     */
    public Executor getSyncExecutorForDomain(final String domainDn) {
        String domain = getDomain(domainDn);
        // Makes the lookup and the insert one atomic step, so two threads asking for the same new
        // domain cannot each create a pool.
        synchronized (this) {
            ExecutorService domainSpecificExecutorService = domainToSyncExecutorMap.get(domain.toLowerCase());
            if (Objects.isNull(domainSpecificExecutorService)) {
                domainSpecificExecutorService = getSyncExecutor(domain);
                domainToSyncExecutorMap.put(domain.toLowerCase(), domainSpecificExecutorService);
            }
            return domainSpecificExecutorService;
        }
    }
    private String getDomain(String domainDn) {
        String domain;
        try {
            domain = LdapUtils.getDomainFromDn(domainDn);
        } catch (UnexpectedDataException e) {
            domain = domainDn;
        }
        return domain;
    }
    public void shutdownAll() {
        // shutdown lets queued tasks finish but rejects new ones. Clearing the map makes the next
        // request for a domain build a fresh pool.
        domainToSyncExecutorMap.values().forEach(ExecutorService::shutdown);
        domainToSyncExecutorMap.clear();
        log.info("Shutting down all executors as sync is done");
    }

    private ExecutorService getSyncExecutor(final String domainName) {
        // For example, a value of 4 gives each domain a fixed pool of 4 threads. A value of 0 or
        // less gives a cached pool that grows as tasks arrive.
        if (parallelThreadCount <= zero) {
            return Executors.newCachedThreadPool(getThreadFactory(domainName));
        } else {
            log.info("Configured number of parallel threads for the domain {} is {}", domainName, parallelThreadCount);
            return Executors.newFixedThreadPool(parallelThreadCount, getThreadFactory(domainName));
        }
    }

    @NotNull
    private ThreadFactory getThreadFactory(String domainName) {
        return new ThreadFactory() {
            // Each pool gets its own counter, starting at 1, so names run
            // "dirsynclib-Sync-Task-<domain>-1", "-2" and so on within each domain.
            AtomicInteger threadCount = new AtomicInteger(0);
            String prefix = new StringBuffer("dirsynclib-Sync-Task-").append(domainName).toString();

            String getThreadName() {
                return prefix + "-" + threadCount.incrementAndGet();
            }

            @Override
            public Thread newThread(@NonNull  Runnable task) {
                return new Thread(task, getThreadName());
            }
        };
    }
}
