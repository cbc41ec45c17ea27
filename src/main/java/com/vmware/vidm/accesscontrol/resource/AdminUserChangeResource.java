/*
 * Handles a service-token notification that lists admin user ids whose group membership changed,
 * and evicts each user's cached access rules. The request media holds a raw JSON string.
 * parseDocuments turns it into AdminUserChangeRequestTO on the executor, then one removeRules call
 * is made per user id, and the combined future decides when the 200 goes out. Invalid JSON ends as
 * 400 and CachePersistenceException ends as 503.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.AdminUserChangeRequestMedia;
import com.vmware.vidm.accesscontrol.AdminUserChangeRequestTO;
import com.vmware.vidm.accesscontrol.RulesCacheService;
import com.vmware.vidm.accesscontrol.cache.CachePersistenceException;
import com.vmware.vidm.accesscontrol.cache.CacheUtils;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * There is no RolesAllowed here. Access is governed by the ServiceToken annotation on the handler
 * method.
 */
@Component
@Path("/acs/notify/usergroupchange")
@Tag(name = "notify/usergroupchange", description = "Receives and processes notification for user group changes to admin users")
public class AdminUserChangeResource extends AbstractBaseResource {
    /**
     * The message key carried by the 400 that parseDocuments raises for JSON that cannot be read.
     */
    private static final String USER_CHANGE_MESSAGE_INVALID = "user.change.message.invalid";
    private Logger log = LoggerFactory.getLogger(AdminUserChangeResource.class);
    /**
     * Field-injected cache service. Rules are removed through it, one cache key per user.
     */
    @Autowired
    private RulesCacheService ruleCacheService;
    /**
     * One static ObjectMapper shared by all requests. Jackson allows concurrent readValue calls on
     * a mapper that is not reconfigured afterwards.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * ServiceToken marks this as a service-to-service endpoint, matching the 401 described for
     * callers that are not service clients.
     */
    @POST
    @ServiceToken
    @Consumes("application/vnd.vmware.horizon.manager.messaging.message+json")
    @Operation(summary = "Receives and processes notification for user group changes to admin users")
    @RequestBody(required = true, content = {
            @Content(mediaType = "application/vnd.vmware.horizon.manager.messaging.message+json", schema = @Schema(implementation = AdminUserChangeRequestMedia.class))})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Action is successfully applied on the list of user Ids.",
                    content = @Content(schema = @Schema(implementation = Response.class))),
            @ApiResponse(responseCode = "401", description = "The caller is not a SERVICE client with admin permissions"),
            @ApiResponse(responseCode = "503", description = "Cache service is not available.")
    })
    public CompletableFuture<Void> processAdminUsersChange(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(description = "Admin user Ids list", required = true)
                    AdminUserChangeRequestMedia adminUserMedia) {
        log.debug("Got the list of userGroup changes.");

        // The body is parsed first, so no cache entry is touched when the JSON is invalid. For
        // tenant "t1" and ids [u1, u2], removeRules runs with getKey("t1", user, "u1") and
        // getKey("t1", user, "u2"). A repeated id produces a repeated removeRules call for the
        // same key.
        return parseDocuments(adminUserMedia.getRawAdminUserChangeRequestTO())
                .thenComposeAsync(adminUserChangeRequestTO -> CompletableFutures.allOf(adminUserChangeRequestTO.getAdminUserIds()
                        .stream().map(userId -> ruleCacheService.removeRules(CacheUtils.getKey(adminUserChangeRequestTO.getTenantId(),
                                SubjectType.user, userId))).collect(Collectors.toList())), executor)
                .thenAcceptAsync(listOfBool -> Response.ok().end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(CachePersistenceException.class, jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE)::fail);
    }

    /**
     * Parsing runs on the executor like the other stages. Malformed JSON becomes a 400
     * carrying the message key.
     */
    private CompletableFuture<AdminUserChangeRequestTO> parseDocuments(@Nonnull final String message) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Any IOException from Jackson, such as malformed syntax or a field it cannot map,
                // is caught below.
                return objectMapper.readValue(message, AdminUserChangeRequestTO.class);
            } catch (IOException e) {
                log.error("Invalid json request in the message:", e);
                throw new WebApplicationException(jakarta.ws.rs.core.Response.Status.BAD_REQUEST,
                        new FormattableRuntimeException(USER_CHANGE_MESSAGE_INVALID, e));
            }
        }, executor);
    }
}
