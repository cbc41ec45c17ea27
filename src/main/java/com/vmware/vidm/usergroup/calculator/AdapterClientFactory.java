/*
 * Builds AdapterClient instances that share one Vert.x-backed HTTP client provider and one
 * single-threaded executor, both created once when the factory is constructed. Each initialize
 * call combines those shared objects with the caller's provisioning config, authorization header
 * and optional retry settings.
 */
package com.vmware.vidm.usergroup.calculator;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;

import io.vertx.core.Vertx;

import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AdapterClientFactory {

     private final HttpClientProvider httpClientProvider;

     /**
      * The pool has a core and maximum size of one and an unbounded queue, so tasks reaching it
      * run one at a time in submission order. Every AdapterClient from this factory is given this
      * same executor.
      */
     private final ContextPassingExecutor singleThreadedExecutor;

     private final Logger log = LoggerFactory.getLogger(AdapterClientFactory.class);

     public AdapterClientFactory(final Vertx vertx) {
         this.httpClientProvider = new VertxHttpClientProvider(vertx);
         // The 60-second keep-alive only applies to threads above the core size, so the single
         // pool thread stays alive while idle. Exceptions that escape a task on that thread are
         // logged by the uncaught-exception handler.
         this.singleThreadedExecutor = new ContextPassingExecutor(new ThreadPoolExecutor(1, 1, 60L,
                                      TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                                      new BasicThreadFactory.Builder()
                                                        .namingPattern("adapter-client-sync-thread")
                                                        .uncaughtExceptionHandler((t, ex) ->
                                             log.error("Unexpected exception in adapter client single thread used for synchronization", ex))
                                                        .build()));
     }

     /**
      * Each call builds a new client and caches nothing, so two calls with the same config give
      * two clients that still share the provider and executor.
      */
     public AdapterClient initialize(final ProvisioningConfig provisioningConfig, final String authorizationHeader,
                         final Optional<ClientConfig.RetryConfig> retryConfig) {
         return new AdapterClient(this.httpClientProvider, this.singleThreadedExecutor, provisioningConfig,
         authorizationHeader, retryConfig);
     }
}
