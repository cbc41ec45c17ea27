/*
 * Serves reading and replacing a tenant's user attribute aliases over REST. The GET method reads
 * the aliases and answers 404 when the list is empty. The PUT method loads the tenant's attribute
 * definitions, maps the request items against them, saves the result and then reads the aliases
 * back, so the reply shows what was stored rather than echoing the request. Each method writes its
 * own Vert.x response and returns a future that completes once that reply is sent, and any failure
 * goes through Response.failure. buildUserAttributeAliasListMedia is the shared last step that
 * turns aliases into list media carrying a self URI.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.UserAttributeDefinitionListMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.UserAttributeDefinitionMapper;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.AttributeDefinitionsValidationException;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.TenantNotInitializedException;
import com.vmware.vidm.usergroup.resource.util.UriHelper;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;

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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response.Status;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Both endpoints share this base path and the admin role requirement set once here at class level.
 */
@Component
@RolesAllowed("admin")
@Path("/usergroup/userattributedefinitions")
@Tag(name = "userattributedefinitions", description = "Resource for managing UserAttributeDefinitions")
@Validated
public class UserAttributeDefinitionsResource extends AbstractBaseResource {

    /**
     * Provides the asynchronous steps used below: reading aliases, reading definitions, and saving
     * aliases against those definitions.
     */
    @Autowired
    private AttributeDefinitionAliasService attributeDefinitionAliasService;

    /**
     * Converts in both directions: request items to AttributeAlias models, which needs the tenant
     * and its definitions, and AttributeAlias models back to response items.
     */
    @Autowired
    private UserAttributeDefinitionMapper userAttributeAliasMapper;

    /**
     * The qualifier selects the bean named uriHelperUsergroup, which supplies the builder the self
     * URI is made from.
     */
    @Autowired
    @Qualifier("uriHelperUsergroup")
    private UriHelper uriHelper;

    /**
     * Needs dm:read on any vrn:dm resource and answers 200 with the alias list, or 404 with no
     * body when the tenant has no aliases.
     */
    @GET
    @Produces({"application/vnd.vmware.vidm.usergroup.userattributealias.list+json"})
    @Operation(summary = "Get all user attribute definitions")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns all default user attribute definitions", content = {
                    @Content(schema = @Schema(implementation = UserAttributeDefinitionListMedia.class))}),
            @ApiResponse(responseCode = "404", description = "Tenant is not initialized.")})
    @ProtectedApi(resource = "vrn:dm:*", actions = "dm:read")
    public CompletableFuture<Void> getUserAttributeDefinitions(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true, required = true) @TenantId final String tenantId) {
        // The callback runs on the inherited executor because of thenAcceptAsync, so mapping and
        // writing the response happen off the thread that completes the service future.
        return attributeDefinitionAliasService
                .getUserAttributeAliases(tenantId)
                .thenAcceptAsync(userAttributeDefinitions -> {
                    // An empty list is taken to mean the tenant is not initialized, which matches
                    // the documented 404 case.
                    if (userAttributeDefinitions.isEmpty()) {
                        Response.create()
                                .status(Status.NOT_FOUND)
                                .end(routingContext);
                    } else {
                        // The vendor media type is set explicitly so the body is labelled with the
                        // same type the method declares it produces.
                        Response.ok()
                                .entity(buildUserAttributeAliasListMedia(userAttributeDefinitions, routingContext))
                                .type("application/vnd.vmware.vidm.usergroup.userattributealias.list+json")
                                .end(routingContext);
                    }
                }, executor)
                .exceptionally(Response.failure(routingContext)::fail);
    }

    /**
     * Update the aliases collection for user attributes.
     * @param routingContext - the routing context
     * @param tenantId - the tenant ID
     * @param attributeAliasListMedia - collection of user attribute aliases
     * @return - updated aliases collection
     */
    @PUT
    @Consumes({"application/vnd.vmware.vidm.usergroup.userattributealias.list+json"})
    @Produces({"application/vnd.vmware.vidm.usergroup.userattributealias.list+json"})
    @Operation(summary = "Update user attribute definitions")
    @RequestBody(required = true, content = @Content(
            mediaType = "application/vnd.vmware.vidm.usergroup.userattributealias.list+json",
            schema = @Schema(implementation = UserAttributeDefinitionListMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns all user attribute definitions after update", content = {
                    @Content(schema = @Schema(implementation = UserAttributeDefinitionListMedia.class))}),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
            @ApiResponse(responseCode = "404", description = "Tenant is not initialized.")
    })
    @ServiceToken
    public CompletableFuture<Void> updateUserAttributeDefinitions(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true, required = true) @TenantId final String tenantId,
            @Valid UserAttributeDefinitionListMedia attributeAliasListMedia) {

        // The steps must run in this order: definitions are needed by both the mapper and the
        // save, and the aliases are read again only after the save completes. A
        // TenantNotInitializedException from any step becomes 404, and an
        // AttributeDefinitionsValidationException becomes 400.
        return attributeDefinitionAliasService.getUserAttributeDefinitions(tenantId)
                .thenComposeAsync(uadList -> {
                    // Request items are checked and converted against the definitions just loaded,
                    // so an item that fits none of them can only be caught here or in the save.
                    final List<AttributeAlias> userAttributeAliases = userAttributeAliasMapper.toUserAttributeAliases(attributeAliasListMedia.getItems(), tenantId, uadList);
                    // Returning the save future through thenComposeAsync makes the next step wait
                    // for the save itself, not just for the future's creation; the save's result
                    // value is discarded.
                    return attributeDefinitionAliasService.saveUserAttributeAliases(tenantId, uadList, userAttributeAliases);
                }, executor)
                .thenComposeAsync(ignored -> attributeDefinitionAliasService.getUserAttributeAliases(tenantId), executor)
                .thenAcceptAsync(updatedUserAttributeAliases -> {
                    // The body is built from the fresh read, so it reflects the stored aliases
                    // after the update and not the request items.
                    Response.ok()
                            .entity(buildUserAttributeAliasListMedia(updatedUserAttributeAliases, routingContext))
                            .end(routingContext);
                }, executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(TenantNotInitializedException.class, Status.NOT_FOUND)
                        .withMapping(AttributeDefinitionsValidationException.class, Status.BAD_REQUEST)::fail);
    }

    /**
     * Shared by GET and PUT to wrap mapped alias items in list media whose self link points back
     * at this resource.
     */
    private UserAttributeDefinitionListMedia buildUserAttributeAliasListMedia(
            final List<AttributeAlias> attributeAliases,
            RoutingContext routingContext) {
        // Only the path of the built URI is kept, so the self URI carries no scheme, host or
        // query, only the path the helper's builder produces.
        return (UserAttributeDefinitionListMedia) new UserAttributeDefinitionListMedia()
                .withItems(userAttributeAliasMapper.toUserAttributeAliasMediaList(attributeAliases))
                .withSelfUri(URI.create(
                        uriHelper.createVidmUriBuilder(routingContext)
                                .withPath("/usergroup/userattributedefinitions")
                                .build().getPath())
                );
    }
}
