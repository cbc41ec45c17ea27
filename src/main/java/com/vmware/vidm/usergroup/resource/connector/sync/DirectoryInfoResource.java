/*
 * Serves two read-only GET endpoints that let a connector pull a directory's groups or users for
 * differential sync. Each request first resolves the directory by tenant and id through
 * DirectoryService. It then asks GroupService or UserService for records keyed by the directory's
 * internal id, converts them to SyncGroup or SyncUser, and writes them as JSON. The whole path is
 * one CompletableFuture chain: a missing directory cuts it short with DirectoryNotFoundException,
 * and the trailing exceptionally handler turns failures into error replies. The three services are
 * injected once and held in final fields, and no other state is kept between requests.
 */
package com.vmware.vidm.usergroup.resource.connector.sync;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.UserService;
import com.vmware.vidm.usergroup.service.bulksync.convertors.GroupConvertor;
import com.vmware.vidm.usergroup.service.bulksync.convertors.UserConvertor;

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

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a fresh instance each time the container is asked for this bean. Callers
 * need the admin role and the dm:read action.
 */
@Component
@Path(value = "/usergroup/directories/{id}")
@Scope("prototype")
@RolesAllowed("admin")
@ProtectedApi(resource = "*", actions = "dm:read")
@Tag(name = "directories",
     description = "Endpoints for connectors to retrieve information to perform differential sync")
public class DirectoryInfoResource extends AbstractBaseResource {
    /**
     * Resolves the path UUID to a directory record. The group and user lookups key on that
     * record's internal id, not on the UUID from the path.
     */
    private final DirectoryService directoryService;
    /**
     * Supplies the user records that the users endpoint pages and converts.
     */
    private final UserService userService;
    /**
     * Supplies the group records that the groups endpoint converts in full.
     */
    private final GroupService groupService;

    /**
     * Spring constructor injection. All three collaborators come in here, and the fields are
     * final, so they are fixed for the life of the bean.
     */
    @Autowired
    public DirectoryInfoResource(final DirectoryService directoryService, final UserService userService,
                                 final GroupService groupService) {
        this.directoryService = directoryService;
        this.userService = userService;
        this.groupService = groupService;
    }

    /**
     * Resolves to /usergroup/directories/{id}/groups. There are no paging parameters, so the reply
     * carries every group of the directory in one list.
     */
    @Path("/groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(summary = "Get all sync groups for a specific directory")
    @ApiResponses({
            // These annotations only document the API for Swagger. The status actually sent comes
            // from the handler chain in the method body.
            @ApiResponse(
                    responseCode = "200",
                    description = "Returns all the sync groups for a directory."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Directory not found in the system."
            )
    })
    public CompletableFuture<Void> getSyncGroupsForDirectory(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Id of the directory.")
            @PathParam("id") UUID directoryId) {

        // An empty Optional from the directory lookup becomes DirectoryNotFoundException. The
        // failure handler below maps that to 404. Any other exception reaches the same handler
        // with no mapping of its own.
        return directoryService.get(tenantId, directoryId)
                               .thenApply(optionalDirectory -> optionalDirectory.orElseThrow(() ->
                                       DirectoryNotFoundException.withId(directoryId.toString()))
                               ).thenCompose(directory -> groupService.getAllByTenantIdAndDirectoryId(tenantId, directory.getInternalId())
                               ).thenAccept(groups -> {
                                   // Runs only once the directory exists. The 200 body is the JSON
                                   // array of the directory's sync groups.
                                   returnSyncGroupSuccessfulResponse(routingContext,
                                           groups.stream().map(GroupConvertor::toSyncGroup).collect(Collectors.toList()));
                               }).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                                                                      .withMapping(DirectoryNotFoundException.class,
                                                                                                   Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Resolves to /usergroup/directories/{id}/users. Unlike the groups endpoint it takes optional
     * start and size query parameters, and when both are absent the whole user list is returned.
     */
    @Path("/users")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(summary = "Get all sync users for a specific directory")
    @ApiResponses({
            // Documentation only. A 400 for a negative start or size is also sent by the handler
            // even though it is not listed here.
            @ApiResponse(
                    responseCode = "200",
                    description = "Returns the sync users for a directory."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Directory not found in the system."
            )
    })
    public CompletableFuture<Void> getSyncUsersForDirectory(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Id of the directory.")
            @PathParam("id") UUID directoryId,
            @Parameter(description = "The 0-based index of the first result in the current set of list results.")
            @QueryParam("start") final Integer startIndex,
            @Parameter(description = "The number of users returned in a list response.")
            @QueryParam("size") final Integer pageSize,
            @Parameter(description = "Is User's photo attribute required in the User resource returned.")
            @QueryParam("photoSync") final boolean isPhotoSync
    ) {

        // The lookup works the same way as for groups: a missing directory gives 404, and
        // otherwise the reply is 200.
        return directoryService.get(tenantId, directoryId)
                               .thenApply(optionalDirectory -> optionalDirectory.orElseThrow(() ->
                                       DirectoryNotFoundException.withId(directoryId.toString()))
                               ).thenCompose(directory -> userService.getAllByTenantIdAndDirectoryId(tenantId, directory.getInternalId())
                               ).thenAccept(users -> {
                                   // Either bound may be null, which means no bound, and only
                                   // negative values are rejected: start=-1 fails, while
                                   // start=null with size=0 passes and gives an empty list. For
                                   // example, with 12 users, start=10 and size=5, skip(10) leaves
                                   // 2 and limit(5) keeps both, so users 11 and 12 are returned.
                                   // This check runs after the user fetch has finished.
                                   if ((startIndex != null && startIndex < 0) || (pageSize != null && pageSize < 0)) {
                                       // Thrown inside the stage, so it completes the returned
                                       // future exceptionally instead of leaving the method. The
                                       // exceptionally mapping then turns it into 400 Bad Request.
                                       throw new InvalidPaginationException();
                                   }
                                   // The 200 body is the JSON array of the directory's sync users,
                                   // the page from start of size when they are given.
                                   returnSyncUserSuccessfulResponse(routingContext, users.stream()
                                           .skip(startIndex == null ? 0 : startIndex)
                                           .limit(pageSize == null ? Long.MAX_VALUE : pageSize)
                                           .map(UserConvertor::toSyncUser).collect(Collectors.toList()));
                               }).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                                                                      .withMapping(DirectoryNotFoundException.class,
                                                                                                   Response.Status.NOT_FOUND)
                                                                                      .withMapping(InvalidPaginationException.class,
                                                                                                   Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Writes a 200 JSON reply and ends the routing context. Call it at most once per request,
     * because a Vert.x response cannot be ended twice.
     */
    private void returnSyncGroupSuccessfulResponse(RoutingContext routingContext, List<SyncGroup> syncGroups) {
        // The builder chain sets status, content type and body, and end writes the reply to the
        // client. An empty group list still yields status 200.
        com.vmware.vidm.common.vertx.Response.create()
                                             .status(200)
                                             .type(MediaType.APPLICATION_JSON)
                                             .entity(syncGroups)
                                             .end(routingContext);
    }

    /**
     * Same as the group reply but typed for sync users. Keep the two in step if the reply format
     * changes.
     */
    private void returnSyncUserSuccessfulResponse(RoutingContext routingContext, List<SyncUser> syncUsers) {
        // The list arrives already sliced, in the order userService returned it after skip and
        // limit, and is written as the body with status 200.
        com.vmware.vidm.common.vertx.Response.create()
                                             .status(200)
                                             .type(MediaType.APPLICATION_JSON)
                                             .entity(syncUsers)
                                             .end(routingContext);
    }
}
