/*
 * Turns a failed routing context into a JSON error response. doHandle passes the failure through
 * ExceptionUtils.cleanse. If an exception remains, the ExceptionConverter builds the error body;
 * if not, the body comes from the context's status code and its reason phrase. Status codes of 500
 * and above are logged as errors and lower ones as warnings. The create factories choose the
 * converter and default to SimpleExceptionConverter.
 */
package com.vmware.vidm.common.vertx.exception.handler;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.HttpException;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExceptionHandler extends AbstractRoutingContextHandler {

    /**
     * Static and protected, so subclasses share this logger; the class also logs through the
     * inherited log field.
     */
    protected static Logger logger = LoggerFactory.getLogger(DefaultExceptionHandler.class);
    /**
     * Builds the Errors body for exceptions; it is not consulted for failures without an
     * exception.
     */
    private ExceptionConverter converter = null;

    protected DefaultExceptionHandler(ExceptionConverter converter) {
        this.converter = converter;
    }

    public static DefaultExceptionHandler create() {
        return new DefaultExceptionHandler(new SimpleExceptionConverter());
    }

    public static DefaultExceptionHandler create(ExceptionConverter converter) {
        return new DefaultExceptionHandler(converter);
    }

    @Override
    protected void doHandle(RoutingContext routingContext) {

        final Throwable throwable = ExceptionUtils.cleanse(routingContext.failure());

        // A context can fail with only a status code, e.g. fail(404), which leaves no throwable.
        if (throwable == null) {
            handleFailuresThatDoNotHaveException(routingContext);
                         } else {
            handleFailuresThatHaveException(routingContext, throwable);
        }
                         }

    private void handleFailuresThatDoNotHaveException(final RoutingContext routingContext) {
        // This branch also handles a handler call on a context that did not fail; then control
        // just passes on and no response is written.
        if (routingContext.failed()) {
            log.trace("Routing context failed without an exception");
            endResponseWithGenericError(routingContext);
                         } else {
            log.warn("DefaultExceptionHandler called but routing context did not fail");
            routingContext.next();
                    }
                }

    private void handleFailuresThatHaveException(final RoutingContext routingContext, final Throwable throwable) {
        log.trace("Exception caught in request", throwable);
        Errors errors = toErrorMessage(throwable);
        // The status is computed before logging so the log level can follow it.
        final int statusCode = getStatusCode(routingContext, throwable);
        if (statusCode >= Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
            logger.error("Unexpected Exception: ", throwable);
                    } else {
            // Client-side failures are logged at warn with a trace condensed by
            // ExceptionUtils.forLogging, whose detail depends on whether debug logging is on.
            String stackTraceAsString = ExceptionUtils.forLogging(throwable, 3, logger.isDebugEnabled());
            logger.warn("Request failed with status_code: {} with exception {}", statusCode, stackTraceAsString);
                    }
        routingContext.response().setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.horizon.manager.error+json")
                .end(Json.encode(errors));
                }

    private void endResponseWithGenericError(final RoutingContext routingContext) {
        // Uses the status set by fail(statusCode). For example, 404 gives code "404" with message
        // "Not Found", while 499, unknown to Response.Status, uses "499" as the message too.
        final int statusCode = routingContext.statusCode();
        final String statusCodeAsString = String.valueOf(statusCode);
        final Optional<Response.Status> responseStatus = Optional
                .ofNullable(Response.Status.fromStatusCode(statusCode));
        final String message = responseStatus.map(Response.Status::getReasonPhrase)
                .orElse(statusCodeAsString);
        if (statusCode >= Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
            logger.error("Unexpected exception: 5XX status_code {} thrown without an exception", statusCode);
                    } else {
            logger.warn("Request failed without exception, status_code: {}", statusCode);
                    }
        routingContext.response().setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.horizon.manager.error+json")
                .end(Json.encode(new Errors(new com.vmware.vidm.common.media.Error(statusCodeAsString, message))));
                    }

    @SuppressWarnings("rawtypes")
	protected int getStatusCode(RoutingContext routingContext, @Nonnull final Throwable throwable) {
        // Precedence: the status carried by WebApplicationException, then by Vert.x HttpException,
        // then the context's own status if it is 400 or more, else 500. A context status of 200,
        // for example, gives 500.
        if (throwable instanceof WebApplicationException) {
            return ((WebApplicationException) throwable).getStatusCode();
                } else if (throwable instanceof HttpException) {
            return ((HttpException) throwable).getStatusCode();
        } else if (routingContext.statusCode() >= 400) {
            // Only 4xx and 5xx codes are taken as error statuses
            return routingContext.statusCode();
                }
        return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
            }

    protected Errors toErrorMessage(@Nonnull final Throwable throwable) {
        // Falls back to US English when no request context is bound to the current thread or it
        // has no locale.
        final Locale locale = Optional.ofNullable(RequestContextThreadLocal.get())
                .map(RequestContext::getLocale).orElse(Locale.US);
        if (throwable instanceof WebApplicationException) {
            // Unwraps WebApplicationException so the body describes its cause rather than the
            // wrapper.
            return converter.toMedia(throwable.getCause(), locale);
        }
        return converter.toMedia(throwable, locale);
            }
}
