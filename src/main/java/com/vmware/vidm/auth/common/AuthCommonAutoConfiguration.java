/*
 * Registers the shared executor that auth-common code uses for its async stages, under a fixed
 * bean name. It wraps a fork-join pool sized to the processor count. The pool's workers carry a
 * recognisable name, and any uncaught exception is logged at error level.
 */
package com.vmware.vidm.auth.common;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AuthCommonAutoConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(AuthCommonAutoConfiguration.class);

  /**
   * Bean name that consumers pass to a qualifier to inject this executor, as the directory domain
   * fetcher does.
   */
  public static final String AUTH_COMMON_OPERATIONS_EXECUTOR = "authCommonExecutor";
  public static final String AUTH_COMMON_VIDM_TENANT_CONFIG_SUPPLIER =
      "authCommonVidmTenantConfigSupplier";

  @Bean(AUTH_COMMON_OPERATIONS_EXECUTOR)
  public ContextPassingExecutor authCommonExecutor() {
    // Fork join pool with named worker threads, logged uncaught exceptions and async (FIFO) mode,
    // wrapped in a context passing executor.
    final int parallelism = Runtime.getRuntime().availableProcessors();
    // Passing true as the last argument puts the pool in async mode, so forked tasks that are
    // never joined run in FIFO order.
    return new ContextPassingExecutor(
        new ForkJoinPool(
            parallelism,
            pool -> {
              ForkJoinWorkerThread workerThread =
                  ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
              // The pool index is appended with no separator, so the worker at index 3 is named
              // auth-common-forkjoin-pool3.
              workerThread.setName("auth-common-forkjoin-pool" + workerThread.getPoolIndex());
              return workerThread;
            },
            (thread, exception) ->
                logger.error(
                    "ALERT!! Thread {} threw an uncaught exception", thread.getName(), exception),
            true));
  }
}
