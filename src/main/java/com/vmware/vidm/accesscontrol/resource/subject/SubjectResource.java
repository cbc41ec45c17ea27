/*
 * Serves one endpoint that looks up a subject in a tenant by UUID and returns it as SubjectMedia.
 * The tenant is checked through TenantManagementService first. SubjectService then returns an
 * Optional, and SubjectMapper turns a present subject into the body written to the Vert.x
 * RoutingContext. The returned future completes once that reply, or a mapped error, has been sent.
 */
package com.vmware.vidm.accesscontrol.resource.subject;

import com.vmware.vidm.accesscontrol.SubjectService;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.SubjectConflictException;
import com.vmware.vidm.accesscontrol.exceptions.SubjectNotFoundFormattableException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.SubjectMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.subject.SubjectMedia;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/subject")
@Tag(name = "subjectUtil", description = "Operations for expanding subject info")
@RolesAllowed({"system", "admin"})
@Validated
public class SubjectResource extends AbstractBaseResource {

    // Finds the subject by tenant and id, returning an Optional that is empty when nothing
    // matches.
    private final SubjectService subjectService;
    // Turns the found subject into the media written as the reply body.
    private final SubjectMapper subjectMapper;
    // Checked before the subject lookup so an unknown tenant fails first.
    private final TenantManagementService tenantManagementService;

    // This is the only constructor, so Spring injects all three collaborators through it.
    public SubjectResource(
            SubjectService subjectService,
            SubjectMapper subjectMapper,
            final TenantManagementService tenantManagementService
    ) {
        this.subjectService = subjectService;
        this.subjectMapper = subjectMapper;
        this.tenantManagementService = tenantManagementService;
    }

    @GET
    @Path("{id}")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.subject+json")
    @Operation(summary = "Get subject type",
            description = "This endpoint retrieves information about the subject, specifically the type.",
            security = @SecurityRequirement(name = "admin"))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Subject successfully retrieved.", content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.subject+json", schema = @Schema(implementation = SubjectMedia.class))),
            @ApiResponse(responseCode = "404", description = "The subject was not found."),
            @ApiResponse(responseCode = "409", description = "The subject was found for multiple types.")
    })
    public CompletableFuture<Void> getSubject(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The id of the subject to retrieve", example = "83bdfb6d-4a96-459b-b119-1a09ca567ef4",
                    required = true)
            @PathParam("id") final UUID id
    ) {
        // An empty Optional becomes SubjectNotFoundFormattableException carrying the requested id.
        // Not-found therefore travels the same failure path as thrown errors and ends as 404.
        // SubjectConflictException becomes 409, and an unknown tenant becomes 404. No status is
        // set explicitly on the success reply.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> subjectService.getSubject(tenantId, id))
                .thenApply(optionalSubject -> optionalSubject.orElseThrow(() -> SubjectNotFoundFormattableException.withSubjectId(id)))
                .thenAccept(subject -> com.vmware.vidm.common.vertx.Response
                        .create()
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.subject+json")
                        .entity(subjectMapper.toSubjectMedia(subject))
                        .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(SubjectNotFoundFormattableException.class, Response.Status.NOT_FOUND)
                .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(SubjectConflictException.class, Response.Status.CONFLICT)
                ::fail);
    }
}
