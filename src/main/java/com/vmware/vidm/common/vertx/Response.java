/*
 * Builds and sends HTTP responses fluently, and its nested Failure routes exceptions into the
 * routing context's failure path. A Response gathers a status (200 by default), headers, and
 * either a JSON-encoded entity or a raw string body, then end writes them to a RoutingContext in
 * one step. Failure converts a throwable into a WebApplicationException in a fixed order: an
 * existing WebApplicationException, then constraint violations as 400, then registered converters
 * in insertion order, falling back to 500. The supplied throwable is also stored in the context
 * under VIDM_REST_FAILURE before fail is called.
 */
package com.vmware.vidm.common.vertx;

import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.core.Response.Status;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class Response {
    /**
     * Defaults to 200, so create() alone yields an OK response.
     */
    private Integer status = 200;
    private Object entity;
    private String data;
    /**
     * One value per name; a repeated header(), type() or location() call for the same name
     * replaces the earlier value.
     */
    private Map<String, String> headers = new HashMap<>();
    private RoutingContext context;

    private Response() {
    }
    
    public static Response create() {
        return new Response();
    }

    public static Response ok() {
        return create().status(Status.OK);
    }
    
    public static Response accepted() {
        return create().status(Status.ACCEPTED);
    }
    
    public static Response created(final URI location) {
        return create().status(Status.CREATED).location(location);
    }
    
    public static Failure failure(final RoutingContext context) {
        return new Failure().context(context);
    }

    
    /**
     * Passes along this response's context, which may still be null; the single-argument fail
     * overloads then throw IllegalStateException.
     */
    public Failure failure() {
        return new Failure().context(context);
    }
    
    public Response context(final RoutingContext context) {
        this.context = context;
        return this;
    }

    public Response status(final int status) {
        this.status = status;
        return this;
    }

    public Response status(final Status status) {
        status(status.getStatusCode());
        return this;
    }

    public Response header(final String name, final String value) {
        headers.put(name, value);
        return this;
    }
    
    /**
     * Sets the entity, which is serialized to json when the response ends
     */
    public Response entity(final Object entity) {
        // entity and data are mutually exclusive; setting one after the other throws, though
        // setting the same one twice is allowed.
        if (data != null) {
            throw new IllegalStateException("response data is already set");
        }
        this.entity = entity; 
        return this;
    }

    public Response data(final String data) {
        if (Objects.nonNull(entity)) {
            throw new IllegalStateException("response entity is already set");
        } 
        this.data = data; 
        return this;
    }

    public Response type(final String value) {
        headers.put("Content-Type", value);
        return this;
    }
    
    public Response location(final URI location) {
        headers.put("Location", location.toString());
        return this;
    }
    
    public void end() {
        // end() needs the stored context, whereas end(RoutingContext) ignores it.
        if (context == null) {
            throw new IllegalStateException("Routing context must be set before this operation");
        }
        end(context);
    }

    public void end(final RoutingContext context) {
        final HttpServerResponse response = context.response();
        response.setStatusCode(status);
        // Drops any Content-Type already on the response, such as one added by an earlier handler,
        // so addAll does not leave two values; other headers are appended, not replaced.
        if (headers.containsKey("Content-Type")) {
            response.headers().remove("Content-Type");
        }
        response.headers().addAll(headers);
        // An entity is sent as JSON; with neither an entity nor data, the response ends with an
        // empty body.
        if (entity != null) {
            response.end(Json.encode(entity));
        } else if (data != null) {
            response.end(data);
        } else {
            response.end();
        }
    }

    public static class Failure {
        /**
         * Context key under which fail stores the unconverted throwable for later handlers.
         */
        public static String VIDM_REST_FAILURE = "VIDM_REST_FAILURE";
        
        private RoutingContext context;
        /**
         * Consulted in the order added; the first non-empty result wins.
         */
        private final List<Function<Throwable, Optional<WebApplicationException>>> converters = new ArrayList<>();

        private Failure() {
        }
        
        public static Failure create() {
            return new Failure();
        }

        public Failure context(final RoutingContext context) {
            this.context = context;
            return this;
        }

        public Failure converter(final Function<Throwable, Optional<WebApplicationException>> converter) {
            converters.add(converter);
            return this;
        }
        
        public Failure withMapping(final Class<? extends Throwable> type, final Status status) {
            // isAssignableFrom also matches subclasses, so
            // withMapping(IllegalArgumentException.class, BAD_REQUEST) also maps a
            // NumberFormatException to 400.
            return converter(cause -> Optional.ofNullable(
                type.isAssignableFrom(cause.getClass()) ? new WebApplicationException(status, cause) : null
            ));
        }
        
        /**
         * The generic return type lets callers write "return failure.fail(e)" in a method of any
         * return type; the value is always null.
         */
        public <T> T fail(final Throwable exception) {
            return fail(() -> exception);
        }
        
        /**
         * Uses the given context and ignores any stored one.
         */
        public <T> T fail(final RoutingContext context, final Throwable exception) {
            return fail(() -> context, () -> exception);
        }
        
        public <T> T fail(final Supplier<Throwable> exception) {
            if (context == null) {
                throw new IllegalStateException("Routing context must be set before this operation");
            }
            return fail(() -> context, exception);
        }

        public <T> T fail(final Supplier<RoutingContext> context, final Supplier<Throwable> exception) {
            final RoutingContext routingContext = context.get();
            final Throwable throwable = exception.get();
            // Stored before conversion so later handlers can still see the original exception.
            routingContext.put(VIDM_REST_FAILURE, throwable);
            routingContext.fail(convert(throwable));
            return null;
        }
        
        public WebApplicationException convert(final Throwable exception) {
            // Conversion works on what ExceptionUtils.cleanseTop returns rather than on the raw
            // input.
            final Throwable cause = ExceptionUtils.cleanseTop(exception);
            if (cause instanceof WebApplicationException) {
                return (WebApplicationException) cause;
            } else if (cause instanceof ConstraintViolationException) {
                // Constraint violations become a 400 that carries the violations in a
                // MultiFormattableRuntimeException.
                return new WebApplicationException(Status.BAD_REQUEST, new MultiFormattableRuntimeException()
                    .withConstraintViolations(((ConstraintViolationException) cause).getConstraintViolations()));
            } else {
                return converters.stream()
                    .map(converter -> converter.apply(cause))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst()
                    .orElse(new WebApplicationException(Status.INTERNAL_SERVER_ERROR, cause));
            }
        }
    }

}
