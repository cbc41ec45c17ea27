/*
 * Keeps the JVM proxy system properties in step with a properties file, and hands out HTTP clients
 * that are rebuilt after each reload so they pick up the new proxy. A periodic trigger checks the
 * file. On each reload event the provider re-reads the file, sets or clears the https/http host,
 * port, user, password and no-proxy properties, and notifies the DynamicProxyChangeListener when
 * the resulting proxy settings differ. Each client from provide registers its own reload listener
 * on the same controller, which detaches its wrapped client and closes it after a delay. The next
 * call then builds a fresh client from the wrapped provider.
 */
package com.vmware.vidm.federation.utils.http.proxy;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.WebTarget;

import java.io.File;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;
import org.apache.commons.configuration2.reloading.ReloadingController;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an {@link HttpClientProvider} decorator that monitors a configuration properties file
 * and sets proxy configuration based on values in that file. More specifically monitored are those
 * properties: <ul>
 *    <li>PROXY_ENABLED – proxy is enabled if set to "YES" in (case insensitive way)</li>
 *    <li>NO_PROXY – list of hosts for which proxy should not be used</li>
 *    <li>HTTPS_PROXY – configuration for proxy that should be used for HTTPS protocol</li>
 *    <li>HTTP_PROXY – configuration for proxy that should be used for HTTP protocol</li>
 * </ul>
 * In case those settings are read from file system then this mechanism overwrites any setting
 * set in that area.
 * <p>
 * Implementation note. This class wraps another implementation of {@link HttpClientProvider} in order to add some
 * additional actions while delegating into original implementation. Please note that configuration provided by
 * clients of this class will <b>get overwritten</b> by system level defined proxy settings.
 */
public class DynamicProxyAwareHttpClientProvider implements HttpClientProvider {

    private static final Logger log = LoggerFactory.getLogger(DynamicProxyAwareHttpClientProvider.class);
    /**
     * Seconds to wait before closing a discarded client when its config is not a ClientConfig or
     * gives no idle timeout.
     */
    private static final int DEFAULT_HTTP_CLIENT_CLOSING_TIMEOUT_SECONDS = 60;
    /**
     * JVM property listing hosts that bypass the proxy, separated by '|' as setNoProxySettings
     * writes it.
     */
    public static final String HTTP_NO_PROXY_HOSTS_VARIABLE = "http.nonProxyHosts";

    /**
     * Values in the file may be wrapped in double quotes; StringUtils.strip removes any run of
     * this character at either end.
     */
    private static final String QUOTATION_MARK = "\"";
    private final HttpClientProvider provider;
    private final DynamicProxyChangeListener dynamicProxyChangeListener;
    /**
     * Its reloading controller is shared: the constructor's listener and every
     * HttpClientDelegate's listener are registered on it.
     */
    private final ReloadingFileBasedConfigurationBuilder<
            PropertiesConfiguration> builder;
    /**
     * Only used to run the delayed close calls on clients discarded after a reload.
     */
    private final ScheduledExecutorService executorService;
    private final PeriodicReloadingTrigger trigger;
    /**
     * Last configuration read successfully; it stays null until the file is first found.
     */
    private final AtomicReference<PropertiesConfiguration> configurationRef = new AtomicReference<>();

    /**
     * Creates new instance of this class.
     *
     * @param provider {@link HttpClientProvider} that is being decorated by this class.
     * @param proxyFilePath determines what is the path of the file that holds proxy configuration
     * @param refreshPeriodSeconds indicates how often proxy configuration should be checked
     * @param dynamicProxyChangeListener listener that will notify about new proxy configuration
     */
    public DynamicProxyAwareHttpClientProvider(
            HttpClientProvider provider,
            String proxyFilePath,
            long refreshPeriodSeconds,
            DynamicProxyChangeListener dynamicProxyChangeListener) {
        this.provider = provider;
        this.dynamicProxyChangeListener = dynamicProxyChangeListener;

        Parameters params = new Parameters();
        File proxyFile = new File(proxyFilePath);
        // With throwExceptionOnMissing off, getString returns null for an absent key, which the
        // Optional chains below rely on; includes in the file are not followed.
        this.builder = new ReloadingFileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                .configure(params.properties()
                        .setFile(proxyFile)
                        .setThrowExceptionOnMissing(false)
                        .setIncludesAllowed(false));

        ReloadingController controller = this.builder.getReloadingController();
        this.executorService = Executors.newSingleThreadScheduledExecutor();
        // A null executor makes the trigger create its own scheduler; once started, it asks the
        // controller to check the file every refreshPeriodSeconds.
        this.trigger = new PeriodicReloadingTrigger(
                controller,
                null,
                refreshPeriodSeconds,
                TimeUnit.SECONDS
        );

        // Read configuration on creation of the provider.
        loadConfiguration();
        // Applied at once, so the JVM properties match the file before any client is provided; a
        // ProxyFileConfigurationException from the initial read is not caught and escapes the
        // constructor.
        loadProxySettingsFromFile();

        // On a failed read the previous configuration is kept and settings are not re-applied; on
        // success, or when the file is missing, the held configuration is applied again.
        controller.addEventListener(ReloadingEvent.ANY, event -> {
            log.debug("Detected proxy configuration reload event.");
            try {
                loadConfiguration();
            } catch (ProxyFileConfigurationException e) {
                log.warn("Failed to reload proxy configuration.", e);
                // The builder clears the controller's reloading state only when it creates a
                // configuration; without this, the controller would stay in that state and later
                // file changes would raise no new events.
                controller.resetReloadingState();
                return;
            }
            loadProxySettingsFromFile();
        });
        // Started last, after the listener exists and the first load is done, so every periodic
        // reload reaches the listener.
        this.trigger.start();
    }

    private void loadConfiguration() {
        // When the file cannot be found, configurationRef keeps its earlier value, or null.
        if (!this.builder.getFileHandler().locate()) {
            log.warn("Proxy configuration file not found.");
            return;
        }

        try {
            configurationRef.set(this.builder.getConfiguration());
        } catch (ConfigurationException e) {
            throw new ProxyFileConfigurationException(e);
        }
    }


    @Override
    public void shutdown() {
        // The trigger stops first so no new reload events arrive; close tasks already scheduled
        // still run after the executor's shutdown under the JDK default policy.
        this.trigger.shutdown();
        this.executorService.shutdown();
        this.provider.shutdown();
    }

    /**
     * Updates proxy settings based on configured and detected properties.
     */
    private void loadProxySettingsFromFile() {
        // Null means no file has been read yet, and the JVM properties are left as they are.
        PropertiesConfiguration configuration = this.configurationRef.get();
        if (configuration == null) {
            return;
        }

        try {
            // Snapshot taken before any property changes; it is compared with the one taken
            // afterwards to decide whether listeners are told.
            Optional<ClientConfig.ProxySettings> preLoadProxySettings = ClientConfig.newConfig()
                    .withUseSystemDefaultProxy(true)
                    .getProxySettings();

            // Trimmed first, then quotes stripped: a value of ' "Yes" ' becomes Yes, which enables
            // the proxy; a missing key or any other word clears all proxy properties.
            Optional<String> value = Optional.ofNullable(
                    configuration.getString("PROXY_ENABLED")
            ).map(StringUtils::trim)
                    .map(text -> StringUtils.strip(text, QUOTATION_MARK));

            if (value.isPresent() && "yes".equalsIgnoreCase(value.get())) {
                // Host and no-proxy values are only set, never cleared, here. Such a value from an
                // earlier load stays until PROXY_ENABLED is turned off.
                Stream.of("HTTPS_PROXY", "HTTP_PROXY")
                        .map(configuration::getString)
                        .filter(StringUtils::isNotBlank)
                        .map(text -> StringUtils.strip(text, QUOTATION_MARK))
                        .filter(StringUtils::isNotBlank)
                        .forEach(URI::create);
                // The URI::create pass above throws IllegalArgumentException for a malformed
                // HTTPS_PROXY or HTTP_PROXY before any property is touched, so a bad value leaves
                // the JVM properties unchanged and is logged in the catch below.
                setNoProxySettings(configuration);
                // Each call changes only its own protocol's four properties.
                setProxySettings(
                        configuration,
                        "HTTPS_PROXY",
                        "https.proxyHost",
                        "https.proxyPort",
                        "https.proxyUser",
                        "https.proxyPassword"
                );
                setProxySettings(
                        configuration,
                        "HTTP_PROXY",
                        "http.proxyHost",
                        "http.proxyPort",
                        "http.proxyUser",
                        "http.proxyPassword"
                );
            } else {
                // Clears host, port, user and password for both protocols, plus the no-proxy
                // hosts.
                clearSystemProxySettings();
            }

            Optional<ClientConfig.ProxySettings> postLoadProxySettings = ClientConfig.newConfig()
                    .withUseSystemDefaultProxy(true)
                    .getProxySettings();

            // Listeners are told only when a field compared in proxySettingsEqualityCheck differs,
            // so re-reading an unchanged file raises no event.
            if (!proxySettingsEqualityCheck(preLoadProxySettings, postLoadProxySettings)) {
                this.dynamicProxyChangeListener.onSettingsChanged();
            }
        } catch (Exception e) {
            // Catches the URI check's exception and anything thrown while applying settings, so a
            // bad file breaks neither the reload listener nor the constructor.
            log.warn("Failed to update proxy settings.", e);
        }
    }

    /**
     * Compares field by field: both empty counts as equal, and exactly one empty counts as
     * different.
     */
    private boolean proxySettingsEqualityCheck(Optional<ClientConfig.ProxySettings> lhs,
            Optional<ClientConfig.ProxySettings> rhs) {
        if (!lhs.isPresent() && !rhs.isPresent()) {
            // both not set -> equality
            return true;
        }
        if (lhs.isPresent() && rhs.isPresent()) {
            // both set -> compare each server settings
            ClientConfig.ProxySettings lhsValue =  lhs.get();
            ClientConfig.ProxySettings rhsValue =  rhs.get();
            return Objects.equals(lhsValue.getUsername(), rhsValue.getUsername())
                    && Objects.equals(lhsValue.getPassword(), rhsValue.getPassword())
                    && Objects.equals(lhsValue.getHost(), rhsValue.getHost())
                    && Objects.equals(lhsValue.getPort(), rhsValue.getPort())
                    && Objects.equals(lhsValue.getNoProxyHosts(), rhsValue.getNoProxyHosts());
        }
        // lhs, rhs mismatch -> no equality
        return false;
    }

    private void clearSystemProxySettings() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("https.proxyUser");
        System.clearProperty("https.proxyPassword");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
        System.clearProperty(HTTP_NO_PROXY_HOSTS_VARIABLE);
    }

    private void setNoProxySettings(PropertiesConfiguration configuration) {
        // Quotes stripped and text trimmed, then split on commas, with each entry trimmed and
        // joined with '|': "a.example, b.example" becomes a.example|b.example. A missing or blank
        // value sets nothing.
        Optional.ofNullable(
                configuration.getString("NO_PROXY")
        ).map(text -> StringUtils.strip(text, QUOTATION_MARK))
                .map(StringUtils::trim)
                .map(text ->
                        Stream.of(text.split(",")).map(StringUtils::trim).collect(Collectors.joining("|")))
                .filter(StringUtils::isNotBlank)
                .ifPresent(value -> System.setProperty(HTTP_NO_PROXY_HOSTS_VARIABLE, value));
        // Logged whether or not the property was changed here, so it shows the value now in
        // effect.
        if (log.isInfoEnabled()) {
            log.info("System property {} is now: {}", HTTP_NO_PROXY_HOSTS_VARIABLE,
                    System.getProperty(HTTP_NO_PROXY_HOSTS_VARIABLE));
        }
    }

    private void setProxySettings(
            PropertiesConfiguration configuration,
            String proxyFileProp,
            String proxyHostSetting,
            String proxyPortSetting,
            String proxyUserSetting,
            String proxyPasswordSetting
    ) {

        Optional.ofNullable(configuration.getString(proxyFileProp))
                .filter(StringUtils::isNotBlank)
                .map(text -> StringUtils.strip(text, QUOTATION_MARK))
                .filter(StringUtils::isNotBlank)
                .map(URI::create)
                .ifPresent(uri -> {
                    // Port, user and password are cleared first, so values from an earlier file do
                    // not survive when the new URI lacks them.
                    System.clearProperty(proxyPortSetting);
                    System.clearProperty(proxyUserSetting);
                    System.clearProperty(proxyPasswordSetting);
                    Optional.ofNullable(uri.getHost())
                            .filter(StringUtils::isNotBlank)
                            .ifPresent(host -> System.setProperty(proxyHostSetting, host));
                    // getPort() returns -1 when no port is given, and the port property is then
                    // left cleared.
                    Optional.ofNullable(uri.getPort())
                            .filter(value -> value != -1)
                            .map(String::valueOf)
                            .ifPresent(port -> System.setProperty(proxyPortSetting, port));
                    // substringBefore returns the whole text when there is no colon and
                    // substringAfter returns empty, so user info of just u sets only the user.
                    Optional.ofNullable(uri.getUserInfo())
                            .ifPresent(info -> {
                                Optional.ofNullable(StringUtils.substringBefore(info, ":"))
                                        .filter(StringUtils::isNotBlank)
                                        .ifPresent(username -> System.setProperty(proxyUserSetting, username));
                                Optional.ofNullable(StringUtils.substringAfter(info, ":"))
                                        .filter(StringUtils::isNotBlank)
                                        .ifPresent(password -> System.setProperty(proxyPasswordSetting, password));
                            });
                });
    }

    /**
     * Same as provide(config) with a fresh ClientConfig, because the delegate replaces a null
     * config.
     */
    public HttpClient provide() {
        return new HttpClientDelegate(null);
    }

    @Override
    public HttpClient provide(Object config) {
        return new HttpClientDelegate(config);
    }

    @Override
    public String getHostHeaderOverrideForLocalhost() {
        return this.provider.getHostHeaderOverrideForLocalhost();
    }

    /**
     * Stands in for a client from the wrapped provider, creating it on first use and dropping it
     * after every reload event, so the next call builds one under the current JVM proxy
     * properties.
     */
    private class HttpClientDelegate implements HttpClient {

        private Object config;
        private HttpClient client;
        private final EventListener<ReloadingEvent> reloadListener;

        public HttpClientDelegate(Object config) {
            // A given config is kept as the caller's own object and is later changed in place by
            // getOrCreateHttpClient.
            this.config = Optional.ofNullable(config).orElse(ClientConfig.newConfig());

            // Runs on every reload event, even when the file failed to load or the settings did
            // not change.
            this.reloadListener = event -> {
                        log.debug("Closing HttpClient and setting reference to NULL.");
                        HttpClient currentClient;
                        // Swapped under the same lock as getOrCreateHttpClient, so a client being
                        // created is not lost and the detached one is closed only once.
                        synchronized (HttpClientDelegate.this) {
                            currentClient = client;
                            client = null;
                        }
                        Optional.ofNullable(currentClient).ifPresent(httpClient -> {
                            Optional<Integer> timeoutSeconds = Optional.empty();
                            if (ClientConfig.class.isInstance(config)) {
                                ClientConfig clientConfig = ClientConfig.class.cast(config);
                                timeoutSeconds = clientConfig.getIdleTimeoutSeconds();
                            }
                            // The close is delayed by the config's idle timeout, or 60 seconds,
                            // rather than done at once, so work already started on the old client
                            // is not cut off immediately.
                            DynamicProxyAwareHttpClientProvider.this.executorService.schedule(
                                    httpClient::close,
                                    timeoutSeconds.orElse(DEFAULT_HTTP_CLIENT_CLOSING_TIMEOUT_SECONDS),
                                    TimeUnit.SECONDS
                            );
                        });
                    };
            DynamicProxyAwareHttpClientProvider.this.builder.getReloadingController()
                    .addEventListener(ReloadingEvent.ANY, this.reloadListener);
        }

        /**
         * Removes any explicit proxy from a ClientConfig and switches it to the system default
         * proxy, so the file-driven JVM properties apply; other config types are passed through
         * unchanged.
         */
        private synchronized HttpClient getOrCreateHttpClient() {
            if (client == null) {
                log.debug("Creating new HttpClient instance.");
                if (ClientConfig.class.isInstance(this.config)) {
                    ClientConfig clientConfig = ClientConfig.class.cast(this.config);
                    clientConfig.withProxySettings(null);
                    clientConfig.withUseSystemDefaultProxy(true);
                }

                client = DynamicProxyAwareHttpClientProvider.this.provider.provide(this.config);
            }

            return client;
        }

        /**
         * Each call goes through getOrCreateHttpClient, so after a reload the first call builds a
         * new wrapped client.
         */
        @Override
        public WebTarget target(String path) {
            return getOrCreateHttpClient().target(path);
        }

        @Override
        public WebTarget target(URI uri) {
            return getOrCreateHttpClient().target(uri);
        }

        @Override
        public CompletableFuture<Response> execute(Request request) {
            return getOrCreateHttpClient().execute(request);
        }

        @Override
        public void close() {
            // The listener is removed first, so a later reload no longer schedules a close for
            // this delegate; if no client exists at this point, one is created and then closed.
            DynamicProxyAwareHttpClientProvider.this.builder.getReloadingController()
                    .removeEventListener(ReloadingEvent.ANY, this.reloadListener);
            getOrCreateHttpClient().close();
        }

        @Override
        public Request aRequest(URI uri) {
            return getOrCreateHttpClient().aRequest(uri);
        }

        @Override
        public ContextPassingExecutor getExecutor() {
            return getOrCreateHttpClient().getExecutor();
        }

        @Override
        public boolean isContextForwardingEnabled() {
            return getOrCreateHttpClient().isContextForwardingEnabled();
        }
    }
}
