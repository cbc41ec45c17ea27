/*
 * Serves one GET endpoint that returns a page of a single group's members, each mapped to a
 * directness value, for connector-driven differential sync. The request first validates start and
 * size on the inherited executor. It then asks DirectorySyncFetchOperations for the members with
 * directness of a one-element list holding the group's external id. It sorts that group's entries
 * by key, cuts one page, and writes it as a JSON object. Any failure along the chain goes to a
 * single exceptionally handler that maps GroupNotFoundException to 404 and
 * InvalidPaginationException to 400.
 */
package com.vmware.vidm.usergroup.resource.connector.sync;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.bulksync.DirectorySyncFetchOperations;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.hibernate.validator.constraints.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path(value = "/usergroup/sync/groups/{id}/memberswithdirectness")
@Scope("prototype")
@RolesAllowed("admin")
@ProtectedApi(resource = "*", actions = "dm:read")
@Tag(name = "sync", description = "Endpoint for connector to fetch group membership details for "
                                  + "differential sync")
@Validated
public class UserGroupMembershipResource extends AbstractBaseResource {
    /**
     * Checks start and size before any data is fetched. Whatever it throws becomes the failure of
     * the first stage, and the fetch is skipped.
     */
    private final ConnectorSyncRequestValidator connectorSyncRequestValidator;
    /**
     * Returns a map keyed by group external id, where each value maps a member id to its
     * directness string. The handler reads only the entry for the requested group.
     */
    private final DirectorySyncFetchOperations directorySyncFetchOperations;

    /**
     * Constructor injection. Both collaborators are fixed for the life of this prototype-scoped
     * bean.
     */
    @Autowired
    public UserGroupMembershipResource(final ConnectorSyncRequestValidator connectorSyncRequestValidator,
                                       final DirectorySyncFetchOperations directorySyncFetchOperations) {
        // The validator is kept for the first stage of each request.
        this.connectorSyncRequestValidator = connectorSyncRequestValidator;
        this.directorySyncFetchOperations = directorySyncFetchOperations;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(summary = "Get users for a specific group based on groupExternalId")
    @ApiResponses({
            // Swagger documentation only. The actual status codes come from the mappings in the
            // exceptionally handler.
            @ApiResponse(
                    responseCode = "200",
                    description = "Return users associated with a specific group."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Group does not found in the system."
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Pagination information is missing."
            )
    })
    public CompletableFuture<Void> getUserMembersWithDirectnessForProvisionedGroup(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Id of the directory.")
            @PathParam("id") UUID groupExternalId,
            @Parameter(required = true, description = "The 0-based index of the first result in the current set of list results.")
            @Range(min = 0, max = Integer.MAX_VALUE, message = "invalid.page.start.index")
            @QueryParam("start") final Integer startIndex,
            @Parameter(required = true, description = "The number of users returned in a list response.")
            @Range(min = 0, max = 1000, message = "invalid.page.size")
            @QueryParam("size") final Integer pageSize
    ) {
        // Validation runs on the inherited executor. If it throws, the future completes
        // exceptionally and thenAccept is skipped. For example, start=0 and size=0 end in
        // InvalidPaginationException and a 400, and start=null does the same.
        return CompletableFuture.runAsync(
                    () -> connectorSyncRequestValidator.validatePaginationParameters(startIndex, pageSize),
                    executor)
                .thenCompose(ignored -> directorySyncFetchOperations.getSyncGroupMembersWithDirectness(tenantId,
                        List.of(groupExternalId.toString()), null))
                .thenAccept(groups -> {
                   // Reached only after validation passed. The reply is 200 with a JSON object of
                   // the page of the group's members: member external id to directness.
                   Map<String, String> page = new LinkedHashMap<>();
                   // A group id missing from the fetched map gives an empty map, so the reply is
                   // an empty object rather than a 404. Sorting by key keeps the order stable
                   // across requests, so consecutive pages neither overlap nor skip members. For
                   // example, members d, b, a, c with start=1 and size=2 sort to a, b, c, d, then
                   // skip 1 and limit 2 keep b and c. The LinkedHashMap keeps that sorted order in
                   // the JSON.
                   groups.getOrDefault(groupExternalId.toString(), Map.of()).entrySet().stream()
                           .sorted(Map.Entry.comparingByKey()).skip(startIndex).limit(pageSize)
                           .forEach(member -> page.put(member.getKey(), member.getValue()));
                   // Reached only on the success path, so the reply is ended once per request.
                   returnSuccessfulResponse(routingContext, page);
                }).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                                                                      .withMapping(GroupNotFoundException.class,
                                                                                                   Response.Status.NOT_FOUND)
                                                                                       .withMapping(InvalidPaginationException.class,
                                                                                                            Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Writes a 200 JSON reply and ends the routing context, so it must run at most once per
     * request.
     */
    private void returnSuccessfulResponse(RoutingContext routingContext, Map<String, String> syncGroupMembership) {
        // Writes the page map as the JSON body with status 200. Its keys are member ids in
        // ascending order.
        com.vmware.vidm.common.vertx.Response.create()
                                             .status(200)
                                             .type(MediaType.APPLICATION_JSON)
                                             .entity(syncGroupMembership)
                                             .end(routingContext);
    }
}
