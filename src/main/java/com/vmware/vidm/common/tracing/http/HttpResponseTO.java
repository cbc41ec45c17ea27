/*
 * Holds the response status and headers the X-Ray instrumentor reads. Header names are lowercased
 * so lookups ignore case, and blank values read as absent.
 */
package com.vmware.vidm.common.tracing.http;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper class to map attributes of XRay consumable fields from any framework's
 * implementation of HttpResponse.
 */
public class HttpResponseTO{
    private Map<String, String> headers = new HashMap<>();
    /**
     * Stays 0 until withStatus is called, and buildXRayResponseJson treats 0 as neither error nor
     * fault.
     */
    private int status;

    /**
     * Replaces the map rather than merging into it, so headers added earlier with withHeader are
     * dropped. A null key is kept as null instead of being lowercased.
     */
    public HttpResponseTO withHeaders(@Nonnull Map<String, String> headers) {
        this.headers = new HashMap<>();
        headers.forEach((k, v) -> this.headers.put(k == null ? null : k.toLowerCase(), v));
        return this;
    }

    public HttpResponseTO withHeader(@Nonnull String key, @Nonnull String value) {
        headers.put(key.toLowerCase(), value);
        return this;
    }

    public HttpResponseTO withStatus(@Nonnull int status) {
        this.status = status;
        return this;
    }

    public Optional<String> getHeader(@Nonnull String name) {
        String value =  headers.get(name.toLowerCase());
        return StringUtils.isBlank(value) ? Optional.empty() : Optional.of(value);
    }

    public int getStatus() {
        return status;
    }

}
