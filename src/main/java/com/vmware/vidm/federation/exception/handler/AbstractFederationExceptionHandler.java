/*
 * Turns failed Vert.x routing contexts into rendered error pages. doHandle picks a handler from
 * the response status and the cleansed failure cause. Every handler defined here ends in
 * renderErrorPage, which publishes a metric and then renders a DetailedErrorData. If rendering
 * fails, it falls back to a bare status response. Any other failure goes to the subclass's
 * handleFederationException, and if that future fails the request ends with 500. The shared
 * MessageSource feeds both the converter given to the parent and getMessage.
 */
package com.vmware.vidm.federation.exception.handler;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.ui.DetailedErrorRenderer;
import com.vmware.vidm.common.ui.model.DetailedErrorData;
import com.vmware.vidm.common.vertx.exception.handler.DefaultExceptionHandler;
import com.vmware.vidm.common.vertx.exception.handler.FormattableExceptionConverter;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.federation.CustomResourceLoader;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.core.Response;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.context.MessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

abstract class AbstractFederationExceptionHandler extends DefaultExceptionHandler {
    /**
     * The handlers below pass these same keys as string literals, so editing a constant alone does
     * not change what they render.
     */
    public static final String INVALID_REQUEST_ERROR = "auth.login.invalid.request.error";
    public static final String REQUEST_SIZE_TOO_LARGE_ERROR = "auth.login.max.request.size.error";
    public static final String UNEXPECTED_ERROR = "unexpected.error";
    public static final String EXCEEDED_ALLOWED_NUMBER_OF_ATTEMPTS_ERROR = "exceeded.allowed.number.of.attempts";

    protected ContextPassingExecutor executor;

    private final MessageSource messageSource;
    private final DetailedErrorRenderer detailedErrorRendererWithoutBranding;
    private final MetricsPublisherUtil metricsPublisherUtil;

    protected AbstractFederationExceptionHandler(final MessageSource messageSource, final DetailedErrorRenderer detailedErrorRendererWithoutBranding,
                                               final MetricsPublisherUtil metricsPublisherUtil, final ContextPassingExecutor executor) {
        // The converter and getMessage share one MessageSource, so keys resolve the same way in
        // both.
        super(new FormattableExceptionConverter(messageSource));

        this.messageSource = messageSource;
        this.detailedErrorRendererWithoutBranding = detailedErrorRendererWithoutBranding;
        this.metricsPublisherUtil = metricsPublisherUtil;
        this.executor = executor;
    }

    /**
     * Runs after construction and swaps the loader only when the source is reloadable; any other
     * MessageSource type is left as it is.
     */
    @PostConstruct
    void setCustomResourceLoader() {
        if (this.messageSource instanceof ReloadableResourceBundleMessageSource) {
            ReloadableResourceBundleMessageSource source = (ReloadableResourceBundleMessageSource)this.messageSource;
            source.setResourceLoader(new CustomResourceLoader());
        }
    }

    /**
     * The order of checks matters. A 413 wins even when a failure is present. A 400 status or a
     * constraint violation comes next. Only then is a missing failure handled, so a 400 with no
     * exception still renders the bad-request page. The futures the handlers return are not
     * awaited here.
     */
    protected void doHandle(final RoutingContext routingContext) {
        if (routingContext.statusCode() == Response.Status.REQUEST_ENTITY_TOO_LARGE.getStatusCode()) {
            this.handleRequestSizeTooLarge(routingContext);
        } else {
            // Only the cleansed cause is used for the type checks; the null test below looks at
            // the raw failure.
            Throwable cause = ExceptionUtils.cleanseTop(routingContext.failure());
            if (routingContext.statusCode() == Response.Status.BAD_REQUEST.getStatusCode() || cause instanceof ConstraintViolationException) {
                log.error("Federation exception handler processing unexpected exception", cause);
                this.handleBadRequest(routingContext);
            } else {
                if (routingContext.failure() == null) {
                    this.handleFailuresWithNoException(routingContext);
                    return;
                }

                if (cause instanceof WebApplicationException) {
                    WebApplicationException webApplicationException = (WebApplicationException)cause;
                    // Only a 400 whose wrapped cause is formattable counts as a bad request. Any
                    // other WebApplicationException, including a 400 with a different cause,
                    // renders with its own status and the generic key.
                    if (webApplicationException.getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode() && (webApplicationException.getCause() instanceof MultiFormattableRuntimeException || webApplicationException.getCause() instanceof FormattableRuntimeException)) {
                        this.handleBadRequest(routingContext);
                        return;
                    }

                    this.handleWebApplicationException(routingContext, webApplicationException);
                } else {
                    // exceptionally only sees a failed returned future; an exception thrown
                    // synchronously by the subclass escapes this method.
                    this.handleFederationException(routingContext, cause).exceptionally((exception) -> {
                        return this.endWithInternalServerError(routingContext, exception);
                    });
                }
            }
        }
    }

    protected CompletableFuture<Void> handleBadRequest(final RoutingContext routingContext) {
        log.warn("Bad request, rejecting");
        return this.renderErrorPage(routingContext, Response.Status.BAD_REQUEST.getStatusCode(), "auth.login.invalid.request.error");
    }

    protected CompletableFuture<Void> handleWebApplicationException(final RoutingContext routingContext, final WebApplicationException webApplicationException) {
        log.warn("Web application exception in login handler", webApplicationException);
        return this.renderErrorPage(routingContext, webApplicationException.getStatusCode(), "unexpected.error");
    }

    protected CompletableFuture<Void> handleFailuresWithNoException(final RoutingContext routingContext) {
        log.warn("Routing context failed without an exception");
        // For example, status 429 gives the attempts key, while 503 gives the generic key, and the
        // page keeps the context's status either way.
        String message = routingContext.statusCode() == Response.Status.TOO_MANY_REQUESTS.getStatusCode() ? "exceeded.allowed.number.of.attempts" : "unexpected.error";
        return this.renderErrorPage(routingContext, routingContext.statusCode(), message);
    }

    protected CompletableFuture<Void> handleRequestSizeTooLarge(final RoutingContext routingContext) {
        log.warn("Request size too large, rejecting");
        return this.renderErrorPage(routingContext, Response.Status.REQUEST_ENTITY_TOO_LARGE.getStatusCode(), "auth.login.max.request.size.error");
    }

    /**
     * The metric is published before rendering for every status, so pages whose rendering fails
     * are still counted.
     */
    protected CompletableFuture<Void> renderErrorPage(final RoutingContext routingContext, final int statusCode, final String errorMessage) {
        this.metricsPublisherUtil.publishInvalidRequestExceptionMetric();
        // A fresh random UUID goes into each page. If rendering fails, the request ends with the
        // same status and no page, and the future completes normally with null.
        return this.detailedErrorRendererWithoutBranding.render(routingContext, new DetailedErrorData(statusCode, errorMessage, UUID.randomUUID().toString())).exceptionally(ex -> {
            com.vmware.vidm.common.vertx.Response.create().status(statusCode).end(routingContext);
            return null;
        });
    }

    protected abstract CompletableFuture<Void> handleFederationException(final RoutingContext routingContext, final Throwable cause);

    /**
     * Generic only so it fits the function type of exceptionally. It returns null, so the
     * recovered future completes normally.
     */
    private <T> T endWithInternalServerError(final RoutingContext context, final Throwable exception) {
        log.error("Failed to render ftl.", exception);
        com.vmware.vidm.common.vertx.Response.create().status(Response.Status.INTERNAL_SERVER_ERROR).end(context);
        return null;
    }

    protected String getMessage(final Locale locale, final String messageKey, @Nullable Object[] parameters) {
        // The key doubles as the default message, so an unknown key comes back unchanged instead
        // of throwing.
        return this.messageSource.getMessage(messageKey, parameters, messageKey, locale);
    }
}
