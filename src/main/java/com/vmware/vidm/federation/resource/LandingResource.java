/*
 * Answers with a 302 redirect that sends the tenant's user either to a destination or to login, as
 * LandingService decides from the request context. The GET builds the request context and asks the
 * service for the target URI. When the tenant's alias differs from the tenant id in the request,
 * it moves that target's path onto the request's base URI before redirecting. The deprecated POST
 * reruns the same logic.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.LandingService;
import com.vmware.vidm.federation.resource.util.UriHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class represents landing resource for the tenant
 *
 */
@Component
@TokenValidationEnabled
@Path("/federation/landing")
@Tag(name = "landing", description = "The resource to redirect user to destination or login page")
public class LandingResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(LandingResource.class);

    /**
     * Given the resolved tenant id and the request context, it yields the URI to redirect to.
     */
    @Autowired
    private LandingService landingService;

    /**
     * Supplies the request's base URI when the redirect target has to be rebuilt for an aliased
     * tenant.
     */
    @Autowired
    private UriHelper uriHelper;

    @GET
    @Produces("text/plain")
    @Operation(summary = "Resolve destination if valid token, else login")
    @ApiResponse(
            responseCode = "302",
            description = "redirect to destination or login page")
    public CompletableFuture<Void> resolveDestinationOrLogin(@Parameter(hidden = true) RoutingContext routingContext,
                                                             @Parameter(hidden = true) @TenantId String tenantId) {
        // The alias is resolved on the calling thread, before the future chain, so anything this
        // call throws bypasses the exceptionally stage. Only the service call uses the resolved
        // id; the alias check below uses the raw tenantId.
        String resolvedTenantId = getTenantIdByAlias(tenantId);
        return CompletableFuture
                .supplyAsync(() -> requestContextHelper.getRequestContextBuilder(routingContext).build(), executor)
                .thenComposeAsync(context -> landingService.resolveDestinationOrLogin(resolvedTenantId, context), executor)
                .thenAcceptAsync(redirectPath -> {
                    // When the alias differs from the request's tenant (ignoring case), only the
                    // path of the service's URI is kept and appended to the request's base URI;
                    // its scheme, authority, query and fragment are dropped. For example, a target
                    // "/ui/start?x=1" becomes the base URI plus "/ui/start". Otherwise the
                    // service's URI is used unchanged.
                    String tenantAlias = tenantAliasService.getAliasByTenantId(tenantId);
                    URI redirectUri;
                    if (!tenantAlias.equalsIgnoreCase(tenantId)) {
                        redirectUri = UriBuilder.fromUri(uriHelper.getBaseUri(routingContext))
                            .path(redirectPath.getPath()).build();
                    }
                    else {
                        redirectUri = redirectPath;
                    }
                    log.debug("Redirect to {}, for tenant from request {}, resolved tenant {}",
                        redirectUri, tenantId, resolvedTenantId);
                    com.vmware.vidm.common.vertx.Response.create()
                            .status(Response.Status.FOUND)
                            .location(redirectUri)
                            .end(routingContext);},
                        executor)
                .exceptionally(exception -> handleResourceException(exception, routingContext));
    }

    /**
     * HTTP POST calls re-routed here restart login the same way as the GET endpoint.
     */
    @Deprecated
    @POST
    @Produces("text/plain")
    @Operation(summary = "Do not use. HTTP POST calls to old SAAS URIs are re-routed to this resource to restart login",
            hidden = true)
    @ApiResponse(responseCode = "302", description = "redirect to destination or login page")
    public CompletableFuture<Void> resolveDestinationOrLoginPost(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId) {
        // Delegates with the same routing context and tenant, so a POST gets exactly the redirect
        // a GET would.
        return resolveDestinationOrLogin(routingContext, tenantId);
    }
}
