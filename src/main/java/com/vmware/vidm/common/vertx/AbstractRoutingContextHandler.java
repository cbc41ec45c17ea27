package com.vmware.vidm.common.vertx;

import com.vmware.vidm.common.ContextHolder;
import com.vmware.vidm.common.validations.runner.HttpHeaderValidationRunner;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.impl.HttpServerRequestInternal;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.impl.RoutingContextInternal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the route handlers. Each handler gets the routing context wrapped so that reading a
 * known header (tenant id, forwarded-for, content type, accept, real ip, trace id) through the
 * request returns null when its value does not pass {@link HttpHeaderValidationRunner}; the raw
 * value stays reachable through {@link UnvalidatedHeaderBypass}.
 */
public abstract class AbstractRoutingContextHandler implements Handler<RoutingContext> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void handle(final RoutingContext routingContext) {
        // Blocking handlers run on any worker thread: the thread context that an earlier handler
        // handed on (see RoutingContextWrapper) is put on this thread first.
        ContextHolder.setContext(ContextHolder.getContext(ContextHolder.getContextHolders().stream()
                .filter(holder -> routingContext.data().containsKey(holder.getClass().getName()))
                .collect(Collectors.toList()), holder -> routingContext.get(holder.getClass().getName())));
        // An exception thrown here is caught by the router, which fails the request with it.
        doHandle(RoutingContextWrapper.wrap(routingContext));
    }

    /**
     * Handles the request, with the validating wrapper around the routing context.
     */
    protected abstract void doHandle(RoutingContext routingContext);

    /**
     * Writes the message with the absolute URI of the request, at debug level.
     */
    protected void debugLogAbsoluteURI(final RoutingContext routingContext, final String message) {
        if (log.isDebugEnabled()) {
            log.debug("{} URI: {}", message, routingContext.request().absoluteURI());
        }
    }

    /**
     * Routing context whose request validates the known headers when they are read. Every other call
     * goes to the routing context it wraps, so routing (next, fail, the body) is that context's own.
     */
    public static class RoutingContextWrapper implements InvocationHandler {
        private final RoutingContext routingContext;
        private final HttpServerRequestWrapper request;

        private RoutingContextWrapper(final RoutingContext routingContext) {
            this.routingContext = routingContext;
            this.request = new HttpServerRequestWrapper((HttpServerRequestInternal) routingContext.request());
        }

        static RoutingContext wrap(final RoutingContext routingContext) {
            if ((Proxy.isProxyClass(routingContext.getClass())
                    && Proxy.getInvocationHandler(routingContext) instanceof RoutingContextWrapper)
                    || !(routingContext.request() instanceof HttpServerRequestInternal)) {
                return routingContext;
            }
            final Class<?> type = routingContext instanceof RoutingContextInternal ? RoutingContextInternal.class : RoutingContext.class;
            return (RoutingContext) Proxy.newProxyInstance(RoutingContext.class.getClassLoader(), new Class<?>[] {type},
                    new RoutingContextWrapper(routingContext));
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            if ("request".equals(method.getName()) && method.getParameterCount() == 0) {
                return request;
            }
            if ("next".equals(method.getName()) || "fail".equals(method.getName())) {
                // The thread context goes with the request to the next handler, keyed by holder class
                // (a thread without a value leaves the one handed on before).
                ContextHolder.getContext(ContextHolder.getContextHolders()).forEach((holder, value) -> {
                    if (value != null) {
                        routingContext.put(holder.getClass().getName(), value);
                    }
                });
            }
            try {
                return method.invoke(routingContext, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * Request whose getHeader gives null for a known header with an invalid value.
         */
        public static class HttpServerRequestWrapper extends io.vertx.core.http.impl.HttpServerRequestWrapper {
            private static final Logger log = LoggerFactory.getLogger(HttpServerRequestWrapper.class);

            private static final Map<String, Predicate<String>> HEADER_VALIDATORS = Map.of(
                    "x-tenant-id", value -> HttpHeaderValidationRunner.getInstance().isValidTenantId(value),
                    "x-forwarded-for", value -> HttpHeaderValidationRunner.getInstance().isValidXff(value),
                    "content-type", value -> HttpHeaderValidationRunner.getInstance().isValidContentType(value),
                    "accept", value -> HttpHeaderValidationRunner.getInstance().isValidAccept(value),
                    "x-real-ip", value -> HttpHeaderValidationRunner.getInstance().isValidRealIp(value),
                    "x-amzn-trace-id", value -> HttpHeaderValidationRunner.getInstance().isValidAmazonTraceId(value));

            HttpServerRequestWrapper(final HttpServerRequestInternal delegate) {
                super(delegate);
            }

            @Override
            public String getHeader(final String headerName) {
                final String value = delegate.getHeader(headerName);
                if (value == null || headerName == null) {
                    return value;
                }
                final Predicate<String> validator = HEADER_VALIDATORS.get(headerName.toLowerCase(Locale.ROOT));
                if (validator != null && !validator.test(value)) {
                    log.warn("Ignoring invalid value of header {}", headerName);
                    return null;
                }
                return value;
            }

            @Override
            public String getHeader(final CharSequence headerName) {
                return headerName == null ? delegate.getHeader((String) null) : getHeader(headerName.toString());
            }

            /**
             * The header value as sent, without validation.
             */
            public String getUnvalidatedHeader(final String headerName) {
                return delegate.getHeader(headerName);
            }
        }
    }
}
