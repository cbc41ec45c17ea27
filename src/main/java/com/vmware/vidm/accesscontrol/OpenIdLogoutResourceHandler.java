/*
 * Handles failures on the OpenID logout route. When the failure, or its direct cause, is an
 * OpenIdPostLogoutRedirectUrlException, the browser is sent with a 302 to this server's
 * /federation/auth/logout path, built by AccessControlUriHelper from the current request. Any
 * other failure, and a request with no failure at all, is passed on with next(), so a later
 * handler must deal with it.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.OpenIdPostLogoutRedirectUrlException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.helpers.VidmUriBuilder;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenIdLogoutResourceHandler extends AbstractRoutingContextHandler {
    private static final Logger logger = LoggerFactory.getLogger(OpenIdLogoutResourceHandler.class);

    public static final String FEDERATION_AUTH_LOGOUT = "/federation/auth/logout";

    /**
     * Field-injected, so Spring sets it after construction; it is only used inside doHandle.
     */
    @Autowired
    private AccessControlUriHelper uriHelper;

    @Override
    protected void doHandle(RoutingContext routingContext) {
        Throwable throwable = routingContext.failure();
        throwable = ExceptionUtils.cleanse(throwable);
        if (throwable == null) { // There was no exception
            routingContext.next();
            return;
        }

        logger.debug("Logout request returned with an error.", throwable);
        // The cause is checked as well, so a logout exception wrapped once in another exception is
        // still caught; deeper wrapping is not inspected.
        if (throwable instanceof OpenIdPostLogoutRedirectUrlException ||
            throwable.getCause() instanceof OpenIdPostLogoutRedirectUrlException) {
            VidmUriBuilder vidmUriBuilder = uriHelper.aVidmUriBuilder(routingContext)
                    .withPath(FEDERATION_AUTH_LOGOUT);
            logger.debug("Logging out to {} : ", vidmUriBuilder.build());
            doRedirect(routingContext, vidmUriBuilder.build().toString());
        } else {
            log.debug("Routing request to parent handler");
            //Pass on to parent error handler
            routingContext.next();
        }
    }

    private void doRedirect(final RoutingContext routingContext, final String redirectUrl) {
        logger.info("Redirecting to {}", redirectUrl);
        // Sets status 302 and Location, then ends the response, so nothing else may write to it.
        routingContext.response().setStatusCode(Response.Status.FOUND.getStatusCode()).putHeader("Location", redirectUrl).end();
    }
}
