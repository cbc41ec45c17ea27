/*
 * Under the simian profile, wires a SimianHttpClientProvider around a Vert.x client provider, a
 * PersistWatcherAspect, and a provider of latency monkey settings. The settings come from the
 * global "federation" config item named latencyMonkeyConfiguration. They are loaded once when the
 * context is refreshed, and again whenever the CDS change listener reports a global item with that
 * name. Until a load succeeds, getConfiguration returns a disabled default.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.common.http.client.vertx.SimianHttpClientProvider;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.common.resiliency.latencymonkey.watcher.PersistWatcherAspect;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.federation.cds.FederationCdsConfigurationChangeListener;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.Json;
import io.vertx.core.metrics.MetricsOptions;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * proxyTargetClass makes Spring build class-based proxies for the aspects instead of
 * interface-based ones.
 */
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Profile("simian")
public class LatencyMonkeyAutoConfig {

    private static final Logger log = LoggerFactory.getLogger(LatencyMonkeyAutoConfig.class);

    /**
     * Optional, so it may be null when passed to VertxOptions.
     */
    @Autowired(required = false)
    MetricsOptions metricsOptions;

    @Value("${vertx.worker.pool.size:20}")
    private int vertxWorkerPoolSize;

    @Value("${host.header.hostname.override:#{null}}")
    private String hostHeaderHostNameOverride;

    /**
     * Because this provider is also an ApplicationListener, Spring calls its onApplicationEvent on
     * context refresh once it is registered as this bean.
     */
    @Bean
    public LatencyMonkeyConfigProvider getLatencyMonkeyConfigProvider() {
        log.info("LatencyMonkeyConfigProviderImpl initialized.");
        return new LatencyMonkeyConfigProviderImpl();
    }

    /**
     * Provide the simian http client provider wrapping a vert.x http client provider.
     * @return Simian http client provider
     */
    @Primary
    @Bean
    public SimianHttpClientProvider getSimianHttpClientProvider(
        final LatencyMonkeyConfigProvider latencyMonkeyConfigProvider) {
        log.info("SimianHttpClientProvider initialized (hostHeaderHostNameOverride={}).", hostHeaderHostNameOverride);
        // The simian provider gets the same config provider the aspect uses, and wraps a Vert.x
        // provider with the host header override applied.
        return new SimianHttpClientProvider(latencyMonkeyConfigProvider,
            new VertxHttpClientProvider(provideVertx()).withHostHeaderOverrideForLocalhost(hostHeaderHostNameOverride));
    }

    @Bean
    public PersistWatcherAspect getPersistWatcherAspect(LatencyMonkeyConfigProvider configProvider,
        @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        // The aspect shares the config provider bean and runs its work on the named business
        // operations executor.
        return new PersistWatcherAspect(configProvider, executor);
    }

    /**
     * Builds a Vert.x instance the same way as HttpClientProviderConfig, with one pool size for
     * the event loop and internal blocking pools.
     */
    private Vertx provideVertx() {
        VertxOptions vertxOptions = new VertxOptions()
            .setEventLoopPoolSize(vertxWorkerPoolSize)
            .setMetricsOptions(metricsOptions)
            .setInternalBlockingPoolSize(vertxWorkerPoolSize);
        return Vertx.vertx(vertxOptions);
    }

    static class LatencyMonkeyConfigProviderImpl implements
        LatencyMonkeyConfigProvider,
        ApplicationListener<ContextRefreshedEvent> {

        /**
         * Name of the global config item, also used to pick matching change events.
         */
        static final String LATENCY_MONKEY_CONFIG_NAME = "latencyMonkeyConfiguration";
        /**
         * Returned until a config has been loaded, so latency injection stays off.
         */
        static final LatencyMonkeyConfig DEFAULT_CONFIG = new LatencyMonkeyConfig().withEnabled(false);

        /**
         * Beans are looked up from the context at event time, not injected as dependencies.
         */
        @Autowired
        private ApplicationContext context;

        /**
         * Volatile so a value set by the future's callback thread is seen by threads calling
         * getConfiguration.
         */
        private volatile LatencyMonkeyConfig config;

        /**
         * Fetches the item, decodes its JSON value and replaces config. On any failure config
         * keeps its previous value and the returned future completes exceptionally; a missing item
         * is not logged, and other causes are logged after cleansing.
         */
        private CompletableFuture<Void> refreshConfig() {
            return context.getBean(ConfigOperations.class)
                .getGlobalConfigItem("federation",
                    LATENCY_MONKEY_CONFIG_NAME)
                .thenApply(media -> Json.decodeValue(media.getValue(), LatencyMonkeyConfig.class))
                .thenAccept(newConfig -> config = newConfig)
                .thenAccept(ignored -> log.info("Updated latency money config : {}", config))
                .whenComplete((ignored, exception) ->
                    Optional.ofNullable(exception)
                        .map(ExceptionUtils::cleanseTop)
                        .filter(cause -> !ScNotFoundException.class.isInstance(cause)) //a missing config item is not logged
                        .ifPresent(cause -> {
                        // Only the cause's string form is logged, without a stack trace.
                        String causeToString = cause.toString();
                        log.error("Failed to get resiliency config {}", causeToString);
                    }));
        }

        @Override
        public LatencyMonkeyConfig  getConfiguration() {
            // Null until the first successful load.
            return config == null ? DEFAULT_CONFIG : config;
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
            // The consumer is registered before the first load, so a change event reloads the
            // settings only if its media type is a CDS global item and its name matches.
            context.getBean(FederationCdsConfigurationChangeListener.class).registerConsumer(message ->
                Optional.of(message)
                    .filter(event -> "application/vnd.vmware.vidm.cds.global.item+json".equals(event.getMediaType()))
                    .filter(event -> LATENCY_MONKEY_CONFIG_NAME.equals(event.getName()))
                    .ifPresent(updateEvent -> refreshConfig())
            );
            // Initial load; its future is not awaited, so startup continues while the item is
            // fetched.
            refreshConfig();
        }
    }
}
