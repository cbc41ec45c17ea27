package com.vmware.vidm.common.logging;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The context and the MDC keys are both per-thread and persist until clear, so a pooled thread
 * keeps them into its next task unless cleared.
 */
public class RequestContextThreadLocal {

    private static final Logger log = LoggerFactory.getLogger(RequestContextThreadLocal.class);

    private static final ThreadLocal<RequestContext> _requestContext = new ThreadLocal<>();


    private RequestContextThreadLocal() {
    }

    public static RequestContext get() {
        return _requestContext.get();
    }


    public static void set(RequestContext requestContext) {
        log.trace("Setting thread local {}", requestContext);
        // Null clears rather than storing null, so MDC keys never outlive the context.
        if (requestContext == null) {
            clear();

        } else {
            _requestContext.set(requestContext);

            // Null or blank values appear in the MDC as "-"; the configured attributes below are
            // put without that replacement.
            MDC.put(RequestContextMDCKeys.getRcTentantIdMDCKey(), replaceNullToDashIfNeeded(requestContext.getTenantId()));
            MDC.put(RequestContextMDCKeys.getRcRequestIdMDCKey(), replaceNullToDashIfNeeded(requestContext.getRequestId()));
            MDC.put(RequestContextMDCKeys.getRcHostnameMDCKey(), replaceNullToDashIfNeeded(requestContext.getClientAddress()));
            MDC.put(RequestContextMDCKeys.getRcUserIdMDCKey(), replaceNullToDashIfNeeded(requestContext.getUserId()));
            MDC.put(RequestContextMDCKeys.getRcTraceIdMDCKey(), replaceNullToDashIfNeeded(requestContext.getTraceId()));
            RequestContextMDCKeys.getMdcAttributes().forEach(k -> MDC.put(RequestContextMDCKeys.getRcAttributeMDCKey(k), requestContext.getAttribute(k)));
        }
    }

    public static void clear() {
        log.trace("Clearing thread local - {}", _requestContext.get());
        _requestContext.remove();
        MDC.remove(RequestContextMDCKeys.getRcTentantIdMDCKey());
        MDC.remove(RequestContextMDCKeys.getRcRequestIdMDCKey());
        MDC.remove(RequestContextMDCKeys.getRcHostnameMDCKey());
        MDC.remove(RequestContextMDCKeys.getRcUserIdMDCKey());
        MDC.remove(RequestContextMDCKeys.getRcTraceIdMDCKey());
        // Removes every configured key, whether or not it was set.
        RequestContextMDCKeys.getMdcAttributes().forEach(e -> MDC.remove(RequestContextMDCKeys.getRcAttributeMDCKey(e)));
    }


    public static String getTenantId() {
        return nullSafeGet().getTenantId();
    }

    public static String getClientAddress() {
        return nullSafeGet().getClientAddress();
    }

    public static String getRequestId() {
        return nullSafeGet().getRequestId();
    }

    public static String getUserId() {
        return nullSafeGet().getUserId();
    }

    public static String getTraceId() {
        return nullSafeGet().getTraceId();
    }


    /**
     * Throws IllegalStateException when no context is set; only names listed in the system
     * property reach the MDC.
     */
    public static void setAttribute(String name, String value) {
        nullSafeGet().setAttribute(name, value);
        // we want to have extra attributes in the log
        String mdcKeyname = RequestContextMDCKeys.getRcAttributeMDCKey(name);
        if (mdcKeyname != null) {
            MDC.put(mdcKeyname, value);
        }
    }


    public static String getAttribute(String name) {
        return nullSafeGet().getAttribute(name);
    }

    /**
     * All static accessors fail here instead of returning null.
     */
    private static RequestContext nullSafeGet() {
        if (get() == null) {
            throw new IllegalStateException("Request context is not initialized");
        }
        return get();
    }

    private static String replaceNullToDashIfNeeded(String input) {
        if (StringUtils.isBlank(input)) return "-";
        return input;
    }
}
