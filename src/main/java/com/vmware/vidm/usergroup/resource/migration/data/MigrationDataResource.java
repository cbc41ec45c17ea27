/*
 * Creates users and groups in the caller's tenant while keeping the UUIDs carried by the incoming
 * SCIM resources. Each handler first loads the tenant's user or group attribute definitions. Then,
 * on the executor, it maps the SCIM resource to a business model with the UUID-preserving mapper
 * method, sets the tenant id, saves the model through the user or group service, and writes the
 * saved entity back as trimmed SCIM JSON. A Response.failure chain translates failures: it maps
 * known domain exceptions to 403, 404 or 409, and turns validation-style exceptions into SCIM
 * error bodies that carry a scimType and status. Collaborators are field-injected by Spring.
 */
package com.vmware.vidm.usergroup.resource.migration.data;

import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.accesscontrol.TenantConfigurationService;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.mapper.exception.FailedMappingException;
import com.vmware.vidm.usergroup.mapper.mapstruct.ScimGroupMapper;
import com.vmware.vidm.usergroup.mapper.mapstruct.ScimUserMapper;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryDomainResolutionException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryEntityModificationNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryIdImmutableException;
import com.vmware.vidm.usergroup.model.exceptions.SyncClientNotAllowedToProvisionToDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.group.AllUserGroupModificationForbiddenException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupMembershipException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupValidationException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserValidationException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.scim2.ScimExceptionConverter;
import com.vmware.vidm.usergroup.resource.scim2.validator.UserScimPathAndFilterValidator;
import com.vmware.vidm.usergroup.resource.util.GroupFieldTrimmer;
import com.vmware.vidm.usergroup.resource.util.UserFieldTrimmer;
import com.vmware.vidm.usergroup.scim2.group.GroupMedia;
import com.vmware.vidm.usergroup.scim2.user.UserMedia;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.UserService;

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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * API for vIDM Data Migration.
 */
@Validated
@Component
@Path("/usergroup/migration/data")
@Tag(name = "migrationdata", description = "Migration data management APIs for tenants")
@RolesAllowed({ "admin", "operator" })
public class MigrationDataResource extends AbstractBaseResource {

    // Maps an incoming SCIM user into the business model, keeping its UUID, and maps the saved
    // user back to a SCIM resource for the response.
    @Autowired
    private ScimUserMapper userMapper;

    // Trims the outgoing SCIM user. Both handlers pass it two empty sets.
    @Autowired
    private UserFieldTrimmer userFieldTrimmer;

    // Saves the user together with its groups, and builds the group list passed to that save from
    // the groups in the request.
    @Autowired
    private UserService userService;

    // Source of the tenant's user and group attribute definitions. They are fetched before any
    // mapping because both mappers take them as input.
    @Autowired
    private AttributeDefinitionAliasService attributeDefinitionAliasService;

    @Autowired
    protected UserScimPathAndFilterValidator userScimPathAndFilterValidator;

    // Persists the mapped group model.
    @Autowired
    private GroupService groupService;

    // Maps SCIM groups to and from the business model, using the group attribute definitions in
    // both directions.
    @Autowired
    private ScimGroupMapper groupMapper;

    // Trims the outgoing SCIM group, called with empty sets just like the user trimmer.
    @Autowired
    private GroupFieldTrimmer groupFieldTrimmer;

    @Autowired
    private TenantConfigurationService tenantConfigurationService;

    /**
     * Create a user with UUID preservation
     *
      * @param routingContext routing context of the request
      * @param tenantId tenantId
      * @param userResource user resource
     */
    @POST
    @Path("/users")
    @Consumes("application/scim+json")
    @Produces("application/scim+json")
    @Operation(summary = "Create a new SCIM user with UUID preservation.", description = "This endpoint is responsible for creating a new user" +
        " with UUID preservation." +
        "Should be for internal use only.")
    @RequestBody(required = true, content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = UserMedia.class)))
    @ApiResponses({
        // The failure chain below returns 403 for
        // SyncClientNotAllowedToProvisionToDirectoryException and
        // DirectoryEntityModificationNotAllowedException. It returns 404 for a missing user or
        // directory, and 409 for an existing user or an optimistic locking conflict. Validation,
        // mapping and domain resolution failures become 400 SCIM errors with scimType
        // invalidValue, and an immutable directory id becomes a 400 with scimType mutability.
        @ApiResponse(responseCode = "200", description = "The user was successfully created.", content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = UserMedia.class))),
        @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
        @ApiResponse(responseCode = "404", description = "User or directory not found."),
        @ApiResponse(responseCode = "409", description = "User already exists."),
        @ApiResponse(responseCode = "500", description = "Unexpected error."),
    })
    @Trace(useCase = "users")
    public CompletableFuture<Void> createUserWithUuid(
        @Parameter(hidden = true) RoutingContext routingContext,
        @Parameter(hidden = true) @TenantId String tenantId,
        @Valid UserResource userResource
    ) {
        // Attribute definitions come first because toBusinessModelWithUUID needs them to map the
        // resource. withTenantId is applied after mapping, so the tenant always comes from the
        // request context and never from the body. The inner thenAccept writes the response only
        // after saveWithGroups completes, and builds it from the saved user, so it shows what the
        // save produced. Because exceptionally sits on the outer future, it also catches a failure
        // from the lookup, the mapping, the save or the response writing.
        return attributeDefinitionAliasService.getUserAttributeDefinitions(tenantId)
            .thenComposeAsync(
                uads -> userService.saveWithGroups(
                    userMapper.toBusinessModelWithUUID(userResource, uads).withTenantId(tenantId),
                    userService.addAllUsersGroup(tenantId, userResource.getGroups())
                )
                .thenAccept(user -> com.vmware.vidm.common.vertx.Response.ok()
                    .entity(userFieldTrimmer.trim(userMapper.toScimResource(user, routingContext), Collections.emptySet(), Collections.emptySet()))
                    .type("application/scim+json")
                    .end(routingContext)
                ),
                executor
            )
            .exceptionally(
                com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class, Response.Status.FORBIDDEN)
                    .withMapping(DirectoryEntityModificationNotAllowedException.class, Response.Status.FORBIDDEN)
                    .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)
                    .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                    .withMapping(UserAlreadyExistsException.class, Response.Status.CONFLICT)
                    .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)

                    .converter(new ScimExceptionConverter(UserValidationException.class, "invalidValue", Response.Status.BAD_REQUEST))
                    .converter(new ScimExceptionConverter(FailedMappingException.class, "invalidValue", Response.Status.BAD_REQUEST))
                    .converter(new ScimExceptionConverter(DirectoryDomainResolutionException.class, "invalidValue", Response.Status.BAD_REQUEST))
                    .converter(new ScimExceptionConverter(DirectoryIdImmutableException.class, "mutability", Response.Status.BAD_REQUEST))::fail
            );
    }

    /**
     * Create a group with UUID preservation
     *
      * @param routingContext routing context of the request
      * @param tenantId tenantId
      * @param groupResource group resource
     */
    @POST
    @Path("/groups")
    @Consumes("application/scim+json")
    @Produces("application/scim+json")
    @Operation(summary = "Create a new SCIM group with UUID preservation.", description = "This endpoint is responsible for creating a new group" +
        " with UUID preservation." +
        "Should be for internal use only.")
    @RequestBody(required = true, content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = GroupMedia.class)))
    @ApiResponses({
        // The chain below returns 403 for the same two directory exceptions as the user endpoint,
        // 404 for a missing directory and 409 for an existing group. Group validation, membership
        // and domain resolution failures become 400 SCIM errors with invalidValue, and an
        // immutable directory id gives mutability. AllUserGroupModificationForbiddenException
        // becomes a 409 SCIM error with scimType uniqueness, not a plain status.
        @ApiResponse(responseCode = "200", description = "The group was successfully created.", content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = GroupMedia.class))),
        @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
        @ApiResponse(responseCode = "404", description = "Directory not found."),
        @ApiResponse(responseCode = "409", description = "Modification is forbidden."),
        @ApiResponse(responseCode = "500", description = "Unexpected error."),
    })
    @Trace(useCase = "groups")
    public CompletableFuture<Void> createGroupWithUuid(
        @Parameter(hidden = true) RoutingContext routingContext,
        @Parameter(hidden = true) @TenantId String tenantId,
        @Valid GroupResource groupResource) {

        // The same definitions are used twice: once to map the request into a model, and again in
        // toScimResource to render the saved group. The tenant id from the request context
        // replaces any value the mapper set. Unlike the user path, the group goes through plain
        // save with no separate group-list step, and exceptionally still covers every stage from
        // the lookup to writing the response.
        return attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId)
            .thenComposeAsync(
                    ads -> groupService.save(groupMapper.toBusinessModelWithUUID(groupResource, ads)
                        .withTenantId(tenantId))
                        .thenAccept(group -> com.vmware.vidm.common.vertx.Response.ok()
                            .entity(groupFieldTrimmer.trim(groupMapper.toScimResource(group, ads, routingContext),
                                Collections.emptySet(), Collections.emptySet()))
                            .type("application/scim+json")
                            .end(routingContext)
                        ),
                    executor)
            .exceptionally(
                com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class, Response.Status.FORBIDDEN)
                    .withMapping(DirectoryEntityModificationNotAllowedException.class, Response.Status.FORBIDDEN)
                    .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                    .withMapping(GroupAlreadyExistsException.class, Response.Status.CONFLICT)
                    .converter(new ScimExceptionConverter(GroupValidationException.class, "invalidValue", Response.Status.BAD_REQUEST))
                    .converter(new ScimExceptionConverter(GroupMembershipException.class, "invalidValue", Response.Status.BAD_REQUEST))
                    .converter(new ScimExceptionConverter(DirectoryDomainResolutionException.class, "invalidValue", Response.Status.BAD_REQUEST))
                    .converter(new ScimExceptionConverter(DirectoryIdImmutableException.class, "mutability", Response.Status.BAD_REQUEST))
                    .converter(new ScimExceptionConverter(AllUserGroupModificationForbiddenException.class, "uniqueness", Response.Status.CONFLICT))::fail
            );
    }
}
