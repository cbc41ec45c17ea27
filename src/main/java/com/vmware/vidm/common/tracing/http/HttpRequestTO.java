/*
 * Holds the request fields the X-Ray instrumentor reads, filled through chained with-methods that
 * each return this. Header names are lowercased both when stored and when looked up, so 'Host' and
 * 'host' address the same entry, and a repeated name keeps only its last value.
 */
package com.vmware.vidm.common.tracing.http;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper class to map attributes of XRay consumable fields from any framework's
 * implementation of HttpRequest.
 */
public class HttpRequestTO {

    private Map<String, String> headers = new HashMap<>();
    private String queryString;
    private String requestPath;
    private String requestURL;
    private String method;
    private String remoteAddress;

    public HttpRequestTO withQueryString(@Nonnull String queryString) {
        this.queryString = queryString;
        return this;
    }

    public HttpRequestTO withRequestPath(@Nonnull String requestPath) {
        this.requestPath = requestPath;
        return this;
    }

    public HttpRequestTO withRequestURL(@Nonnull String requestURL) {
        this.requestURL = requestURL;
        return this;
    }

    public HttpRequestTO withMethod(@Nonnull String method) {
        this.method = method;
        return this;
    }

    public HttpRequestTO withRemoteAddress(@Nonnull String remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    public HttpRequestTO withRequestHeader(@Nonnull String name, @Nonnull String value) {
        headers.put(name.toLowerCase(), value);
        return this;
    }

    /**
     * A missing or blank value comes back as empty, so callers never receive a whitespace-only
     * header.
     */
    public Optional<String> getHeader(@Nonnull String name) {
        String value = headers.get(name.toLowerCase());
        return StringUtils.isBlank(value) ? Optional.empty() : Optional.of(value);
    }

    /**
     * A blank query string counts as absent, which lets HeaderQueryParamTraceIdStrategy skip
     * parsing and go straight to the header.
     */
    public Optional<String> getQueryString() {
        return StringUtils.isBlank(queryString) ? Optional.empty() : Optional.of(queryString);
    }

    /**
     * These plain getters return null for any field that was never set.
     */
    public String getRequestPath() {
        return requestPath;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public String getMethod() {
        return method;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

}
