/*
 * Defines the executor that the CDS change listener runs its work on, registered under the
 * CONFIG_CHANGE_EXECUTOR name that the listener's qualifier refers to, along with name constants
 * for configuration loading caches.
 */
package com.vmware.vidm.usergroup.config;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.utils.threads.UGSForkJoinWorkerThreadUtils;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfigChangeBeanConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ConfigChangeBeanConfiguration.class);
    public static final String CONFIG_CHANGE_EXECUTOR = "configChangeProcessor";
    public static final String GLOBAL_CONFIG_LOADING_CACHE = "globalConfigLoadingCache";
    public static final String GLOBAL_FEATURES_LOADING_CACHE = "globalFeaturesLoadingCache";
    public static final String TENANT_CONFIG_LOADING_CACHE = "tenantConfigLoadingCache";

    private final UGSForkJoinWorkerThreadUtils ugsForkJoinWorkerThreadUtils;

    @Autowired
    public ConfigChangeBeanConfiguration(UGSForkJoinWorkerThreadUtils ugsForkJoinWorkerThreadUtils) {
        this.ugsForkJoinWorkerThreadUtils = ugsForkJoinWorkerThreadUtils;
    }

    @Bean(name = CONFIG_CHANGE_EXECUTOR)
    public ContextPassingExecutor getConfigChangeExecutor() {
        // The pool's thread count comes from the shared fork-join utility rather than a fixed
        // number.
        final int parallelism = ugsForkJoinWorkerThreadUtils.getParallelismLevel();

        final ForkJoinPool.ForkJoinWorkerThreadFactory factory = UGSForkJoinWorkerThreadUtils.createThreadFactoryWithPoolName(
                "usergroup-config-change-processor-pool-");

        // Logs uncaught exceptions from pool threads together with the thread's name.
        Thread.UncaughtExceptionHandler handler = (thread, exception) -> {
            logger.error("ALERT!! Thread {} threw an uncaught exception", thread.getName(), exception);
        };

        // The final true puts the ForkJoinPool in async mode, so forked tasks that are never
        // joined run in FIFO order, which suits event-style submissions; the pool is wrapped in
        // ContextPassingExecutor before being exposed.
        return new ContextPassingExecutor(new ForkJoinPool(parallelism, factory, handler, true));
    }
}
