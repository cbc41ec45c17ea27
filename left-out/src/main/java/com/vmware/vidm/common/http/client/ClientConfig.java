/*
 * Holds the settings for building an HTTP client: SSL and trust flags, optional pool size, idle
 * timeout and PEM certificate, free-form attributes, and proxy host, port, user and password.
 * Instances come only from newConfig and are filled through chained setters. Proxy values have no
 * setters; each getter reads them lazily from JVM system properties the first time it finds its
 * field null, and returns null whenever useSystemDefaultProxy is false. For each proxy value the
 * https.* property wins over the http.* one when both are set.
 */
package com.vmware.vidm.common.http.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfig {

    private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);

    public static final String HTTP_PROXY_HOST_VARIABLE = "http.proxyHost";
    public static final String HTTP_PROXY_PORT_VARIABLE = "http.proxyPort";

    public static final String HTTPS_PROXY_HOST_VARIABLE = "https.proxyHost";
    public static final String HTTPS_PROXY_PORT_VARIABLE = "https.proxyPort";

    static final String HTTP_PROXY_USER_VARIABLE = "http.proxyUser";
    static final String HTTP_PROXY_PASSWORD_VARIABLE = "http.proxyPassword";
    static final String HTTPS_PROXY_USER_VARIABLE = "https.proxyUser";
    static final String HTTPS_PROXY_PASSWORD_VARIABLE = "https.proxyPassword";

    /**
     * Both flags start false, so a fresh config is plain HTTP without trust-all.
     */
    private boolean ssl = false;
    private boolean trustAll = false;
    /**
     * An empty Optional means the value was not configured; the with* methods wrap an int and
     * return this for chaining.
     */
    private Optional<Integer> maxPoolSize = Optional.empty();
    private Optional<Integer> idleTimeoutSeconds = Optional.empty();
    private Optional<String> pemCert = Optional.empty();
    /**
     * Set in the constructor; getAttribute returns null both for an absent name and for a name
     * stored with a null value.
     */
    private Map<String, Object> attributes;
    /**
     * Defaults to true, so proxy getters consult system properties unless this is turned off.
     */
    private boolean useSystemDefaultProxy = true;
    private String proxyHost;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPassword;

    /**
     * Null markers that the proxy getters return when system proxy lookup is disabled.
     */
    private static final String NO_PROXY = null;
    private static final Integer NO_PORT = null;
    private static final String NO_USERNAME = null;
    private static final String NO_PASSWORD = null;

    /**
     * Private, so newConfig is the only way to get an instance.
     */
    private ClientConfig() {
        this.attributes = new HashMap<>();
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
     * Unlike setSsl this returns nothing, so it cannot be chained.
     */
    public void setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
    }

    public Optional<Integer> getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(Optional<Integer> maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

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

    public ClientConfig withIdleTimeoutSeconds(int idleTimeoutSeconds) {
        setIdleTimeoutSeconds(Optional.of(idleTimeoutSeconds));
        return this;
    }

    public ClientConfig withPemCert(String pemCert) {
        this.pemCert = Optional.of(pemCert);
        return this;
    }

    public Optional<String> getPemCert() {
        return this.pemCert;
    }

    /**
     * Putting an existing name replaces its earlier value.
     */
    public ClientConfig addAttribute(@Nonnull String name, Object value) {
        this.attributes.put(name, value);
        return this;
    }

    /**
     * Only the flag changes: proxy values already cached stay in their fields, so switching back
     * to true returns them without re-reading properties.
     */
    public ClientConfig withUseSystemDefaultProxy(boolean useSystemDefaultProxy) {
        log.debug("Setting the proxy from the system variable.");
        this.useSystemDefaultProxy = useSystemDefaultProxy;
        return this;
    }

    /**
     * Returns the proxy host when the {@link ClientConfig#useSystemDefaultProxy} variable is set to true. Https proxy
     * host has higher priority than the http one. If both not set an null is returned.
     *
     * @return proxy host or null.
     */
    @Nullable
    public String getProxyHost() {
        if (this.useSystemDefaultProxy) {
            // The lookup runs only while the field is null. Once a property is found, the value is
            // cached and later System.setProperty changes are ignored; if neither property is set,
            // every call reads the properties again.
            if (this.proxyHost == null) {
                setProxyHostFromSystemVariable();
            }
            return this.proxyHost;
        }

        return NO_PROXY;
    }

    @Nullable
    public Integer getProxyPort() {
        if (this.useSystemDefaultProxy) {
            // A port that failed to parse leaves the field null, so the next call parses and logs
            // the error again.
            if (this.proxyPort == null) {
                setPortFromSystemVariableSafe();
            }
            return this.proxyPort;
        }

        return NO_PORT;
    }

    @Nullable
    public String getProxyUser() {
        if (this.useSystemDefaultProxy) {
            if (this.proxyUser == null) {
                setProxyUserFromSystemVariable();
            }
            return this.proxyUser;
        }

        return NO_USERNAME;
    }

    @Nullable
    public String getProxyPassword() {
        if (this.useSystemDefaultProxy) {
            if (this.proxyPassword == null) {
                setProxyPasswordFromSystemVariable();
            }
            return this.proxyPassword;
        }

        return NO_PASSWORD;
    }

    public Object getAttribute(@Nonnull String name) {
        return attributes.get(name);
    }

    private void setProxyHostFromSystemVariable() {
        String httpProxyHost = System.getProperty(HTTP_PROXY_HOST_VARIABLE);
        // Both properties are read up front; http is assigned first and https then overwrites it.
        // Example: http.proxyHost=a and https.proxyHost=b gives b, while http.proxyHost=a alone
        // gives a.
        String httpsProxyHost = System.getProperty(HTTPS_PROXY_HOST_VARIABLE);
        if (httpProxyHost != null) {
            log.debug("Proxy http host found on the System property {}.", httpProxyHost);
            this.proxyHost = httpProxyHost;
        }

        if (httpsProxyHost != null) {
            log.debug("Proxy https host found on the System property {}. This will be the value used for proxy host",
                    httpsProxyHost);
            this.proxyHost = httpsProxyHost;
        }
    }

    private void setProxyUserFromSystemVariable() {
        String httpProxyUser = System.getProperty(HTTP_PROXY_USER_VARIABLE);
        // Same http-then-https precedence as the host lookup.
        String httpsProxyUser = System.getProperty(HTTPS_PROXY_USER_VARIABLE);

        if (httpProxyUser != null) {
            log.debug("Http proxy user found on the System property {}.", httpProxyUser);
            this.proxyUser = httpProxyUser;
        }

        if (httpsProxyUser != null) {
            log.debug("Https proxy user found on the System property {}. This will be the value used for proxy user",
                    httpsProxyUser);
            this.proxyUser = httpsProxyUser;
        }
    }

    private void setProxyPasswordFromSystemVariable() {
        String httpProxyPassword = System.getProperty(HTTP_PROXY_PASSWORD_VARIABLE);
        // Same http-then-https precedence; the values are not written to the log.
        String httpsProxyPassword = System.getProperty(HTTPS_PROXY_PASSWORD_VARIABLE);

        if (httpProxyPassword != null) {
            log.debug("Http proxy password found on the System property ENCODED.");
            this.proxyPassword = httpProxyPassword;
        }

        if (httpsProxyPassword != null) {
            log.debug("Https proxy password found on the System property ENCODED."
                    + "This will be the value used for proxy password");
            this.proxyPassword = httpsProxyPassword;
        }
    }

    private void setPortFromSystemVariableSafe() {
        String httpPort = System.getProperty(HTTP_PROXY_PORT_VARIABLE);
        // Example: http.proxyPort=8080 and https.proxyPort=8443 gives 8443.
        String httpsPort = System.getProperty(HTTPS_PROXY_PORT_VARIABLE);

        if (httpPort != null) {
            this.proxyPort = asInt(httpPort);
            log.debug("Http proxy port found on System property {}.", proxyPort);
        }

        if (httpsPort != null) {
            // asInt may return null here, which replaces a valid http port. Example:
            // http.proxyPort=8080 and https.proxyPort=x gives null.
            this.proxyPort = asInt(httpsPort);
            log.debug("Https proxy port found on System property {}. This will be the value used for proxy port.",
                    proxyPort);
        }
    }

    /**
     * Integer.valueOf has no port-range check, so "-1" or "70000" come back unchanged. Only a
     * NumberFormatException is caught; it is logged and turned into null.
     */
    private Integer asInt(@Nonnull String port) {
        try {
            return Integer.valueOf(port);
        } catch (NumberFormatException e) {
            log.error("The proxy port configured on the System property is not a number.", e);
            return null;
        }
    }
}
