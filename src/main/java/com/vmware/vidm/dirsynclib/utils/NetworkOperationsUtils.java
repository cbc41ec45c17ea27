/*
 * Checks host names before connecting. isValidHostname converts a name to ASCII form, then
 * requires it to parse as a URI and to match an ASCII-only character pattern.
 * canResolveInetAddressFromHostname does a DNS lookup, unless the default ProxySelector routes the
 * host through an HTTP proxy with no SOCKS proxy. That proxy decision goes through
 * isHttpProxyRequired, which builds a URI from the protocol name and asks the JVM-wide selector.
 * Its answer therefore follows whatever selector and proxy system properties are in effect.
 */
package com.vmware.vidm.dirsynclib.utils;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.model.NetworkProtocol;

import java.net.IDN;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkOperationsUtils {

    private static final Logger log = LoggerFactory.getLogger(NetworkOperationsUtils.class);

    // Host name may only contain ASCII letters, digits, '-' and '.'
    private static final String PATTERN_ASCII_HOST = "[A-Za-z0-9-.]+";

    private NetworkOperationsUtils() {
    }

    /**
     * Validates a host name ensuring it conforms to RFC 3490.
     * <p>
     * Also ensures only ASCII host characters are used.</p>
     */
    public static boolean isValidHostname(@Nonnull final String hostName) {

        String asciiHostname = null;
        //All host name should conform to RFC 3490
        try {
            // IDN.toASCII turns internationalized labels into punycode form, and a name it
            // rejects, for example one with a label longer than 63 characters, returns false here.
            asciiHostname = IDN.toASCII(hostName);
        } catch (IllegalArgumentException e) {
            log.error("Failed to validate hostname: host name {} doesn't conform to RFC 3490.", hostName, e);
            return false;
        }

        //Host name must be usable as a URI
        try {
            new URI(asciiHostname);
        } catch (URISyntaxException e) {
            log.error("Failed to validate hostname: could not create URI from host name {} .", hostName, e);
            return false;
        }

        // Punycode output passes because it is plain ASCII letters, digits and hyphens, while
        // names with underscores, spaces or other symbols return false.
        return asciiHostname.matches(PATTERN_ASCII_HOST);
    }

    public static boolean canResolveInetAddressFromHostname(@Nonnull final String hostname) {
        // skip the resolve check when an http proxy is required for the host
        if (isHttpProxyRequired(NetworkProtocol.HTTP, hostname, -1)) {
            log.info("proxy is required for host, bypassing resolve check for host : {}", hostname);
            return true;
        }
        try {
            // Only UnknownHostException counts as unresolvable; the returned address is discarded,
            // and the lookup blocks until DNS answers.
            InetAddress.getByName(hostname);
        } catch (UnknownHostException uhe) {
            return false;
        }
        return true;
    }

    public static boolean isHttpProxyRequired(NetworkProtocol protocol, String host, int port) {
        try {
            List<Proxy> proxyList =
                    ProxySelector.getDefault().select(new URI(protocol.name(), null, host, port, null, null, null));
            return checkForHttpAndSocksProxy(proxyList);
        } catch (URISyntaxException e) {
            log.debug("going to return false as URI syntax exception when determining http proxy required.");
            return false;
        }
    }

    @VisibleForTesting
    static boolean checkForHttpAndSocksProxy(List<Proxy> proxyList) {
        boolean socks = false;
        boolean http = false;
        for (Proxy proxy : proxyList) {
            if (proxy.type() == Proxy.Type.HTTP) {
                http = true;
            }
            if (proxy.type() == Proxy.Type.SOCKS) {
                socks = true;
            }
        }
        return http && !socks;
    }
}
