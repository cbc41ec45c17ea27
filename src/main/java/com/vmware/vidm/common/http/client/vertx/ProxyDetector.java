/*
 * Decides whether a URI should be sent through a proxy by asking the JVM default ProxySelector.
 * The only case that returns false is a selector answer of exactly one DIRECT entry. An empty or
 * null answer, any HTTP proxy, or any other mix (for example SOCKS only, or DIRECT alongside other
 * entries) all return true.
 */
package com.vmware.vidm.common.http.client.vertx;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyDetector {
    private static final Logger log = LoggerFactory.getLogger(ProxyDetector.class);

    private final ProxySelector defaultProxySelector;

    public ProxyDetector() {
        // Captured once, so a later ProxySelector.setDefault is not seen by this instance.
        defaultProxySelector = ProxySelector.getDefault();
    }


    public boolean shouldUriBeProxied(final URI uri) {
        final List<Proxy> proxyList = defaultProxySelector.select(uri);
        if (proxyList == null || proxyList.isEmpty()) {
            log.warn("Could not detect if the uri should go through the proxy or not: {}. Direct it through the proxy in this case.", uri);
            return true;
        }

        // A single DIRECT entry means the selector routes this URI without a proxy, for example a
        // host on its non-proxy list.
        if (proxyList.size() == 1 && proxyList.get(0).type() == Proxy.Type.DIRECT) {
            log.debug("Detected a call to a non proxy host uri {}. Will not go through the proxy.", uri);
            return false;
        }

        final Optional<Proxy> httpProxyFound = proxyList.stream()
            .filter(proxy -> proxy.type() == Proxy.Type.HTTP)
            .findAny();

        if (httpProxyFound.isPresent()) {
            log.debug("Detected a call to a proxy uri {}. Directing it through the proxy.", uri);
            return true;
        }

        log.debug("Did not detect if the uri should go or not through the proxy {}. Will direct it through the proxy.", uri);

        return true;
    }
}
