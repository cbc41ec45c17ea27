/*
 * Raised by the factory for both 301 and 302 responses. getRedirectUrl searches the response for a
 * Location header and returns its value, or null when there is none.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

import jakarta.annotation.Nullable;

public class ScMovedTemporarilyException extends HttpServerException {

    private static final long serialVersionUID = 1L;

    private static final String LOCATION = "Location";

    public ScMovedTemporarilyException(Response response, Throwable cause) {
        super(response, cause);
    }

    @Nullable
    public String getRedirectUrl() {
        // Header names match case-insensitively, so "location" also counts. The first match in
        // getHeaderNames order wins, and the result is null when no such header is present.
        return getResponse().getHeaderNames().stream().filter(LOCATION::equalsIgnoreCase).findFirst()
            .map(key -> getResponse().getHeader(key)).orElse(null);
    }
}
