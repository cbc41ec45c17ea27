/*
 * Serves a GET that returns the caller's own user record as a SCIM resource. The handler reads the
 * auth token stored in the routing context, turns its subject into a UUID, then starts the user
 * lookup and the tenant's attribute-definition lookup together. Once both complete, the user is
 * mapped and written on the inherited executor, with a Location header built from the request. A
 * missing or malformed token ends the request with 400; a UserNotFoundException becomes 404, and
 * other failures go through the shared failure response.
 */
package com.vmware.vidm.usergroup.resource.scim2;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.mapper.mapstruct.ScimUserMapper;
import com.vmware.vidm.usergroup.model.exceptions.user.UserNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.util.UriHelper;
import com.vmware.vidm.usergroup.scim2.user.UserMedia;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Path("/usergroup/scim/v2/Me")
@RolesAllowed({ "user" })
@Tags({ @Tag(name = "scim2", description = "Identity Broker API Endpoints for SCIM 2.0 operations"),
        @Tag(name = "me", description = "Endpoints for Me SCIM operations based on the SCIM specification: https://www.rfc-editor.org/rfc/rfc7644") })
public class MeScimResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(MeScimResource.class);
    // Fixed flag handed to userService.get on every call, so this endpoint never varies it per
    // request.
    private static final boolean INCLUDE_MEMBERSHIPS = true;

    // Builds the Location header from the incoming request's context; the qualifier selects the
    // usergroup-specific helper bean.
    @Autowired
    @Qualifier("uriHelperUsergroup")
    private UriHelper uriHelper;
    @Autowired
    private ScimUserMapper userMapper;
    @Autowired
    private UserService userService;
    // Only getUserAttributeDefinitions is called on it, and the response waits for that future as
    // well as the user lookup.
    @Autowired
    private AttributeDefinitionAliasService userAttributeDefinitionService;

    // Returns a future that completes once a response has been ended on the routing context. The
    // rate-limit use case key "scim2-get" is shared by name with whatever else uses that key.
    @GET
    @Produces({ "application/scim+json" })
    @Operation(summary = "Get the currently authenticated user", description = "This endpoint is responsible for fetching the currently authenticated user. "
            +
            "For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.11.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The authenticated user was successfully fetched.", content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = UserMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
            @ApiResponse(responseCode = "404", description = "The user was not found."),
    })
    @RateLimited(useCase = "scim2-get")
    public CompletableFuture<Void> getMe(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId) {
        // Yields null when nothing was stored under "token" for this request, which the next check
        // turns into a 400.
        AuthToken authToken = routingContext.get("token");
        if (authToken == null) {
            log.debug("Auth token not presented");
            // The 400 is written through runAsync on the same executor as the success path, so
            // every outcome reaches the caller as a future completed after the response ends.
            return CompletableFuture.runAsync(
                    () -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.BAD_REQUEST)
                            .end(routingContext),
                    executor);
        }
        UUID userId;
        try {
            // The token's subject (the user's id; its user_id claim is the legacy row id) must be a
            // UUID string. A malformed value ends the request with 400 before any service call is made.
            userId = UUID.fromString(authToken.getSubject());
        } catch (IllegalArgumentException e) {
            // Logs the raw subject at debug level only; the response itself carries no detail.
            log.debug("Invalid user uuid in auth token - {}", authToken.getSubject());
            return CompletableFuture.runAsync(
                    () -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.BAD_REQUEST)
                            .end(routingContext),
                    executor);
        }
        // thenAcceptBothAsync runs the writer only when both lookups complete normally. If either
        // fails, exceptionally hands the error to the failure mapper, which sends 404 for
        // UserNotFoundException. For subject 3f2c…, Location becomes the Users path with that id
        // appended.
        return userService.get(tenantId, userId, INCLUDE_MEMBERSHIPS)
                .thenAcceptBothAsync(userAttributeDefinitionService.getUserAttributeDefinitions(tenantId),
                        (user, uadList) -> com.vmware.vidm.common.vertx.Response.ok()
                                .entity(userMapper.toScimResource(user, routingContext))
                                .type("application/scim+json")
                                .location(uriHelper.createVidmUriBuilder(routingContext)
                                        .withPath("/usergroup/scim/v2/Users").append(String.valueOf(userId))
                                        .build())
                                .end(routingContext),
                        executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

}
