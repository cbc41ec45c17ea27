/*
 * Builds the primary HttpClientProvider for every profile except simian. A Vert.x instance is
 * created with the configured pool size and the optional metrics options, then wrapped in a
 * VertxHttpClientProvider that applies the host header override. When a non-blank proxy settings
 * file path is configured, that provider is wrapped again in DynamicProxyAwareHttpClientProvider,
 * which gets the file path, the refresh period and the change listener.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.federation.utils.http.proxy.DynamicProxyAwareHttpClientProvider;
import com.vmware.vidm.federation.utils.http.proxy.DynamicProxyChangeListener;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.metrics.MetricsOptions;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

/**
 * Common VertxHttpClientProvider. All spring context to use single http client.
 */
@Configuration
public class HttpClientProviderConfig {

    private static final Logger log = LoggerFactory.getLogger(HttpClientProviderConfig.class);

    /**
     * The empty default means no proxy decoration; only a non-blank path enables it.
     */
    @Value("${proxy.settings.file.path:}")
    private String proxyFilePath;

    /**
     * Refresh period in seconds, 60 by default, passed to the proxy-aware decorator.
     */
    @Value("${proxy.settings.file.refresh.rate.seconds:60}")
    private long refreshPeriodSeconds;

    /**
     * The SpEL default leaves this null when the property is not set.
     */
    @Value("${host.header.hostname.override:#{null}}")
    private String hostHeaderHostNameOverride;

    /**
     * Not required, so it stays null when no MetricsOptions bean exists, and null is then passed
     * to setMetricsOptions.
     */
    @Autowired(required = false)
    MetricsOptions metricsOptions;

    /**
     * One size, 20 by default, is used for both the event loop pool and the internal blocking
     * pool.
     */
    @Value("${vertx.worker.pool.size:20}")
    private int vertxWorkerPoolSize;



    /**
     * Provide the vert.x http client provider, decorated with dynamic proxy support
     * when a proxy settings file is configured.
     * @return Default vert.x http client provider
     */
    @Profile("!simian")
    @Bean
    @Primary
    public HttpClientProvider getNonSimianHttpClientProvider(
        DynamicProxyChangeListener dynamicProxyChangeListener) {
        log.info("Enable vertx http client metrics (hostHeaderHostNameOverride={}).", hostHeaderHostNameOverride);
        log.info("HTTP Proxy File Path : {}", proxyFilePath);

        // Built before the proxy check, so it is either returned as is or becomes the inner
        // provider of the decorator.
        VertxHttpClientProvider vertxHttpClientProvider =
            new VertxHttpClientProvider(provideVertx())
                .withHostHeaderOverrideForLocalhost(hostHeaderHostNameOverride);
        //Without a proxy settings file the VertxHttpClientProvider instance is provided directly
        return Optional.ofNullable(proxyFilePath).filter(StringUtils::isNotBlank)
            .<HttpClientProvider>map(path -> {
                log.info("Decorating '{}' with '{}', using '{}' as proxy settings file."
                        + " Refresh period is set to {} seconds.",
                    vertxHttpClientProvider.getClass().getSimpleName(),
                    DynamicProxyAwareHttpClientProvider.class.getSimpleName(),
                    proxyFilePath,
                    refreshPeriodSeconds);
                // The decorator receives the plain Vert.x provider as its delegate.
                return new DynamicProxyAwareHttpClientProvider(vertxHttpClientProvider,
                    proxyFilePath,
                    refreshPeriodSeconds,
                    dynamicProxyChangeListener);
            }).orElse(vertxHttpClientProvider);
    }

    /**
     * Creates a new Vert.x instance on each call; here it is called once per creation of the
     * provider bean.
     */
    private Vertx provideVertx() {
        VertxOptions vertxOptions = new VertxOptions()
            .setEventLoopPoolSize(vertxWorkerPoolSize)
            .setMetricsOptions(metricsOptions)
            .setInternalBlockingPoolSize(vertxWorkerPoolSize);
        return Vertx.vertx(vertxOptions);
    }
}
