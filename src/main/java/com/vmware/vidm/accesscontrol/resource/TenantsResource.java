/*
 * Serves the tenant-management REST endpoints: create a tenant, check that one exists, list
 * tenants by prefix, delete a tenant and delete a tenant's resources. Each handler is a
 * CompletableFuture chain that checks input or caller rights, calls TenantManagementService,
 * converts models with TenantInfoMapper and writes the HTTP reply to the Vert.x RoutingContext. A
 * final exceptionally stage maps the exception types that handler expects to HTTP statuses. Path
 * tenant ids are upper-cased before existence checks. The root-tenant supplier is read on every
 * call by the listing and resource-deletion handlers to decide who may act.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.DeleteTenantResourcesRequest;
import com.vmware.vidm.accesscontrol.DeletedTenantResourcesTaskIdsResponse;
import com.vmware.vidm.accesscontrol.SkipReadOnlyMigration;
import com.vmware.vidm.accesscontrol.TaskIdMedia;
import com.vmware.vidm.accesscontrol.TenantInformationListMedia;
import com.vmware.vidm.accesscontrol.TenantInformationMedia;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.ApiAuthenticationException;
import com.vmware.vidm.accesscontrol.exceptions.ApiAuthorizationException;
import com.vmware.vidm.accesscontrol.exceptions.AsyncTaskConflictException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidParamException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientDeleteFailedException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.TenantAlreadyInitializedException;
import com.vmware.vidm.accesscontrol.exceptions.TenantDeletionException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.UnauthorizedRequestException;
import com.vmware.vidm.accesscontrol.mapper.TenantInfoMapper;
import com.vmware.vidm.accesscontrol.model.AsyncTasksAuthorization;
import com.vmware.vidm.accesscontrol.model.TenantInfo;
import com.vmware.vidm.accesscontrol.util.BrokerSecuritySchemes;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.media.AbstractListingMedia;
import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/broker/tenants")
@Tag(
        name = "tenantManagement",
        description = "Identity Broker API endpoints for tenant management"
)
@Validated
@TokenValidationEnabled
public class TenantsResource extends AbstractBaseResource implements BrokerSecuritySchemes {

    /**
     * Name of the example payload shown in the API docs for the single-tenant GET reply.
     */
    private static final String RESPONSE_BODY_EXAMPLE_NAME = "tenant_response";
    /**
     * JSON body of that documented example. It is used only in annotations and never at run time.
     */
    private static final String RESPONSE_BODY_EXAMPLE_VALUE = "{\n" +
            "    \"tenant_name\": \"vmware\"\n" +
            "}";

    /**
     * Performs every tenant lookup, creation and deletion. Every handler delegates its actual work
     * here.
     */
    @Autowired
    private TenantManagementService tenantManagementService;

    /**
     * Converts between the wire media types and the TenantInfo model, in both directions, for
     * single items and for lists.
     */
    @Autowired
    private TenantInfoMapper tenantInfoMapper;

    /**
     * Returns the root tenant id from the bean qualified as the gateway mesh root tenant provider.
     * It is called on each request rather than cached, so the value in effect at request time is
     * used.
     */
    @Autowired
    @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    /**
     * Only callers in the operator role reach this handler. Body and reply share the tenant
     * information media type.
     */
    @POST
    @RolesAllowed({"operator"})
    @Consumes({"application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json"})
    @Produces({"application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json"})
    @Operation(security = @SecurityRequirement(name = "operator"),
            summary = "Initialize a new tenant by tenant name",
            description = "This endpoint is responsible for initializing a tenant."
    )
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json",
                    schema = @Schema(implementation = TenantInformationMedia.class)
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(responseCode = "201", description = "The tenant was successfully initialized.",
                            content = @Content(
                                    mediaType = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json",
                                    schema = @Schema(implementation = TenantInformationMedia.class)
                            )),
                    @ApiResponse(responseCode = "409", description = "The tenant is already initialized."),
                    @ApiResponse(responseCode = "400", description = "The request contains invalid information.")
            }
    )
    public CompletableFuture<Void> initTenant(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The information of the new tenant")
            @Valid final TenantInformationMedia tenantInformationMedia) {
        // Maps the body to a TenantInfo, asks the service to create it, then replies 201 with the
        // created tenant mapped back to media. The reply is written on the executor. If the tenant
        // already exists, the service's TenantAlreadyInitializedException becomes 409. Other
        // failures go to the failure helper without a specific mapping.
        return tenantManagementService.initTenant(tenantInfoMapper.fromTenantInformationMedia(tenantInformationMedia))
                .thenAcceptAsync(theNewTenantInfo -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.CREATED)
                        .type("application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json")
                        .entity(tenantInfoMapper.fromTenantInfo(theNewTenantInfo))
                        .end(routingContext), this.executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantAlreadyInitializedException.class, Response.Status.CONFLICT)::fail);
    }

    /**
     * Existence check for one tenant, limited to operators. The id must be non-blank, a single
     * line and at most 63 characters, or validation rejects it with the tenant.id.invalid message.
     */
    @GET
    @RolesAllowed({"operator"})
    @Path("{id}")
    @Produces({"application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json"})
    @Operation(security = @SecurityRequirement(name = "operator"),
            summary = "Get an existing tenant by ID",
            description = "This endpoint is responsible for checking if a tenant with a corresponding ID exists."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The tenant was successfully fetched.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json",
                            schema = @Schema(implementation = TenantInformationMedia.class),
                            examples = @ExampleObject(
                                    name = RESPONSE_BODY_EXAMPLE_NAME,
                                    value = RESPONSE_BODY_EXAMPLE_VALUE
                            )
                    )
            ),
            @ApiResponse(responseCode = "401", description = "Unauthorized access to the tenant."),
            @ApiResponse(responseCode = "404", description = "The tenant was not found.")
    })
    public CompletableFuture<Void> getTenant(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(
                    description = "The unique ID of the tenant",
                    example = "my-tenant",
                    required = true
            ) @PathParam("id") @Valid @NotBlank(message = "tenant.id.invalid")
            @SafeSingleLineTextConstraint(max = 63, message = "tenant.id.invalid")
                    final String tenantId) {
        // Ids are compared in upper case, so "my-tenant" and "MY-TENANT" look up the same tenant,
        // "MY-TENANT".
        String tenantUpperCase = tenantId.toUpperCase();
        return getPreProcessedTenant(routingContext, tenantUpperCase);
    }

    /**
     * Paged prefix search over tenants, limited to the system role. It is also restricted at run
     * time to callers from the root tenant. The search term may hold only letters, digits and
     * hyphens, up to 63 characters.
     */
    @GET
    @RolesAllowed("system")
    @Produces({"application/vnd.vmware.vidm.accesscontrol.broker.tenant.information.list+json"})
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Matching tenants were successfully retrieved",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information.list+json",
                            schema = @Schema(implementation = TenantInformationListMedia.class))
            ),
            @ApiResponse(responseCode = "401", description = "Unauthorized access to the tenant.")
    })
    public CompletableFuture<Void> getTenants(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                    description = "The index of the page. Pages start with index 1.",
                    example = "1",
                    schema = @Schema(defaultValue = "1")
            )
            @QueryParam("start_index") @DefaultValue("1")
                    Integer startIndex,
            @Parameter(
                    description = "Number of results per page.",
                    example = "10",
                    schema = @Schema(defaultValue = "20")
            )
            @QueryParam("page_size") @DefaultValue("20")
                    Integer pageSize,
            @Parameter(
                    description = "Get only the tenants whose tenantId starts with this term "
                            + "(case-insensitive)",
                    example = "foo",
                    required = true,
                    schema = @Schema(type = "string", minLength = 1)
            )
            @QueryParam("searchTerm") @Valid @NotBlank @AllowedCharConstraint(
                    max = 63,
                    allowedCharPattern = "a-zA-Z0-9-",
                    message = "tenant.invalid.search.term")
                    String tenantSearchString) {
        // Only the root tenant may list tenants
        return CompletableFuture.runAsync(() -> {
            // The caller's tenant is compared with the root tenant id ignoring case. Throwing here
            // fails the first stage, so the paging, search and reply stages are all skipped and
            // the chain goes straight to the exceptionally mapping, which turns
            // UnauthorizedRequestException into 401. Invalid start_index or page_size values are
            // caught later as InvalidPageInfoException and become 400. Service communication
            // failures become 500.
            if (!StringUtils.equalsIgnoreCase(tenantId, this.rootTenantIdSupplier.get())) {
                throw UnauthorizedRequestException.unauthorizedAccess();
            }
        }, this.executor)
                .thenApplyAsync(ignored -> new PageInfo(25)
                        .withStart(startIndex)
                        .withSize(pageSize), executor)
                .thenComposeAsync(pageInfo -> tenantManagementService
                        .getAllTenantsContainingSearchString(tenantId, tenantSearchString, Optional.of(pageInfo)),
                        executor)
                        .thenApply(tenantInfoPage -> getMediaFrom(tenantInfoPage, tenantSearchString))
                .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.vidm.accesscontrol.broker.tenant.information.list+json")
                        .entity(media)
                        .end(routingContext))
                        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(ServiceCommunicationException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(UnauthorizedRequestException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Deletion is asynchronous: on success the handler replies 202 with only the id of the task
     * the service started, not with the deleted tenant.
     */
    @DELETE
    @Produces({"application/vnd.vmware.vidm.accesscontrol.broker.asynctaskid+json"})
    @RolesAllowed({"system"})
    @Path("{id}")
    @Operation(security = @SecurityRequirement(name = "operator"),
            summary = "Delete a tenant",
            description = "Delete a tenant by id"
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "202",
                    description = "Tenant deletion request accepted",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.broker.asynctaskid+json",
                            schema = @Schema(implementation = TaskIdMedia.class))
            ),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
            @ApiResponse(responseCode = "401", description = "Unauthorized to delete tenant"),
            @ApiResponse(responseCode = "404", description = "Tenant not initialized"),
            @ApiResponse(responseCode = "409", description = "Tenant Deletion already in progress")
    })
    public CompletableFuture<Void> deleteTenant(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(
                    description = "The unique ID of the tenant",
                    example = "my-tenant",
                    required = true
            ) @PathParam("id") @Valid @NotBlank(message = "tenant.id.invalid")
            @SafeSingleLineTextConstraint(max = 63, message = "tenant.id.invalid")
                    final String tenantId) {
        // The upper-cased id is used both for the existence check and for the delete call.
        String tenantUpperCase = tenantId.toUpperCase();
        return this.tenantManagementService.checkIfTenantExists(tenantUpperCase)
                .thenCompose(isTenantPresent -> {
                    // Boolean.TRUE.equals treats a null result the same as false, so a null answer
                    // leads to the not-found path instead of an unboxing NullPointerException.
                    if (Boolean.TRUE.equals(isTenantPresent)) {
                        return this.tenantManagementService.deleteTenant(tenantUpperCase);
                    }else {
                        // The not-found exception carries the id as the caller sent it, not the
                        // upper-cased form. This exception becomes 404, and a
                        // TenantDeletionException from the service becomes 409.
                        throw TenantNotFoundException.withId(tenantId);
                    }
                }).thenAccept(taskId -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.ACCEPTED)
                        .type("application/vnd.vmware.vidm.accesscontrol.broker.asynctaskid+json")
                        .entity(new TaskIdMedia().withTaskId(taskId.getId()))
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(TenantDeletionException.class, Response.Status.CONFLICT)::fail);
    }

    @POST
    @SkipReadOnlyMigration
    @Path("{id}/delete-resources")
    @Consumes({"application/vnd.vmware.vidm.accesscontrol.broker.tenant.resources+json"})
    @Produces({"application/vnd.vmware.vidm.accesscontrol.broker.tenant.asynctaskids+json"})
    @Operation(
            summary = "Delete tenant resources",
            description = "This endpoint is responsible for deleting a tenant resources like OAuth Apps, IdPs, "
                    + "directories."
    )
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.resources+json",
                    schema = @Schema(implementation = DeleteTenantResourcesRequest.class)
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "202",
                            description = "Tenant's resources deletion request accepted",
                            content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.asynctaskids+json",
                                    schema = @Schema(implementation = DeletedTenantResourcesTaskIdsResponse.class))
                    ),
                    @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized to delete tenant"),
                    @ApiResponse(responseCode = "409", description = "Tenant Deletion already in progress")
            }
    )
    public CompletableFuture<DeletedTenantResourcesTaskIdsResponse> deleteTenantResources(
            @Parameter(hidden = true)
            final RoutingContext routingContext,
            @PathParam("id") @NotBlank(message = "tenant.id.invalid")
            @TenantId final String tenantId,
            @Parameter(
                    description = "Tenant resources to be deleted"
            )
            @Valid final DeleteTenantResourcesRequest deleteTenantResourcesRequest) {
        // Only the existence check uses this upper-cased id. The permission check and the delete
        // call receive tenantId exactly as given in the path.
        String tenantUpperCase = tenantId.toUpperCase();
        // Steps run in order: get the token, or fail with 401 if there is none; build the
        // authorization from it; check permissions on the executor; confirm the tenant exists;
        // then delete. A failure at any step skips every later step, so nothing is deleted unless
        // all checks pass.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(
                                ApiAuthenticationException::missingAuthenticationToken))
                .thenApply(AsyncTasksAuthorization::fromAuthToken)
                .thenApplyAsync(authorization -> {
                    // Throws ApiAuthorizationException, which the mapping turns into 403, when the
                    // token's tenant or access level does not allow the call. The authorization is
                    // returned unchanged so the next stages can use it.
                    verifyEssentialPermissions(tenantId, rootTenantIdSupplier.get(), authorization);
                    return authorization;
                }, executor)
                .thenCompose(authorization -> this.tenantManagementService.checkIfTenantExists(tenantUpperCase)
                        .thenApply(isTenantPresent -> {
                            // Only an explicit FALSE counts as missing here, so a null result lets
                            // the request go on. This differs from deleteTenant, which treats null
                            // as missing.
                            if (Boolean.FALSE.equals(isTenantPresent)) {
                                throw TenantNotFoundException.withId(tenantId);
                            } else {
                                return authorization;
                            }
                        }))
                .thenCompose(authorization ->
                        tenantManagementService.deleteTenantResources(authorization, tenantId,
                                        deleteTenantResourcesRequest)
                                .thenApply(deletedTenantResourcesTaskIdsResponse -> {
                                    // The 202 reply is written inside the stage, and the response
                                    // object is still returned so the future completes with it for
                                    // the caller of this method. No content type is set explicitly
                                    // on this reply.
                                    com.vmware.vidm.common.vertx.Response.create()
                                            .status(Response.Status.ACCEPTED)
                                            .entity(deletedTenantResourcesTaskIdsResponse)
                                            .end(routingContext);
                                    // Returning the response completes the future with it, while
                                    // the HTTP reply has already been sent in the line above.
                                    return deletedTenantResourcesTaskIdsResponse;
                                })
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(ApiAuthorizationException.class, Response.Status.FORBIDDEN)
                        .withMapping(ApiAuthenticationException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(InvalidParamException.class, Response.Status.BAD_REQUEST)
                        .withMapping(AsyncTaskConflictException.class, Response.Status.CONFLICT)
                        .withMapping(OAuth2ClientDeleteFailedException.class, Response.Status.CONFLICT)
                        .withMapping(ScConflictException.class, Response.Status.CONFLICT)
                        .withMapping(ServiceCommunicationException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);

    }

    /**
     * Shared body of getTenant. It expects an id that is already upper-cased and echoes it back as
     * the only field of the reply.
     */
    private CompletableFuture<Void> getPreProcessedTenant(RoutingContext routingContext, String tenantId) {

        // The service only says whether the tenant exists. No stored tenant record is read.
        return tenantManagementService.checkIfTenantExists(tenantId)
                .thenAcceptAsync(isTenantPresent -> {
                    // Null is treated as absent and leads to 404.
                    if (Boolean.TRUE.equals(isTenantPresent)) {
                        // The reply is built from the queried id alone. For example, a request for
                        // "acme" returns a body carrying the tenant id "ACME".
                        TenantInfo tenantInfo = new TenantInfo().withTenantId(tenantId);
                        com.vmware.vidm.common.vertx.Response.ok()
                                .type("application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json")
                                .entity(tenantInfoMapper.fromTenantInfo(tenantInfo))
                                .end(routingContext);
                    } else {
                        // Thrown inside the async stage. The exceptionally stage below receives it
                        // and maps it to 404.
                        throw TenantNotFoundException.withId(tenantId);
                    }
                }, this.executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);

    }

    /**
     * Enforces two rules in turn, and each one throws insufficientPermissions on failure. First,
     * the token must belong to the root tenant or to the target tenant, compared without case.
     * Second, the token must have admin or user access.
     */
    private void verifyEssentialPermissions(String tenantId, String rootTenantId,
                                            AsyncTasksAuthorization authorization) {
        // Example: root id "ROOT", path id "acme", token tenant "ACME". The first comparison fails
        // but the second matches, so the check passes. A token from tenant "other" fails both
        // comparisons and is rejected.
        if (!rootTenantId.equalsIgnoreCase(authorization.getTenantId()) &&
                !tenantId.equalsIgnoreCase(authorization.getTenantId())) {
            throw ApiAuthorizationException.insufficientPermissions();
        }

        // Either access level is enough. A token with neither is rejected even when it belongs to
        // the right tenant.
        if (!authorization.hasAdminAccess() &&
                !authorization.hasUserAccess()) {
            throw ApiAuthorizationException.insufficientPermissions();
        }
    }

    /**
     * Converts one page of the service's search result into the listing media returned by
     * getTenants.
     */
    private AbstractListingMedia getMediaFrom(Page<TenantInfo> tenantInfoPage, String tenantSearchString) {
        List<TenantInformationMedia> tenantInformationMediaList = tenantInfoMapper
                .fromTenantInfo(tenantInfoPage.getElements());
        // The search term and the page counts are copied onto the media. The total element count
        // is narrowed to int. URIs are built from the collection path before the mapped items are
        // attached.
        return new TenantInformationListMedia()
                .withSearchTerm(tenantSearchString)
                .withTotalCount((int) tenantInfoPage.getTotalElements())
                .withTotalPages(tenantInfoPage.getTotalPages())
                .withPageNumber(tenantInfoPage.getPageNumber())
                .withPageSize(tenantInfoPage.getPageSize())
                .buildUris("/acs/broker/tenants")
                .withItems(tenantInformationMediaList);
    }
}
