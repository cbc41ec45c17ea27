/*
 * Holds the settings for an HTTP client built on vert.x, covering TLS, connection pooling, HTTP/2
 * tuning, proxying, the circuit breaker, retries and secure transport protocols. Callers start
 * from newConfig() and chain the with* methods, each of which mutates and returns the same
 * instance. The nested Http2Config and RetryConfig hold grouped settings and are replaced whole,
 * and a null replacement becomes a fresh default. The proxy is resolved at read time:
 * getProxySettings returns explicit settings if present, otherwise, when useSystemDefaultProxy is
 * on, it reads JVM system properties on every call. One static set of failure status codes backs
 * both the default failure decider and the initial retry codes of every RetryConfig.
 */
package com.vmware.vidm.common.http.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vmware.vidm.common.retry.backoff.BackoffStrategy;
import com.vmware.vidm.common.retry.backoff.ExponentialBackoffStrategy;

import io.vertx.circuitbreaker.CircuitBreakerOptions;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for vert.x http client.
 */
public class ClientConfig {
    /**
     * Used only for proxy resolution messages and for warnings when a proxy property cannot be
     * read.
     */
    private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);

    /**
     * Used as the initial HTTP/2 pool size in Http2Config; the HTTP/1 maxPoolSize field does not
     * take this value and stays empty unless set.
     */
    public static final int DEFAULT_POOL_SIZE = 10;
    /**
     * Used as the default HTTP/2 keep-alive timeout, so both start at 60 seconds.
     */
    public static final int DEFAULT_IDLE_TIMEOUT = 60; // seconds

    /**
     * System property names for the proxy configuration.
     */
    public static final String HTTP_PROXY_HOST_VARIABLE = "http.proxyHost";
    public static final String HTTP_PROXY_PORT_VARIABLE = "http.proxyPort";
    public static final String HTTPS_PROXY_HOST_VARIABLE = "https.proxyHost";
    public static final String HTTPS_PROXY_PORT_VARIABLE = "https.proxyPort";
    public static final String HTTP_PROXY_USER_VARIABLE = "http.proxyUser";
    public static final String HTTP_PROXY_PASSWORD_VARIABLE = "http.proxyPassword";
    public static final String HTTPS_PROXY_USER_VARIABLE = "https.proxyUser";
    public static final String HTTPS_PROXY_PASSWORD_VARIABLE = "https.proxyPassword";
    /**
     * A single property is read for both the https and the http branches; its value is split on
     * '|' into a host list.
     */
    public static final String HTTP_NON_PROXY_HOSTS_VARIABLE = "http.nonProxyHosts";

    @VisibleForTesting
    static final int DEFAULT_MAX_FAILURES = 1000; // number of failure before opening the circuit
    static final int DEFAULT_TIMEOUT = -1; // timeout disabled
    /**
     * 30 seconds converted to 30000 ms, the time vert.x keeps an open circuit before trying to
     * close it again.
     */
    static final long DEFAULT_RESET_TIMEOUT = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Initial value of fallbackStatusCode, which is 503.
     */
    private static final int DEFAULT_FALLBACK_RESPONSE_CODE = jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE.getStatusCode();

    /**
     * Kept as a named literal for the set below.
     */
    @SuppressWarnings("squid:S109")
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;

    /**
     * Six codes, where -1 is the value used for connection failures. The default decider reads
     * this set directly, and each RetryConfig starts from its own copy, so edits to a retry set do
     * not reach this one.
     */
    private static final Set<Integer> DEFAULT_FAILURE_STATUS_CODES = Sets.newHashSet(
            -1, // failures to connect to the endpoint
            jakarta.ws.rs.core.Response.Status.BAD_GATEWAY.getStatusCode(), // 502
            jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE.getStatusCode(), // 503
            jakarta.ws.rs.core.Response.Status.GATEWAY_TIMEOUT.getStatusCode(), // 504
            jakarta.ws.rs.core.Response.Status.REQUEST_TIMEOUT.getStatusCode(), // 408
            HTTP_STATUS_TOO_MANY_REQUESTS // 429
    );

    /**
     * Returns true only when the status is in the default set: a 503 response gives true, while a
     * 500 or 404 gives false.
     */
    private static final Function<Response, Boolean> DEFAULT_HTTP_FAILURE_DECIDER =
            response -> DEFAULT_FAILURE_STATUS_CODES.contains(response.getStatus());


    /**
     * Built as an instance field, so each ClientConfig gets its own options object with 1000 max
     * failures, a 30000 ms reset, timeout -1 and no fallback on failure; the constructor makes it
     * the current options until withCircuitBreakerOptions replaces it.
     */
    private final CircuitBreakerOptions DEFAULT_CIRCUIT_BREAKER_OPTIONS = new CircuitBreakerOptions()
            .setMaxFailures(DEFAULT_MAX_FAILURES)
            .setResetTimeout(DEFAULT_RESET_TIMEOUT)
            .setTimeout(DEFAULT_TIMEOUT)
            .setFallbackOnFailure(false);

    private boolean ssl = false;
    private boolean trustAll = false;
    /**
     * Empty until withMaxPoolSize or setMaxPoolSize is called; no default size is substituted
     * here.
     */
    private Optional<Integer> maxPoolSize = Optional.empty();
    private Optional<Integer> idleTimeoutSeconds = Optional.empty();
    /**
     * Starts as an empty array, and the pem setters reject null, so through them it never becomes
     * null.
     */
    private String[] pemCerts = new String[0];
    /**
     * When true and no explicit proxy is set, getProxySettings falls back to the system
     * properties; when false it returns empty in that case.
     */
    private boolean useSystemDefaultProxy = true;
    private Optional<ProxySettings> proxySettings = Optional.empty();
    private boolean followRedirects = false;

    private boolean circuitBreakerEnabled = true;
    private boolean http2Enabled = false;
    private boolean connectionPoolingEnabled = true;
    private boolean contextForwardingEnabled = true;
    private CircuitBreakerOptions circuitBreakerOptions;
    private int fallbackStatusCode = DEFAULT_FALLBACK_RESPONSE_CODE;
    private Function<Response, Boolean> httpFailureDecider = DEFAULT_HTTP_FAILURE_DECIDER;
    /**
     * Null until withCircuitBreakerKeyFunction is called; no default key function exists here.
     */
    private Function<Request, String> circuitBreakerKeyFunction;
    /**
     * Free-form values keyed by name; a repeated name overwrites the earlier value.
     */
    private Map<String, Object> attributes = new HashMap<>();
    private RetryConfig retryConfig = new RetryConfig();

    private Http2Config http2Config = new Http2Config();

    private String hostHeaderOverrideForLocalhost;

    /**
     * Both protocol lists start empty and their setters ignore null, so the getters never return
     * null through this class.
     */
    private List<String> enabledSecureTransportProtocols = new ArrayList<>();
    private List<String> disabledSecureTransportProtocols = new ArrayList<>();

    /**
     * Private so that instances come only from newConfig(), which installs the per-instance
     * circuit breaker defaults.
     */
    private ClientConfig() {
        circuitBreakerOptions = DEFAULT_CIRCUIT_BREAKER_OPTIONS;
    }

    public static ClientConfig newConfig() {
        return new ClientConfig();
    }

    public boolean isSsl() {
        return ssl;
    }

    public ClientConfig setSsl(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public boolean isTrustAll() {
        return trustAll;
    }

    /**
     * Returns void, unlike the with* methods, so it cannot be part of a chain.
     */
    public void setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
    }

    public boolean isHttp2Enabled() {
        return http2Enabled;
    }

    @SuppressWarnings("Used by Services")
    public ClientConfig enableHttp2() {
        this.http2Enabled = true;
        return this;
    }

    @SuppressWarnings("Used by Services")
    public ClientConfig disableHttp2() {
        this.http2Enabled = false;
        return this;
    }

    public Optional<Integer> getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(Optional<Integer> maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * Wraps the int so that, for example, withMaxPoolSize(20) stores Optional.of(20) and
     * getMaxPoolSize no longer returns empty.
     */
    public ClientConfig withMaxPoolSize(int maxPoolSize) {
        setMaxPoolSize(Optional.of(maxPoolSize));
        return this;
    }

    public Optional<Integer> getIdleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }

    public void setIdleTimeoutSeconds(Optional<Integer> idleTimeoutSeconds) {
        this.idleTimeoutSeconds = idleTimeoutSeconds;
    }

    /**
     * Same wrapping as withMaxPoolSize: withIdleTimeoutSeconds(30) stores Optional.of(30).
     */
    public ClientConfig withIdleTimeoutSeconds(int idleTimeoutSeconds) {
        setIdleTimeoutSeconds(Optional.of(idleTimeoutSeconds));
        return this;
    }

    /**
     * Replaces any earlier certificates with a one-element array instead of appending to them.
     */
    public ClientConfig withPemCert(String pemCert) {
        if (pemCert == null) {
            throw new IllegalArgumentException("The passed cert should not be null");
        }
        this.pemCerts = new String[] {pemCert};
        return this;
    }

    /**
     * Stores the caller's array reference, so later writes to that array are seen by getPemCerts.
     */
    public ClientConfig withPemCerts(String[] pemCerts) {
        if (pemCerts == null) {
            throw new IllegalArgumentException("The passed certs should not be null");
        }
        this.pemCerts = pemCerts;
        return this;
    }

    public String[] getPemCerts() {
        return this.pemCerts;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public ClientConfig withRetryConfig(RetryConfig retryConfig) {
        // A null argument resets to a default RetryConfig: zero max retries, a copy of the default
        // failure codes and the shared exponential backoff.
        this.retryConfig = (retryConfig == null) ? new RetryConfig() : retryConfig;
        return this;
    }

    public Http2Config getHttp2Config() {
        return http2Config;
    }

    public ClientConfig withHttp2Config(Http2Config http2Config) {
        // A null argument resets to a fresh Http2Config with all of its defaults.
        this.http2Config = (http2Config == null) ? new Http2Config() : http2Config;
        return this;
    }

    public ClientConfig withConnectionPoolingEnabled(boolean isEnabled) {
        this.connectionPoolingEnabled = isEnabled;
        return this;
    }

    public boolean isConnectionPoolingEnabled() {
        return this.connectionPoolingEnabled;
    }

    /**
     * Backed by a HashMap, so a null value is allowed, and getAttribute then cannot tell a stored
     * null from an absent name.
     */
    public ClientConfig addAttribute(@Nonnull final String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    public ClientConfig withUseSystemDefaultProxy(boolean useSystemDefaultProxy) {
        log.debug("Setting the proxy from the system variable.");
        this.useSystemDefaultProxy = useSystemDefaultProxy;
        return this;
    }

    public CircuitBreakerOptions getCircuitBreakerOptions() {
        return circuitBreakerOptions;
    }

    /**
     * Replaces this instance's default options object; the argument is stored as given, including
     * null.
     */
    public ClientConfig withCircuitBreakerOptions(CircuitBreakerOptions circuitBreakerOptions) {
        this.circuitBreakerOptions = circuitBreakerOptions;
        return this;
    }

    public ClientConfig withCircuitBreakerKeyFunction(Function<Request, String> function) {
        this.circuitBreakerKeyFunction = function;
        return this;
    }

    public Function<Request, String> getCircuitBreakerKeyFunction() {
        return circuitBreakerKeyFunction;
    }

    public int getFallbackStatusCode() {
        return fallbackStatusCode;
    }

    public ClientConfig withFallbackStatusCode(int fallbackStatusCode) {
        this.fallbackStatusCode = fallbackStatusCode;
        return this;
    }

    public Function<Response, Boolean> getHttpFailureDecider() {
        return httpFailureDecider;
    }

    /**
     * Replaces only the circuit breaker failure check; the RetryConfig status codes are a separate
     * set and stay unchanged.
     */
    public ClientConfig withHttpFailureDecider(Function<Response, Boolean> httpFailureDecider) {
        this.httpFailureDecider = httpFailureDecider;
        return this;
    }

    public Object getAttribute(@Nonnull final String name) {
        return attributes.get(name);
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public ClientConfig withFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    /**
     * Enables or disables context forwarding.
     * By Default it is enabled, consumer can disable it.
     *
     * @param isContextForwardingEnabled flag indicating to enable or disable context forwarding.
     * @return ClientConfig instance
     */
    public ClientConfig withContextForwardingEnabled(boolean isContextForwardingEnabled) {
        this.contextForwardingEnabled = isContextForwardingEnabled;
        return this;
    }

    public boolean isContextForwardingEnabled() {
        return this.contextForwardingEnabled;
    }

    /**
     * Groups the HTTP/2 connection settings; a new instance starts with pool 10, 128 streams per
     * connection, keep-alive 60 s, lifetime 0 and draining 60 s.
     */
    public static class Http2Config {
        public static final int DEFAULT_HTTP2_CONNECTION_LIFETIME_SECONDS = 0;
        public static final int DEFAULT_HTTP2_CONNECTION_DRAINING_SECONDS = 60;
        public static final int DEFAULT_MULTIPLEXITY = 128;
        private int http2MaxPoolSize = DEFAULT_POOL_SIZE; //Maximum number of TCP connections in pool
        private int http2Multiplexity = DEFAULT_MULTIPLEXITY; //Maximum number of streams in a connection

        //By default the keep alive timer is 60 seconds
        private int http2KeepAliveTimeoutInSeconds = DEFAULT_IDLE_TIMEOUT;

        //By default holds connections open for infinity seconds, set to 0
        private int http2ConnectionMaxLifeInSeconds = DEFAULT_HTTP2_CONNECTION_LIFETIME_SECONDS;

        //Time gap to drain the old connection waiting for active stream to finish.
        private int http2ConnectionDrainingDurationInSeconds = DEFAULT_HTTP2_CONNECTION_DRAINING_SECONDS;

        public Http2Config() {
        }

        public int getHttp2MaxPoolSize() {
            return http2MaxPoolSize;
        }

        @SuppressWarnings("Used by Services")
        public Http2Config withHttp2ConnectionMaxLifeInSeconds(int http2ConnectionMaxLifeInSeconds) {
            this.http2ConnectionMaxLifeInSeconds = http2ConnectionMaxLifeInSeconds;
            return this;
        }

        @SuppressWarnings("Used by Services")
        public int getHttp2ConnectionMaxLifeInSeconds() {
            return http2ConnectionMaxLifeInSeconds;
        }

        @SuppressWarnings("Used by Services")
        public Http2Config withHttp2ConnectionDrainingDurationInSeconds(int http2ConnectionDrainingDurationInSeconds) {
            this.http2ConnectionDrainingDurationInSeconds = http2ConnectionDrainingDurationInSeconds;
            return this;
        }

        @SuppressWarnings("Used by Services")
        public int getHttp2ConnectionDrainingDurationInSeconds() {
            return http2ConnectionDrainingDurationInSeconds;
        }

        @SuppressWarnings("Used by Services")
        public Http2Config withHttp2MaxPoolSize(int http2MaxPoolSize) {
            this.http2MaxPoolSize = http2MaxPoolSize;
            return this;
        }

        @SuppressWarnings("Used by Services")
        public int getHttp2Multiplexity() {
            return http2Multiplexity;
        }

        @SuppressWarnings("Used by Services")
        public Http2Config withHttp2Multiplexity(int http2Multiplexity) {
            this.http2Multiplexity = http2Multiplexity;
            return this;
        }

        public int getHttp2KeepAliveTimeoutInSeconds() {
            return http2KeepAliveTimeoutInSeconds;
        }

        public Http2Config  withHttp2KeepAliveTimeoutInSeconds(int http2KeepAliveTimeoutInSeconds) {
            this.http2KeepAliveTimeoutInSeconds = http2KeepAliveTimeoutInSeconds;
            return this;
        }
    }

    /**
     * Groups retry settings; each instance starts with zero max retries, its own copy of the
     * default failure codes and a static backoff strategy.
     */
    public static class RetryConfig {
        public static final long DEFAULT_BACKOFF_MAX_DELAY = TimeUnit.SECONDS.toMillis(10);
        public static final long DEFAULT_BACKOFF_BASE_DELAY = TimeUnit.SECONDS.toMillis(1);
        /**
         * One strategy instance, built from a 10000 ms max delay and a 1000 ms base delay, is
         * shared by every RetryConfig that keeps the default.
         */
        private static final BackoffStrategy DEFAULT_RETRY_BACKOFF_STRATEGY =
                new ExponentialBackoffStrategy(DEFAULT_BACKOFF_MAX_DELAY, DEFAULT_BACKOFF_BASE_DELAY);
        /**
         * Zero until withMaxRetries is called.
         */
        private int maxRetries = 0;
        /**
         * Starts as a copy of the default failure set until withHttpFailureCodes() replaces it.
         */
        private Set<Integer> retryFailureStatusCodes = Sets.newHashSet(DEFAULT_FAILURE_STATUS_CODES);
        private BackoffStrategy backoffStrategy = DEFAULT_RETRY_BACKOFF_STRATEGY;

        public int getMaxRetries() {
            return maxRetries;
        }

        public RetryConfig withMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public BackoffStrategy getBackoffStrategy() {
            return backoffStrategy;
        }

        public RetryConfig withBackoffStrategy(BackoffStrategy backoffStrategy) {
            this.backoffStrategy = backoffStrategy;
            return this;
        }

        public Set<Integer> getRetryFailureStatusCodes() {
            return retryFailureStatusCodes;
        }

        /**
         * Stores a read-only view of the caller's set, so getRetryFailureStatusCodes returns a
         * modifiable copy before this call and an unmodifiable view after it. The caller's later
         * changes still show through the view, and a null argument throws a NullPointerException.
         */
        public RetryConfig withHttpFailureCodes(Set<Integer> retryForStatusCodes) {
            this.retryFailureStatusCodes = Collections.unmodifiableSet(retryForStatusCodes);
            return this;
        }

    }

    /**
     * Setting proxy to the HTTP Client
     */
    @SuppressWarnings("Used by Services")
    public ClientConfig withProxySettings(ProxySettings proxySettings) {
        // A null argument stores empty, which lets getProxySettings fall back to system properties
        // again when useSystemDefaultProxy is true.
        this.proxySettings = Optional.ofNullable(proxySettings);
        return this;
    }

    public Optional<ProxySettings> getProxySettings() {
        // Explicit settings take precedence; otherwise the system properties are read again on
        // each call and logged at info, and with the flag off the result is empty.
        if (!proxySettings.isPresent() && useSystemDefaultProxy) {
            Optional<ProxySettings> systemProxySettings = getSystemProxySettings();
            log.info("Using system proxy configuration : {}", systemProxySettings);
            return systemProxySettings;
        }
        return proxySettings;
    }

    private Optional<ProxySettings> getSystemProxySettings() {
        // Commons Configuration view over the JVM system properties, read at call time, so
        // property changes made after the config was built are picked up.
        SystemConfiguration proxyConfiguration = new SystemConfiguration();
        // A non-blank https.proxyHost wins, and then all four values come from the https
        // properties with none mixed in from http; a host of only spaces counts as unset.
        if (StringUtils.isNotBlank(proxyConfiguration.getString(HTTPS_PROXY_HOST_VARIABLE))) {
            log.info("Using HTTPS proxy configuration.");
            return Optional.of(new ProxySettings(
                    withCatch(() -> proxyConfiguration.getString(HTTPS_PROXY_HOST_VARIABLE)),
                    withCatch(() -> proxyConfiguration.getInteger(HTTPS_PROXY_PORT_VARIABLE, null)),
                    withCatch(() -> proxyConfiguration.getString(HTTPS_PROXY_USER_VARIABLE)),
                    withCatch(() -> proxyConfiguration.getString(HTTPS_PROXY_PASSWORD_VARIABLE)),
                    getNoProxyHostsFromConfiguration(proxyConfiguration)
            ));
        } else if (StringUtils.isNotBlank(proxyConfiguration.getString(HTTP_PROXY_HOST_VARIABLE))) {
            log.info("Using HTTP proxy configuration.");
            return Optional.of(new ProxySettings(
                    withCatch(() -> proxyConfiguration.getString(HTTP_PROXY_HOST_VARIABLE)),
                    withCatch(() -> proxyConfiguration.getInteger(HTTP_PROXY_PORT_VARIABLE, null)),
                    withCatch(() -> proxyConfiguration.getString(HTTP_PROXY_USER_VARIABLE)),
                    withCatch(() -> proxyConfiguration.getString(HTTP_PROXY_PASSWORD_VARIABLE)),
                    getNoProxyHostsFromConfiguration(proxyConfiguration)
            ));
        }
        // Reached when neither host property is set or both are blank.
        return Optional.empty();
    }

    private List<String> getNoProxyHostsFromConfiguration(SystemConfiguration configuration) {
        String value = withCatch(() -> configuration.getString(HTTP_NON_PROXY_HOSTS_VARIABLE));
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return Arrays.stream(value.split("\\|")).map(String::trim)
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * Any RuntimeException from the supplier is logged at warn and turned into null, so one
     * unreadable property leaves that field null without aborting proxy resolution.
     */
    private <T> T withCatch(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            log.warn("Failed to read confinguration : {}", e);
            return null;
        }
    }

    /**
     * Holds the proxy endpoint and credentials in final fields; any of them may be null, for
     * example when it is built from system properties with no port or user.
     */
    public static class ProxySettings {
        private final String host;
        private final Integer port;
        private final String username;
        private final String password;
        private final List<String> noProxyHosts;

        @SuppressWarnings("Used by Services")
        public ProxySettings(String host, Integer port, String username, String password) {
            // Delegates with a null no-proxy list, which getNoProxyHosts then returns.
            this(host, port, username, password, null);

        }

        public ProxySettings(String host, Integer port, String username, String password,
                List<String> noProxyHosts) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.noProxyHosts = noProxyHosts;
        }

        public String getHost() {
            return host;
        }

        public String getPassword() {
            return password;
        }

        public Integer getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Hosts that bypass the proxy.
         *
         * @return List of hosts
         */
        @Nullable
        public List<String> getNoProxyHosts() {
            return noProxyHosts;
        }

        @Override
        public String toString() {
            return "http://" + username + ":" + ((password == null) ? "null" : "****") + "@" + host + ":" + port;
        }

    }

    @Nullable
    public String getHostHeaderOverrideForLocalhost() {
        return hostHeaderOverrideForLocalhost;
    }

    public void setHostHeaderOverrideForLocalhost(String hostHeaderOverrideForLocalhost) {
        this.hostHeaderOverrideForLocalhost = hostHeaderOverrideForLocalhost;
    }

    public ClientConfig withHostHeaderOverrideForLocalhost(String hostHeaderOverrideForLocalhost) {
        setHostHeaderOverrideForLocalhost(hostHeaderOverrideForLocalhost);
        return this;
    }

    /**
     * The circuit breaker is enabled by default, and only this method changes that.
     */
    public ClientConfig withCircuitBreakerEnabled(boolean isEnabled) {
        this.circuitBreakerEnabled = isEnabled;
        return this;
    }

    @SuppressWarnings("Used by Services")
    public boolean isCircuitBreakerEnabled() {
        return this.circuitBreakerEnabled;
    }


    /**
     * Allow to specify enabled secure transport protocols.
     *
     * @param enableProtocols protocols to enable; ignored when null
     * @return ClientConfig object
     */
    @SuppressWarnings("Used by Services")
    public ClientConfig withEnabledSecureTransportProtocols(@Nonnull List<String> enableProtocols) {
        // A null list leaves the earlier list in place; a non-null list is stored by reference,
        // not copied.
        if (enableProtocols != null) {
            this.enabledSecureTransportProtocols = enableProtocols;
        }
        return this;
    }

    @SuppressWarnings("Used by Services")
    public ClientConfig withDisabledSecureTransportProtocols(@Nonnull List<String> disableProtocols) {
        // Same handling as the enabled list: null is ignored and the given list is kept by
        // reference.
        if (disableProtocols != null) {
            this.disabledSecureTransportProtocols = disableProtocols;
        }
        return this;
    }

    @Nonnull
    public List<String> getEnabledSecureTransportProtocols() {
        // Returns the stored list itself, which is empty unless
        // withEnabledSecureTransportProtocols was given a list.
        return this.enabledSecureTransportProtocols;
    }

    @Nonnull
    @SuppressWarnings("Used by Services")
    public List<String> getDisabledSecureTransportProtocols() {
        return this.disabledSecureTransportProtocols;
    }

}
