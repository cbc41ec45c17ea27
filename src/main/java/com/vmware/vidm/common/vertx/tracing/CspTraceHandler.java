/*
 * Copies tracing ids from incoming headers into the thread-local request context used for logging.
 * When a header is absent, it falls back to the ids already on the routing context's request
 * context, and it writes a dash when the result is blank. The request is passed on whether or not
 * setting the ids throws an IllegalArgumentException.
 */
package com.vmware.vidm.common.vertx.tracing;

import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextHolder;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Csp Trace handler: read trace ID or csp request ID from header and set it
 * to the logging thread local.
 */
public class CspTraceHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(CspTraceHandler.class);

    @Override
    public void doHandle(final RoutingContext routingContext) {
        try {
            RequestContext requestContext = routingContext.get(RequestContextHolder.class.getName());
            // The x-b3-traceid header wins over the context's trace id, and csp-request-id is
            // handled the same way for the request id.
            String cspTraceId = Optional.ofNullable(routingContext.request().getHeader("x-b3-traceid"))
                    .orElse(requestContext.getTraceId());
            String cspRequestId = Optional.ofNullable(routingContext.request().getHeader("csp-request-id"))
                    .orElse(requestContext.getRequestId());
            RequestContextThreadLocal.set(requestContext.withRequestId(replaceNullToDashIfNeeded(cspRequestId))
                    .withTraceId(replaceNullToDashIfNeeded(cspTraceId)));
            // Logs the ids before dash replacement, so a blank id shows here as it was received.
            log.info(" trace ID {} and csp-request-id ID {} to MDC ",
                    cspTraceId, cspRequestId);
        } catch (IllegalArgumentException exception) {
            log.warn("Could not set trace Id in request context thread local because of error: ", exception);
        }
        // Outside the try, so the chain continues whether or not the ids were set.
        routingContext.next();
    }

    private static String replaceNullToDashIfNeeded(String input) {
        // Blank covers null, empty and whitespace-only values. For example, a missing header
        // combined with a null context id becomes -.
        if (StringUtils.isBlank(input)) {
            return "-";
        }
        return input;
    }
}
