/*
 * Supplies a default that reads the trace header only from the X-Ray request header and parses it
 * with TraceHeader.fromString.
 */
package com.vmware.vidm.common.tracing.http;

import com.amazonaws.xray.entities.TraceHeader;

import java.util.Optional;

interface XRayTraceIdStrategy {

    default Optional<TraceHeader> getTraceHeader(HttpRequestTO request) {
        return request.getHeader(TraceHeader.HEADER_KEY).map(TraceHeader::fromString);
    }
}
