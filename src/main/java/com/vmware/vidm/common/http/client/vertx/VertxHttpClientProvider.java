/*
 * Builds HttpClient instances that all share one Vertx and one ContextPassingExecutor. Every
 * provide overload ends in provide(config, customizer). That method applies the provider's
 * localhost Host override, composes WebClientOptions, lets the customizer adjust them and creates
 * a WebClient. The WebClient is wrapped in a VertxHttpClient, then in a proxy/non-proxy routing
 * client when the JVM proxy properties call for it, then in a circuit breaker when enabled. The
 * nested registrar declares a prototype HttpClient bean made by calling provide() on this provider
 * bean. shutdown closes the shared Vertx, which underlies every client built here.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.google.common.base.Preconditions;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.core.net.ProxyType;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.ext.web.client.impl.WebClientBase;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.stereotype.Component;

/**
 * Default HttpClient provider that provides a singleton Host vertx.
 */
@Component(VertxHttpClientProvider.DEFAULT_PROVIDER_BEAN_NAME)
@Import(VertxHttpClientProvider.VertxHttpClientBeanRegistrar.class)
public class VertxHttpClientProvider implements HttpClientProvider {

    private static final Logger log = LoggerFactory.getLogger(VertxHttpClientProvider.class);

    private static final String HTTP_NON_PROXY_HOSTS_PROPERTY = "http.nonProxyHosts";

    /**
     * Flags passed to composeClientOptions to decide whether proxy settings are applied.
     */
    static final boolean USE_PROXY = true;
    static final boolean DONT_USE_PROXY = false;

    public static final String DEFAULT_PROVIDER_BEAN_NAME = "DEFAULT_HTTP_CLIENT_PROVIDER";
    public static final String DEFAULT_CLIENT_BEAN_NAME = "DEFAULT_HTTP_CLIENT";

    private final Vertx vertx;
    private final ContextPassingExecutor executor;
    /**
     * Applied only at provide time and only to configs without their own value, so changing it
     * later does not affect clients already built.
     */
    private String hostHeaderOverrideForLocalhost;

    public VertxHttpClientProvider() {
        this(Vertx.vertx());
    }

    /**
     * Useful to override the vertx configuration provided.
     *
     * @param vertx Custom configured vertx.
     */
    public VertxHttpClientProvider(final Vertx vertx) {
        // A pool sized to the CPU count, in async (FIFO) mode, with named threads and uncaught
        // exceptions logged.
        this(vertx, new ContextPassingExecutor(new ForkJoinPool(Runtime.getRuntime().availableProcessors(),
            vertxHttpClientPoolThreadFactory(),
            VertxHttpClientProvider::uncaughtException, true)));
    }

    private static ForkJoinPool.ForkJoinWorkerThreadFactory vertxHttpClientPoolThreadFactory() {
        return pool -> {
            final ForkJoinWorkerThread worker = ForkJoinPool
                .defaultForkJoinWorkerThreadFactory
                .newThread(pool);
            // Names come from the pool index, for example vertx-http-client-pool-0.
            worker.setName("vertx-http-client-pool-" + worker.getPoolIndex());
            return worker;
        };
    }

    public VertxHttpClientProvider(final ContextPassingExecutor executor) {
        this(Vertx.vertx(), executor);
    }

    /**
     * Both arguments are required, and the Vertx given here is shared by every client this
     * provider creates.
     */
    public VertxHttpClientProvider(final Vertx vertx, final ContextPassingExecutor executor) {
        Preconditions.checkArgument(vertx != null, "vertx can not be null.");
        Preconditions.checkArgument(executor != null, "executor can not be null.");
        this.executor = executor;
        this.vertx = vertx;
    }

    @Override
    public HttpClient provide() {
        // Uses a fresh default ClientConfig for each call.
        return provide(ClientConfig.newConfig());
    }

    @Override
    public HttpClient provide(@Nonnull final Object config) {
        if (config instanceof ClientConfig) {
            return provide((ClientConfig) config);
        } else {
            // Any config that is not a ClientConfig is rejected.
            throw new IllegalArgumentException("Argument must be of type " + ClientConfig.class);
        }
    }

    public HttpClient provide(@Nonnull final ClientConfig clientConfig) {
        return provide(clientConfig, Function.identity());
    }

    /**
     * Customize HttpClient config.
     * <pre>
     *      For example:
     *      httpClientProvider.provide(clientConfig, (webClientOptions) -> webClientOptions.setSslHandshakeTimeout(10));
     * </pre>
     * @param clientConfig configuration of the client.
     * @param customizer function to customize the vertx options.
     */
    public HttpClient provide(final ClientConfig clientConfig, final Function<WebClientOptions, WebClientOptions> customizer) {
        // Mutates the passed config, and a value already set on the config wins. For example, a
        // provider override "idm.local" with an empty config value gets copied in.
        if (StringUtils.isNotEmpty(hostHeaderOverrideForLocalhost) && StringUtils
            .isEmpty(clientConfig.getHostHeaderOverrideForLocalhost())) {
            clientConfig.setHostHeaderOverrideForLocalhost(hostHeaderOverrideForLocalhost);
        }

        // The customizer runs after the options are composed, so it can override anything set from
        // the config.
        final WebClientOptions options = customizer.apply(composeClientOptions(clientConfig, USE_PROXY));
        return createVertxClient(createWebClient(clientConfig, options), clientConfig, customizer);
    }

    @Override
    @PreDestroy
    public void shutdown() {
        log.info("Shutting down the httpClient provider.");
        // Closing the shared Vertx affects every client obtained from this provider.
        if (vertx != null) {
            vertx.close();
        }
    }

    @Override
    public String getHostHeaderOverrideForLocalhost() {
        return this.hostHeaderOverrideForLocalhost;
    }

    public void setHostHeaderOverrideForLocalhost(final String hostHeaderOverrideForLocalhost) {
        this.hostHeaderOverrideForLocalhost = hostHeaderOverrideForLocalhost;
    }

    public VertxHttpClientProvider withHostHeaderOverrideForLocalhost(final String hostHeaderOverrideForLocalhost) {
        setHostHeaderOverrideForLocalhost(hostHeaderOverrideForLocalhost);
        return this;
    }

    /**
     * Protected so subclasses can extend it. Keep-alive follows the connection-pooling flag.
     */
    protected WebClientOptions composeClientOptions(@Nonnull final ClientConfig clientConfig, final boolean useProxy) {
        final WebClientOptions options = new WebClientOptions();
        if (clientConfig.isSsl()) {
            options.setSsl(true);
        }

        if (clientConfig.isTrustAll()) {
            options.setTrustAll(true);
        }

        options.setKeepAlive(clientConfig.isConnectionPoolingEnabled());
        // Set up HTTP/2 if the enabled flag is true
        if (clientConfig.isHttp2Enabled()) {
            // Uses ALPN to negotiate HTTP/2, and pool size, multiplexing and keep-alive come from
            // the HTTP/2 config.
            options.setUseAlpn(true).setProtocolVersion(HttpVersion.HTTP_2);
            options.setHttp2MaxPoolSize(clientConfig.getHttp2Config().getHttp2MaxPoolSize())
                .setHttp2MultiplexingLimit(clientConfig.getHttp2Config().getHttp2Multiplexity())
                .setHttp2KeepAliveTimeout(clientConfig.getHttp2Config().getHttp2KeepAliveTimeoutInSeconds());
        }

        options.setFollowRedirects(clientConfig.isFollowRedirects());
        // One value drives both timeouts: it is passed unchanged as the idle timeout and converted
        // to ms for the connect timeout, so 30 gives a connect timeout of 30000 ms.
        clientConfig.getIdleTimeoutSeconds().ifPresent(idleTimeout -> {
            options.setIdleTimeout(idleTimeout);
            options.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(idleTimeout));
        });
        clientConfig.getMaxPoolSize().ifPresent(maxPoolSize -> options.setMaxPoolSize(maxPoolSize));

        // Each PEM string is added as a trusted certificate value; an empty array leaves the
        // default trust settings alone.
        if (clientConfig.getPemCerts().length > 0) {
            final PemTrustOptions pemTrustOptions = new PemTrustOptions();
            for (String pemCert : clientConfig.getPemCerts()) {
                pemTrustOptions.addCertValue(Buffer.buffer(pemCert));
            }
            options.setPemTrustOptions(pemTrustOptions);
        }

        // The shadow non-proxy client passes false here, so it gets the same options without proxy
        // settings.
        if (useProxy) {
            clientConfig.getProxySettings().ifPresent(proxySettings -> {
                log.info("Configuring the HttpClient with ProxySettings : {}", proxySettings);
                options.setProxyOptions(
                    new ProxyOptions()
                        .setHost(proxySettings.getHost())
                        .setPort(proxySettings.getPort())
                        .setUsername(proxySettings.getUsername())
                        .setPassword(proxySettings.getPassword())
                        .setType(ProxyType.HTTP)
                );
            });
        }

        // Enabled protocols are added before disabled ones are removed, so a protocol named in
        // both lists ends up disabled.
        if (!clientConfig.getEnabledSecureTransportProtocols().isEmpty()) {
            clientConfig.getEnabledSecureTransportProtocols()
                .forEach(protocol -> options.addEnabledSecureTransportProtocol(protocol));
        }

        if (!clientConfig.getDisabledSecureTransportProtocols().isEmpty()) {
            clientConfig.getDisabledSecureTransportProtocols()
                .forEach(protocol -> options.removeEnabledSecureTransportProtocol(protocol));
        }

        return options;
    }

    private static void uncaughtException(final Thread t, final Throwable e) {
        log.error("ALERT!! Thread" + t.getName() + "threw an uncaught exception", e);
    }

    /**
     * The layers are the base client, then optionally the routing client, then optionally the
     * circuit breaker as the outermost wrapper.
     */
    private HttpClient createVertxClient(final WebClient vertxClient, final ClientConfig clientConfig,
        final Function<WebClientOptions, WebClientOptions> customizer) {
        final VertxHttpClient vertxHttpClient = new VertxHttpClient(vertxClient, clientConfig, executor)
            .withContextForwardingEnabled(clientConfig.isContextForwardingEnabled());

        final HttpClient httpClient = shouldCreateHttpClientForNonProxyLocalHost()
            ? createVertxClientWithShadowClient(vertxHttpClient, clientConfig, customizer)
            : vertxHttpClient;

        if (clientConfig.isCircuitBreakerEnabled()) {
            return new CircuitBreakerHttpClient(vertx, httpClient, clientConfig);
        } else {
            return httpClient;
        }
    }

    private HttpClient createVertxClientWithShadowClient(final VertxHttpClient vertxHttpClient,
        final ClientConfig clientConfig, final Function<WebClientOptions, WebClientOptions> customizer) {

        // Built from the same config and customizer, and sharing the executor, so the only
        // difference from the main client is the missing proxy.
        final WebClientOptions options = customizer.apply(composeClientOptions(clientConfig, DONT_USE_PROXY));
        final VertxHttpClient nonProxyHostsHttpClient = new VertxHttpClient(
            createWebClient(clientConfig, options),
            clientConfig, executor)
            .withContextForwardingEnabled(clientConfig.isContextForwardingEnabled());

        return new VertxNonProxyHostsHttpClient(vertxHttpClient, nonProxyHostsHttpClient, executor);
    }

    /**
     * Requires http.nonProxyHosts plus a host and port for HTTP or HTTPS, read from JVM system
     * properties on every provide call.
     */
    private boolean shouldCreateHttpClientForNonProxyLocalHost() {
        return notBlank(HTTP_NON_PROXY_HOSTS_PROPERTY)
            && (httpProxyHostAndPortSet() || httpsProxyHostAndPortSet());
    }

    private boolean httpProxyHostAndPortSet() {
        return notBlank("http.proxyHost")
            && notBlank("http.proxyPort");
    }

    private boolean httpsProxyHostAndPortSet() {
        return notBlank("https.proxyHost")
            && notBlank("https.proxyPort");
    }

    private boolean notBlank(final String systemProperty) {
        return StringUtils.isNotBlank(System.getProperty(systemProperty));
    }

    public static final class VertxHttpClientBeanRegistrar implements ImportBeanDefinitionRegistrar {

        @Override
        public void registerBeanDefinitions(final AnnotationMetadata importingClassMetadata,
            final BeanDefinitionRegistry registry) {

            final GenericBeanDefinition vdrtxHttpClientBean = new GenericBeanDefinition();
            vdrtxHttpClientBean.setBeanClass(HttpClient.class);
            vdrtxHttpClientBean.setBeanClassName(HttpClient.class.getName());
            // Prototype scope means each lookup or injection calls provide() again and gets a new
            // client.
            vdrtxHttpClientBean.setScope(ConfigurableBeanFactory.SCOPE_PROTOTYPE);
            vdrtxHttpClientBean.setAutowireCandidate(true);
            vdrtxHttpClientBean.setFactoryBeanName(DEFAULT_PROVIDER_BEAN_NAME);
            // Calls the no-argument provide on the provider bean, so the bean uses the default
            // ClientConfig.
            vdrtxHttpClientBean.setFactoryMethodName("provide");
            registry.registerBeanDefinition(DEFAULT_CLIENT_BEAN_NAME, vdrtxHttpClientBean);
            log.info("Registered singleton VertxHttpClientBean - [BeanName:{}]", DEFAULT_CLIENT_BEAN_NAME);
        }

    }

    private WebClient createWebClient(final ClientConfig config, final WebClientOptions options) {
        // Wraps a core Vert.x HttpClient built from the same options, so a connection handler can
        // be attached before use.
        return new WebClientBase(
            addHttp2ConnectionMaxLifeHandlerIfNeeded(
                vertx.createHttpClient(options),
                config),
            options);
    }

    private io.vertx.core.http.HttpClient addHttp2ConnectionMaxLifeHandlerIfNeeded(
        final io.vertx.core.http.HttpClient client, final ClientConfig config) {
        // The max-life handler is attached only when HTTP/2 is on and the configured max life is
        // positive.
        if (config.isHttp2Enabled() && config.getHttp2Config().getHttp2ConnectionMaxLifeInSeconds() > 0) {
            client.connectionHandler(new Http2ConnectionMaxLifeHandler(config, executor));
        }
        return client;
    }

}
