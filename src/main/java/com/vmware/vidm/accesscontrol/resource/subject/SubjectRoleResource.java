/*
 * Serves two PATCH endpoints that add or remove role assignments: one for a single subject named
 * in the path, one for many subjects in one body. Each handler first confirms the tenant through
 * TenantManagementService and converts the body into a service request with its mapper. It then
 * stamps that request with the upper-cased tenant id and passes it to RoleAssignmentService. The
 * reply is written directly to the Vert.x RoutingContext, and the returned future completes after
 * that or after a mapped error. The two handlers map RoleNotFoundException differently: 400 for
 * the single update and 404 for the bulk one.
 */
package com.vmware.vidm.accesscontrol.resource.subject;

import com.vmware.vidm.accesscontrol.RoleAssignmentService;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidParamException;
import com.vmware.vidm.accesscontrol.exceptions.ResourceGroupNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.RoleNotEnabledException;
import com.vmware.vidm.accesscontrol.exceptions.RoleNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.SubjectNotFoundFormattableException;
import com.vmware.vidm.accesscontrol.exceptions.SubjectRoleAssignmentInternalException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.BulkRoleAssignmentMapper;
import com.vmware.vidm.accesscontrol.mapper.SubjectRolesUpdateMapper;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignmentResult;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.subject.BulkRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.BulkSubjectRoleResultMedia;
import com.vmware.vidm.accesscontrol.subject.MemberType;
import com.vmware.vidm.accesscontrol.subject.SubjectRolesUpdateMedia;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.validators.UUIDConstraint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/roles/assignments")
@Tag(name = "subjectRolesManagement", description = "Operations related to subject roles")
@RolesAllowed({"system", "admin"})
@Validated
public class SubjectRoleResource extends AbstractBaseResource {

    // Performs both the single-subject and the bulk role updates.
    private final RoleAssignmentService roleAssignmentService;
    // Converts the bulk body into a service request, and converts the bulk result back into reply
    // media.
    private final BulkRoleAssignmentMapper bulkRoleAssignmentMapper;
    // Converts the single-subject body into an update request.
    private final SubjectRolesUpdateMapper subjectRolesUpdateMapper;
    // Checked first by both handlers, before any mapping or role work.
    private final TenantManagementService tenantManagementService;

    // This is the only constructor, so Spring injects all four collaborators through it.
    public SubjectRoleResource(
            final RoleAssignmentService roleAssignmentService,
            final BulkRoleAssignmentMapper bulkRoleAssignmentMapper,
            final SubjectRolesUpdateMapper subjectRolesUpdateMapper,
            final TenantManagementService tenantManagementService
    ) {
        this.roleAssignmentService = roleAssignmentService;
        this.bulkRoleAssignmentMapper = bulkRoleAssignmentMapper;
        this.subjectRolesUpdateMapper = subjectRolesUpdateMapper;
        this.tenantManagementService = tenantManagementService;
    }

    // Updates the roles of one subject. The subject type comes from the path as a MemberType. The
    // id must be a UUID, not blank, or validation fails with the message key subject.id.invalid. A
    // successful update replies 200 with no body. Unknown or disabled roles and a missing resource
    // group count as bad requests (400). A missing subject or tenant gives 404,
    // ScConflictException gives 409, and internal or service-communication failures give 500.
    @PATCH
    @Path("{subject_type}/{subject_id}")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json")
    @Operation(summary = "Assign or remove roles from a subject",
        description = "Allows admin or system users to assign or remove roles for a specific subject within a tenant.")
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json",
                 schema = @Schema(implementation = SubjectRolesUpdateMedia.class)))
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Roles successfully updated for the subject.",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json")),
        @ApiResponse(responseCode = "400", description = "The request is invalid."),
        @ApiResponse(responseCode = "404", description = "The tenant or subject was not found."),
        @ApiResponse(responseCode = "500", description = "Internal error.")
    })
    public CompletableFuture<Void> updateSubjectRoles(
        @Parameter(hidden = true) final RoutingContext routingContext,
        @Parameter(hidden = true) @TenantId final String tenantId,
        @Parameter(required = true, description = "Type of the subject (e.g., user, group, client)")
            @PathParam("subject_type") final MemberType subjectType,
        @Parameter(required = true, description = "The id of the subject.")
            @PathParam("subject_id") @NotBlank(message = "subject.id.invalid")
            @UUIDConstraint(message = "subject.id.invalid") final String subjectId,
        @Parameter(description = "Roles to assign or remove", required = true)
            @Valid final SubjectRolesUpdateMedia subjectRolesUpdateMedia) {
        // This runs before the chain starts, so the tenant check sees the id as sent while the
        // update request carries the upper-case form; for example tenant1 becomes TENANT1. Because
        // it runs synchronously, a null tenantId would throw here instead of completing the
        // returned future exceptionally.
        final String tenantUpperCase = tenantId.toUpperCase();
        // The body is mapped only after the tenant check succeeds, so a request for a bad tenant
        // never reaches the conversion.
        return tenantManagementService.ensureTenantExists(tenantId)
            .thenApply(ignored -> subjectRolesUpdateMapper.toSubjectRolesUpdateRequest(subjectRolesUpdateMedia))
            .thenCompose(updateRequest -> {
                // The values returned by these with-calls are not kept; updateRequest itself is
                // passed on below, carrying the tenant, the path id and the subject type.
                // SubjectType.valueOf needs the MemberType's string value to equal a SubjectType
                // constant name exactly, case included; otherwise it throws
                // IllegalArgumentException and the future completes exceptionally.
                updateRequest.withTenantId(tenantUpperCase).withSubjectId(subjectId)
                    .withSubjectType(SubjectType.valueOf(subjectType.getValue()));
                // The reply is sent only after the service future completes normally, and it
                // carries no entity.
                return roleAssignmentService.updateSubjectRoles(updateRequest)
                    .thenAccept(ignored -> com.vmware.vidm.common.vertx.Response.create()
                        .status(HttpStatus.OK.value())
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json")
                        .end(routingContext));
            })
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(SubjectNotFoundFormattableException.class, Response.Status.NOT_FOUND)
                .withMapping(RoleNotFoundException.class, Response.Status.BAD_REQUEST)
                .withMapping(RoleNotEnabledException.class, Response.Status.BAD_REQUEST)
                .withMapping(ResourceGroupNotFoundException.class, Response.Status.BAD_REQUEST)
                .withMapping(ScConflictException.class, Response.Status.CONFLICT)
                .withMapping(SubjectRoleAssignmentInternalException.class, Response.Status.INTERNAL_SERVER_ERROR)
                .withMapping(ServiceCommunicationException.class, Response.Status.INTERNAL_SERVER_ERROR)
                .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                ::fail);
    }

    // Updates roles for many subjects in one request at the collection path. A remove_roles entry
    // with empty roles removes every role from its subject. A successful reply holds one result
    // per entry; it is 207 instead of 200 when any entry failed. Here an unknown role gives 404
    // and a disabled role or invalid parameter gives 400. ScConflictException gives 409, a
    // service-communication failure gives 500, and an unknown tenant gives 404.
    @PATCH
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.bulk.update.roles+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.bulk.update.roles+json")
    @Operation(summary = "Bulk assign or remove roles from subjects",
        description = "Allows admin or system users to assign or remove roles for subjects within a tenant.<br>"
            + "Note: If the `roles` field inside a `remove_roles` entry is empty, "
            + "**all roles** will be removed from the subject.")
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.bulk.update.roles+json",
                schema = @Schema(implementation = BulkRoleAssignmentMedia.class)))
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Roles successfully updated for the subject.",
                content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.bulk.update.roles+json",
                schema = @Schema(implementation = BulkSubjectRoleResultMedia.class))),
        @ApiResponse(responseCode = "207", description = "One or more roles failed to assign/unassign. Each role status"
                + " is in the response body.",
                content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.bulk.update.roles+json",
                schema = @Schema(implementation = BulkSubjectRoleResultMedia.class))),
        @ApiResponse(responseCode = "400", description = "The request is invalid."),
        @ApiResponse(responseCode = "404", description = "The tenant or subject was not found.")
    })
    public CompletableFuture<Void> bulkUpdateSubjectRoles(
        @Parameter(hidden = true) final RoutingContext routingContext,
        @Parameter(hidden = true) @TenantId final String tenantId,
        @Parameter(description = "Roles to assign or remove of subjects", required = true)
        @Valid final BulkRoleAssignmentMedia bulkRoleAssignmentMedia) {
        // Upper-cased the same way as in the single-subject handler, while the tenant check below
        // still uses the id as sent.
        final String tenantUpperCase = tenantId.toUpperCase();
        return tenantManagementService.ensureTenantExists(tenantId)
            .thenApply(ignored -> bulkRoleAssignmentMapper.toBulkRoleAssignmentRequest(bulkRoleAssignmentMedia))
            .thenCompose(bulkReq -> {
                // bulkReq is passed on after this setter, so the service receives the upper-cased
                // tenant id rather than the one from the request context.
                bulkReq.setTenantId(tenantUpperCase);
                return roleAssignmentService.bulkUpdateSubjectRoles(bulkReq);
            })
            .thenAccept(bulkResult -> {
                // The media is built from the whole result before the status is chosen, so the
                // body lists every entry whether the reply is 200 or 207.
                BulkSubjectRoleResultMedia bulkSubjectRoleResultMedia =
                    bulkRoleAssignmentMapper.toBulkSubjectRoleResultMedia(bulkResult);
                // The status comes from scanning the service's own per-subject results. With three
                // results of which one has status ERROR the reply is 207, and with none in ERROR
                // it is 200. An empty list also gives 200, since anyMatch on an empty stream is
                // false. getSubjects must not return null here, or the stream call throws inside
                // thenAccept.
                com.vmware.vidm.common.vertx.Response.create()
                    .status(bulkResult.getSubjects().stream()
                        .anyMatch(result -> result.getStatus() == SubjectAssignmentResult.AssignmentStatus.ERROR)
                        ? HttpStatus.MULTI_STATUS.value() : HttpStatus.OK.value())
                    .type("application/vnd.vmware.horizon.manager.accesscontrol.bulk.update.roles+json")
                    .entity(bulkSubjectRoleResultMedia)
                    .end(routingContext);
            })
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(RoleNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(RoleNotEnabledException.class, Response.Status.BAD_REQUEST)
                .withMapping(InvalidParamException.class, Response.Status.BAD_REQUEST)
                .withMapping(ScConflictException.class, Response.Status.CONFLICT)
                .withMapping(ServiceCommunicationException.class, Response.Status.INTERNAL_SERVER_ERROR)
                .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                ::fail);
    }


}
