/*
 * Rejects requests whose Host or x-host header names a host outside a configured list, failing
 * them with status 444. The constructor lowercases the comma-separated list and splits it into
 * serviceHosts after bounding its total length and entry count. doHandle checks Host first, then
 * x-host, and calls next only when both pass. A header matches when, after trimming, lowercasing
 * and dropping a single ":port" suffix, it equals a listed host or is a subdomain of one. Absent
 * or blank headers count as valid.
 */
package com.vmware.vidm.common.vertx;

import com.amazonaws.util.Base64;
import com.google.common.annotations.VisibleForTesting;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class HostHeaderHandler extends AbstractRoutingContextHandler {
    @VisibleForTesting
    public static final int INVALID_HOST_HEADER_STATUS_CODE = 444;
    public static final String X_HOST_HEADER = "x-host";

    static final int MAX_HOST_HEADER_LENGTH = 255;
    static final int MAX_HOST_HEADERS = 50;
    /**
     * 255 * 50 + 49 = 12799: room for 50 maximum-length hosts plus the 49 commas between them.
     */
    static final int MAX_HOST_HEADERS_PARAM_LENGTH = MAX_HOST_HEADER_LENGTH * MAX_HOST_HEADERS + MAX_HOST_HEADERS - 1;

    /**
     * Used only when deciding whether a rejected value can be logged as-is or must be
     * Base64-encoded.
     */
    private static final Pattern VALID_CHARS_PATTERN = Pattern.compile("[a-zA-Z0-9-_.]+"); // for logging
    
    /**
     * Host headers that this particular microservice is expected to allow.
     */
    final String[] serviceHosts;
    
    /**
     * @param serviceHosts hosts that this particular microservice is expected to allow. 
     *          
     *          Value is the csv of hosts without any port numbers added to them. May not be null.
     */
    public HostHeaderHandler(@Nonnull final String serviceHosts) {
        if (StringUtils.length(serviceHosts) > MAX_HOST_HEADERS_PARAM_LENGTH) {
            throw new IllegalArgumentException("serviceHosts length (" + StringUtils.length(serviceHosts) + ") " +
                "can't be larger than the maximum: " + MAX_HOST_HEADERS_PARAM_LENGTH);
        }
        // Entries are not trimmed, so spaces around commas become part of the stored host.
        this.serviceHosts = serviceHosts.toLowerCase().split(",");
        // Counted after splitting, so "a.com,b.com" is 2 entries.
        if (this.serviceHosts.length > MAX_HOST_HEADERS) {
            throw new IllegalArgumentException("The number of hosts in serviceHosts (" + this.serviceHosts.length + ") " +
                "can't be larger than the maximum: " + MAX_HOST_HEADERS);
        }
        log.info("Configured allowed Host headers: {}", StringUtils.join(this.serviceHosts, ", "));
    }

    @Override
    protected void doHandle(final RoutingContext routingContext) {
        final String hostHeader = routingContext.request().getHeader(HttpHeaderNames.HOST);
        final String xHostHeader = routingContext.request().getHeader(X_HOST_HEADER);

        // Host is checked first; if both headers are bad, only Host is reported.
        if (!isHeaderValid(HttpHeaderNames.HOST.toString(), hostHeader)) {
            failRequest(routingContext, HttpHeaderNames.HOST.toString(), hostHeader);
        } else if (!isHeaderValid(X_HOST_HEADER, xHostHeader)) {
            failRequest(routingContext, X_HOST_HEADER, xHostHeader);
        } else {
            routingContext.next(); // continue with the next handler in the chain
        }
    }
    
    private void failRequest(RoutingContext routingContext, String headerName, String headerVal) {
        // headerVal cannot be null here because blank values pass validation; values over 255 were
        // already logged by size in isHeaderValid.
        if (headerVal.length() <= MAX_HOST_HEADER_LENGTH) { // don't log super long headers
            log.warn("Invalid {} header: {}", headerName, VALID_CHARS_PATTERN.matcher(headerVal).matches()
                ? headerVal
                : Base64.encodeAsString(headerVal.getBytes(StandardCharsets.UTF_8))); // non-conforming strings are logged encoded
        }
        // Fails with a bare status code so failure handlers take over, and next is not called.
        routingContext.fail(INVALID_HOST_HEADER_STATUS_CODE);
    }

    private boolean isHeaderValid(@Nonnull String headerName, @Nullable String headerVal) {
        // Null, empty or whitespace-only values pass, so a request without x-host is accepted.
        if (StringUtils.isBlank(headerVal)) {
            return true;
        } else if (headerVal.length() > MAX_HOST_HEADER_LENGTH) {
            log.warn("{} header size of {} larger than allowed length {}",
                headerName, headerVal.length(), MAX_HOST_HEADER_LENGTH);
            return false;
        }

        String normalizedHeader = headerVal.trim().toLowerCase();
        // Only exactly one colon strips a port: "Example.com:8443" becomes "example.com", while a
        // value with several colons is kept whole and must match a listed host as is.
        if (StringUtils.countMatches(normalizedHeader, ":") == 1) {
            normalizedHeader = StringUtils.substringBefore(normalizedHeader, ":"); // remove port number
        }
        String finalNormalizedHeader = normalizedHeader;

        return Arrays.stream(serviceHosts).anyMatch(serviceHost -> isServiceHostValid(serviceHost, finalNormalizedHeader));
    }

    private boolean isServiceHostValid(String serviceHost, String normalizedHeader) {
        // The suffix check needs a dot boundary: with host "example.com", "api.example.com" passes
        // but "badexample.com" fails.
        return normalizedHeader.equals(serviceHost)
            || StringUtils.endsWith(normalizedHeader, "." + serviceHost);
    }
}
