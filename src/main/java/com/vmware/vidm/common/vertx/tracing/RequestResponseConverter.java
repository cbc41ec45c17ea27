package com.vmware.vidm.common.vertx.tracing;

import com.vmware.vidm.common.tracing.http.HttpRequestTO;
import com.vmware.vidm.common.tracing.http.HttpResponseTO;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

import jakarta.annotation.Nonnull;

import java.util.Optional;

/**
 * Utility class to convert from Vert.X classes HttpServerRequest and
 * HttpServerResponse to the XRay shared API HttpRequestTO & HttpResponseTO.
 *
 */
public class RequestResponseConverter {

    /**
     * Explicitly null, so a request without a remote address yields a null remote address rather
     * than failing.
     */
    private static String NULL_REMOTE_ADDRESS = null;

    /**
     * Convert a Vert.X HttpServerRequest to HttpRequestTO
     * @param request the Vert.X HttpServerRequest object
     * @return HttpRequestTO object for XRay APIs
     */
    public HttpRequestTO from(@Nonnull final HttpServerRequest request) {
        final HttpRequestTO requestTO = new HttpRequestTO();
        // Every header entry is passed on individually, including repeated names.
        request.headers().entries().forEach(h -> requestTO.withRequestHeader(h.getKey(), h.getValue()));
        return requestTO
                .withMethod(request.method().name())
                .withQueryString(request.query())
                .withRemoteAddress(Optional.ofNullable(request.remoteAddress()).map(address -> address.host()).orElse(NULL_REMOTE_ADDRESS))
                .withRequestPath(request.path())
                .withRequestURL(request.uri());
    }

    /**
     * Convert a Vert.X HttpServerResponse to HttpResponseTO
     * @param response the Vert.X HttpServerResponse object
     * @return HttpResponseTO object for XRay APIs
     */
    public HttpResponseTO from(@Nonnull final HttpServerResponse response) {
        final HttpResponseTO responseTO = new HttpResponseTO();
        // Captures headers and status as they are at call time. Before handling, this is not yet
        // the final status.
        response.headers().entries().forEach(h -> responseTO.withHeader(h.getKey(), h.getValue()));
        return responseTO
                .withStatus(response.getStatusCode());
    }

}
