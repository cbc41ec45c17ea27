/*
 * Handles every failure in the logout flow the same way, whatever its type: it logs the failure
 * and renders the branded detailed error page with status 500 and the logout unexpected-error key.
 * If that rendering fails, a bare 500 response is ended instead.
 */
package com.vmware.vidm.federation.exception.handler;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.ui.DetailedErrorRenderer;
import com.vmware.vidm.common.ui.model.DetailedErrorData;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * This Exception Handler is responsible for handling any exceptions that are encountered
 * during the logout flow.
 */
@Component
public class LogoutExceptionHandler extends AbstractFederationExceptionHandler {
    private static final Logger logger = LoggerFactory.getLogger(LogoutExceptionHandler.class);

    /**
     * Used both as the message key and as the third argument of DetailedErrorData, where the login
     * handler passes a context id.
     */
    public static final String UNEXPECTED_ERROR = "auth.logout.unexpected.error";

    private final DetailedErrorRenderer detailedErrorRenderer;

    @Autowired
    public LogoutExceptionHandler(
            @Qualifier("detailed-error-page-with-branding") DetailedErrorRenderer detailedErrorRenderer,
            @Qualifier("detailed-error-page-no-branding") DetailedErrorRenderer detailedErrorRendererWithNoBranding,
            MessageSource messageSource,
            MetricsPublisherUtil metricsPublisherUtil,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        // The unbranded renderer goes only to the superclass; this class renders with the branded
        // one.
        super(messageSource, detailedErrorRendererWithNoBranding, metricsPublisherUtil, executor);
        this.detailedErrorRenderer = detailedErrorRenderer;
    }

    @Override
    protected CompletableFuture<Void> handleFederationException(RoutingContext routingContext, Throwable cause) {
        logger.error("Unexpected error during logout", cause);
        DetailedErrorData detailedErrorData = new DetailedErrorData(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                UNEXPECTED_ERROR,
                UNEXPECTED_ERROR);
        return detailedErrorRenderer.render(routingContext, detailedErrorData)
                .exceptionally((ex) -> {
                    com.vmware.vidm.common.vertx.Response.create()
                            .status(Response.Status.INTERNAL_SERVER_ERROR)
                            .end(routingContext);
                    return null;
                });
    }
}
