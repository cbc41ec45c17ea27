/*
 * Serves admin-only HTTP GET endpoints, scoped to a tenant and a directory configuration id, that
 * report LDAP sync executions: the last one, one by id, a page of all of them, and a page of the
 * users or groups one execution synced. Each handler asks LdapSyncExecutionService for data
 * asynchronously, converts the result with SyncExecutionMapper into a media object, and writes it
 * straight to the Vert.x RoutingContext, so the returned future carries no value and only signals
 * completion. The three paged handlers first run ConnectorSyncRequestValidator on the inherited
 * executor and only then build a Pageable through fromStartIndex. Failures in any stage flow into
 * one exceptionally handler that maps known exception types to HTTP statuses.
 */
package com.vmware.vidm.usergroup.resource.dirsync;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionGroupList;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionList;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionUserList;
import com.vmware.vidm.usergroup.mapper.mapstruct.SyncExecutionMapper;
import com.vmware.vidm.usergroup.model.exceptions.syncexecution.SyncExecutionNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.connector.sync.ConnectorSyncRequestValidator;
import com.vmware.vidm.usergroup.resource.connector.sync.InvalidPaginationException;
import com.vmware.vidm.usergroup.service.broker.connector.LdapSyncExecutionService;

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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.hibernate.validator.constraints.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Directory sync APIs
 *
 * Provides an API to get details of various sync executions
 * and the results of those executions, the users and groups
 * synced during a particular execution
 *
 */
@Component
@Path("/usergroup/ldap/sync/{directoryConfigId}/")
@Tags({
        @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
        @Tag(name = "directorySync", description = "Endpoints for LDAP managing sync executions")
})
@RolesAllowed({"admin"})
public class DirectorySyncResultsResource extends AbstractBaseResource {

    // Source of sync executions and of the users and groups they synced; every call used here
    // returns a CompletableFuture that the handlers chain on.
    private final LdapSyncExecutionService ldapSyncExecutionService;
    // Converts service results into the response media types; it is called inside thenAccept, so
    // an exception while mapping also reaches the exceptionally handler.
    private final SyncExecutionMapper syncExecutionMapper;
    // Checks start and size before any query is made; the paged handlers map an
    // InvalidPaginationException from anywhere in their chain to 400 Bad Request.
    private final ConnectorSyncRequestValidator connectorSyncRequestValidator;

    // All three collaborators are injected by Spring and held in final fields, so this class adds
    // no per-request state to the shared resource instance.
    @Autowired
    public DirectorySyncResultsResource(LdapSyncExecutionService ldapSyncExecutionService, SyncExecutionMapper syncExecutionMapper,
                                   ConnectorSyncRequestValidator connectorSyncRequestValidator) {
        this.ldapSyncExecutionService = ldapSyncExecutionService;
        this.syncExecutionMapper = syncExecutionMapper;
        this.connectorSyncRequestValidator = connectorSyncRequestValidator;
    }

    // Resolves the newest execution for the directory, passing expanded to the service unchanged.
    // The response is written to routingContext rather than returned, which is why the method
    // yields CompletableFuture<Void>.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.ldapsyncexecution+json")
    @Path("/last")
    @Operation(summary = "Endpoint to get the status of last sync.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful. Last sync status returned.",
                    content = @Content(schema = @Schema(implementation = SyncExecutionMedia.class))),
            @ApiResponse(responseCode = "404", description = "Invalid directory sync request. Directory id or last sync does not exist")
    })
    public CompletableFuture<Void> getLastSync(@Parameter(hidden = true) RoutingContext routingContext,
                                               @Parameter(hidden = true) @TenantId  final String tenantId,
                                               @Parameter(required = true, description = "Id of the DirectoryConfig.")
                                               @PathParam("directoryConfigId") UUID directoryConfigId,
                                               @Parameter(description = "Return alert details")
                                               @QueryParam("expanded") final boolean expanded) {
        // An empty Optional becomes SyncExecutionNotFoundException.withLast, which skips
        // thenAccept and lands in exceptionally, where it is mapped to 404 Not Found; other
        // exceptions reach fail with no mapping. The type string repeats the @Produces value
        // because the body is written by hand through the Vert.x Response, and since jakarta
        // Response is imported only for its Status values, the Vert.x class has to be written
        // fully qualified.
        return ldapSyncExecutionService.getLast(tenantId, directoryConfigId, expanded)
                .thenApply(optionalLdapSyncExecution ->
                        optionalLdapSyncExecution.orElseThrow(SyncExecutionNotFoundException::withLast))
            .thenAccept(syncExecution -> com.vmware.vidm.common.vertx.Response.create()
                    .type("application/vnd.vmware.vidm.usergroup.ldapsyncexecution+json")
                    .entity(syncExecutionMapper.toSyncExecutionMedia(syncExecution))
                    .end(routingContext))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(SyncExecutionNotFoundException.class,
                            Response.Status.NOT_FOUND)::fail);
    }

    // Same flow as getLastSync, but looks up one execution by syncExecutionUuid under the given
    // directory.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.ldapsyncexecution+json")
    @Path("/executions/{id}")
    @Operation(summary = "Endpoint to get the status of a sync by id.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful. Sync status returned.",
                    content = @Content(schema = @Schema(implementation = SyncExecutionMedia.class))),
            @ApiResponse(responseCode = "404", description = "Not found. Directory id or sync id does not exist")
    })
    public CompletableFuture<Void> getSyncExecution(@Parameter(hidden = true) RoutingContext routingContext,
                                               @Parameter(hidden = true) @TenantId  final String tenantId,
                                               @Parameter(required = true, description = "Id of the DirectoryConfig.")
                                               @PathParam("directoryConfigId") UUID directoryConfigId,
                                               @PathParam("id") UUID syncExecutionUuid,
                                               @Parameter(description = "Return alert details")
                                               @QueryParam("expanded") final boolean expanded) {
        // The not-found exception is built in a supplier carrying syncExecutionUuid, so it is only
        // created when the Optional is empty; the 404 mapping is the same as for the last sync.
        return ldapSyncExecutionService.get(tenantId, directoryConfigId, syncExecutionUuid, expanded)
            .thenApply(optionalLdapSyncExecution ->
                optionalLdapSyncExecution.orElseThrow(() -> SyncExecutionNotFoundException.withSyncExecutionId(syncExecutionUuid)))
            .thenAccept(syncExecution -> com.vmware.vidm.common.vertx.Response.create()
                .type("application/vnd.vmware.vidm.usergroup.ldapsyncexecution+json")
                .entity(syncExecutionMapper.toSyncExecutionMedia(syncExecution))
                .end(routingContext))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(SyncExecutionNotFoundException.class,
                        Response.Status.NOT_FOUND)::fail);
    }

    // Returns one page of executions for the directory. @Range declares start as 0 or more and
    // size as 0 to 1000, and the explicit validator call still runs first, so pagination errors
    // come back as 400 before the service is touched.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.ldapsyncexecution.list+json")
    @Path("/executions")
    @Operation(summary = "Endpoint to get all sync execution statuses")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful. All sync statuses returned.",
                    content = @Content(schema = @Schema(implementation = SyncExecutionList.class))),
            @ApiResponse(responseCode = "404", description = "Not found. Directory id or sync id does not exist")
    })
    public CompletableFuture<Void> getAllSyncExecutions(@Parameter(hidden = true) RoutingContext routingContext,
                                               @Parameter(hidden = true) @TenantId  final String tenantId,
                                               @Parameter(required = true, description = "Id of the DirectoryConfig.")
                                               @PathParam("directoryConfigId") UUID directoryConfigId,
                                               @Parameter(required = true, description = "The 0-based index of the first result in the current set of list results.")
                                               @Range(min = 0, max = Integer.MAX_VALUE, message = "invalid.page.start.index")
                                               @QueryParam("start") final Integer startIndex,
                                               @Parameter(required = true, description = "The number of users returned in a list response.")
                                               @Range(min = 0, max = 1000, message = "invalid.page.size")
                                               @QueryParam("size") final Integer pageSize) {

        // Validation runs through runAsync on the inherited executor, and thenCompose starts the
        // query only if it returns normally; if it throws, the query and thenAccept are skipped
        // and the failure goes to exceptionally. fromStartIndex is called inside thenCompose, so
        // its division by pageSize only happens for parameters the validator accepted. Example:
        // start=40, size=20 reaches the service as a Pageable with page 2, size 20 and offset 40.
        return CompletableFuture.runAsync(() ->
                connectorSyncRequestValidator.validatePaginationParameters(startIndex, pageSize), executor)
                .thenCompose(ignored ->
                        ldapSyncExecutionService.getAll(tenantId, directoryConfigId, fromStartIndex(startIndex, pageSize)))
                .thenAccept(syncExecutionList -> com.vmware.vidm.common.vertx.Response.create()
                    .type("application/vnd.vmware.vidm.usergroup.ldapsyncexecution.list+json")
                    .entity(syncExecutionMapper.toSyncExecutionList(syncExecutionList))
                    .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(SyncExecutionNotFoundException.class,
                            Response.Status.NOT_FOUND)
                    .withMapping(InvalidPaginationException.class,
                            Response.Status.BAD_REQUEST)::fail);
    }

    // Pages through the users recorded for one execution, using the same validate, query, map and
    // write sequence as getAllSyncExecutions, with syncExecutionUuid added to the service call.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.ldapsyncexecutionuser.list+json")
    @Path("/executions/{id}/users")
    @Operation(summary = "Endpoint to get users synced during a specific execution")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful. Users returned.",
                    content = @Content(schema = @Schema(implementation = SyncExecutionUserList.class))),
            @ApiResponse(responseCode = "404", description = "Not found. Directory id or sync id does not exist")
    })
    public CompletableFuture<Void> getSyncExecutionUsers(@Parameter(hidden = true) RoutingContext routingContext,
                                               @Parameter(hidden = true) @TenantId  final String tenantId,
                                               @Parameter(required = true, description = "Id of the DirectoryConfig.")
                                               @PathParam("directoryConfigId") UUID directoryConfigId,
                                               @PathParam("id") UUID syncExecutionUuid,
                                               @Parameter(required = true, description = "The 0-based index of the first result in the current set of list results.")
                                               @Range(min = 0, max = Integer.MAX_VALUE, message = "invalid.page.start.index")
                                               @QueryParam("start") final Integer startIndex,
                                               @Parameter(required = true, description = "The number of users returned in a list response.")
                                               @Range(min = 0, max = 1000, message = "invalid.page.size")
                                               @QueryParam("size") final Integer pageSize) {
        // A SyncExecutionNotFoundException in this chain is mapped to 404, matching the documented
        // response for an unknown directory or execution id, and InvalidPaginationException is
        // mapped to 400.
        return CompletableFuture.runAsync(() ->
                connectorSyncRequestValidator.validatePaginationParameters(startIndex, pageSize), executor)
                .thenCompose(ignored ->
                        ldapSyncExecutionService.getSyncUsers(tenantId, directoryConfigId, syncExecutionUuid, fromStartIndex(startIndex, pageSize)))
            .thenAccept(syncExecutionUserList -> com.vmware.vidm.common.vertx.Response.create()
                    .type("application/vnd.vmware.vidm.usergroup.ldapsyncexecutionuser.list+json")
                    .entity(syncExecutionMapper.toSyncExecutionUserList(syncExecutionUserList))
                    .end(routingContext))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(SyncExecutionNotFoundException.class,
                            Response.Status.NOT_FOUND)
                    .withMapping(InvalidPaginationException.class,
                            Response.Status.BAD_REQUEST)::fail);
    }

    // Mirror of getSyncExecutionUsers for groups: only the service call, mapper method and media
    // type differ, so a change to the paging flow has to be made in all three paged handlers to
    // keep them consistent.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.ldapsyncexecutiongroup.list+json")
    @Path("/executions/{id}/groups")
    @Operation(summary = "Endpoint to get groups synced during a specific execution")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful. Groups returned.",
                    content = @Content(schema = @Schema(implementation = SyncExecutionGroupList.class))),
            @ApiResponse(responseCode = "404", description = "Not found. Directory id or sync id does not exist")
    })
    public CompletableFuture<Void> getSyncExecutionGroups(@Parameter(hidden = true) RoutingContext routingContext,
                                               @Parameter(hidden = true) @TenantId  final String tenantId,
                                               @Parameter(required = true, description = "Id of the DirectoryConfig.")
                                               @PathParam("directoryConfigId") UUID directoryConfigId,
                                               @PathParam("id") UUID syncExecutionUuid,
                                               @Parameter(required = true, description = "The 0-based index of the first result in the current set of list results.")
                                               @Range(min = 0, max = Integer.MAX_VALUE, message = "invalid.page.start.index")
                                               @QueryParam("start") final Integer startIndex,
                                               @Parameter(required = true, description = "The number of groups returned in a list response.")
                                               @Range(min = 0, max = 1000, message = "invalid.page.size")
                                               @QueryParam("size") final Integer pageSize) {
        // Each stage depends on the one before it: the mapper only sees a fully loaded group list,
        // and the response is ended by thenAccept on success; otherwise fail receives the
        // exception from whichever stage threw.
        return CompletableFuture.runAsync(() ->
                connectorSyncRequestValidator.validatePaginationParameters(startIndex, pageSize), executor)
                .thenCompose(ignored ->
                        ldapSyncExecutionService.getSyncGroups(tenantId, directoryConfigId, syncExecutionUuid, fromStartIndex(startIndex, pageSize)))
                .thenAccept(syncExecutionGroupList -> com.vmware.vidm.common.vertx.Response.create()
                    .type("application/vnd.vmware.vidm.usergroup.ldapsyncexecutiongroup.list+json")
                    .entity(syncExecutionMapper.toSyncExecutionGroupList(syncExecutionGroupList))
                    .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(SyncExecutionNotFoundException.class,
                            Response.Status.NOT_FOUND)
                    .withMapping(InvalidPaginationException.class,
                        Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * start is the 0-based index of the first result, which PageRequest.of would take as a page
     * number and multiply by the size; this request keeps start itself as the offset.
     */
    private static Pageable fromStartIndex(int startIndex, int pageSize) {
        // Example: start=25, size=10 gives page 25 / 10 = 2; a plain PageRequest would report
        // offset 2 * 10 = 20, while this one reports 25, so starts that are not a multiple of the
        // size are honoured. getPageNumber still reports the truncated page 2.
        return new PageRequest(startIndex / pageSize, pageSize, Sort.unsorted()) {
            @Override
            public long getOffset() {
                // Only getOffset is overridden, so code reading the offset gets the exact start,
                // while code using page number and size sees the rounded-down page.
                return startIndex;
            }
        };
    }

}
