/*
 * Shared base for the login input endpoints. It injects the input consumer, service provider and
 * executor, answers GET on POST-only paths with a redirect to "/", and turns a failed future into
 * a routing failure for subclasses that chain handleException into exceptionally.
 */
package com.vmware.vidm.auth.common.resource;

import com.vmware.vidm.auth.common.AuthCommonServiceProvider;
import com.vmware.vidm.auth.common.AuthUserInputConsumer;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.swagger.v3.oas.annotations.Operation;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

abstract class AbstractAuthCommonUIResource {
    private static final Logger log = LoggerFactory.getLogger(AbstractAuthCommonUIResource.class);

    /**
     * Message key that subclasses use for a missing or blank context id.
     */
    protected static final String INVALID_LOGIN_PARAMETERS =
            "auth.login.invalid.input.parameters.error";

    @Autowired
    protected AuthUserInputConsumer authUserInputConsumer;

    @Autowired
    protected AuthCommonServiceProvider authCommonServiceProvider;

    @Autowired
    @Qualifier("authCommonExecutor")
    protected ContextPassingExecutor executor;

    /**
     * Sends 302 Found with Location "/" on the executor; the future completes after the response
     * is ended.
     */
    public CompletableFuture<Void> handleGetRequestToPostEndpoint(final RoutingContext routingContext) {
        return CompletableFuture.runAsync(() ->  {
            log.debug("Trying to GET a POST-only endpoint; redirecting to /");
            com.vmware.vidm.common.vertx.Response.create()
                    .status(Response.Status.FOUND)
                    .location(URI.create("/"))
                    .end(routingContext);
        }, executor);
    }

    /**
     * Gives each subclass path a GET handler, hidden from the OpenAPI document.
     */
    @GET
    @Operation(hidden = true)
    public CompletableFuture<Void> handleGetRequest(final RoutingContext routingContext) {
        return handleGetRequestToPostEndpoint(routingContext);
    }

    /**
     * Hands the throwable to routingContext.fail so the router's failure handling writes the
     * response. It then returns an already completed future, so the chain ends normally instead of
     * failing again.
     */
    public CompletableFuture<Void> handleException(final Throwable throwable,
                                                   final RoutingContext routingContext) {
        routingContext.fail(throwable);
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

}
