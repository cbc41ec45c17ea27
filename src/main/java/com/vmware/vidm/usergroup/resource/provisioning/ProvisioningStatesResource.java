/*
 * Returns one page of provisioning states for a config. States are selected by resource type and,
 * optionally, by a resource id or by user and group resource ids for memberships. The handler
 * converts the query parameters into a ProvisioningResourceType, Optional ids and a Pagination
 * built by the inherited preparePagination helper, then passes them to ProvisioningStateService.
 * ProvisioningStateMapper turns the resulting states into list media, receiving the config id as
 * text as well, and the result is written to the RoutingContext. A missing config maps to 404.
 */
package com.vmware.vidm.usergroup.resource.provisioning;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.mapper.mapstruct.ProvisioningStateMapper;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateListMedia;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningStateService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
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
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.hibernate.validator.constraints.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The {id} path segment is the config id. The admin role and the dm:read ProtectedApi action guard
 * the single GET.
 */
@Component
@Path("/usergroup/provisioning/states/{id}")
@Tag(name = "provisioning", description = "Provisioning states endpoints")
@RolesAllowed("admin")
@Validated
public class ProvisioningStatesResource extends AbstractBaseResource {
	
	private final static Logger log = LoggerFactory.getLogger(ProvisioningStatesResource.class);
    private final ProvisioningStateService service;
    private final ProvisioningStateMapper mapper;

    /**
     * 
     * @param service the {@link ProvisioningStateService} managing the states
     * @param mapper the {@link ProvisioningStateMapper} converting the result.
     */
    @Autowired
    public ProvisioningStatesResource(ProvisioningStateService service,
                                      ProvisioningStateMapper mapper) {
        this.service = service;
        this.mapper = mapper;
    }
    
    /**
     *Endpoint for getting ProvisioningStates
     * @param routingContext
     * @param tenantId
     * @param configId the config's unique identifier
     * @param resourceType the {@link ProvisioningResourceType}'s enum constant name. 
     * @param resourceId the resource id, which can either be user id or group id
     * @param userResourceId the user resource id of the membership provisioning state
     * @param groupResourceId the group resource id of the membership provisioning state
     * @param startIndex the 1 based start index for this page
     * @return the CompletableFuture of Response with entity, which is a representation of the
     * 		   ProvisioningStateListMedia.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.provisioning.state.list+json")
    @Operation(summary = "Endpoint for retrieving states for a provisioning config by config id, resource type, and resource id")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "returns states for a config",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.provisioning.state.list+json",
                            schema = @Schema(implementation = ProvisioningStateListMedia.class))),
            @ApiResponse(responseCode = "404", description = "Provisioning config not found in the system"),
            @ApiResponse(responseCode = "400", description = "Unsupported resource type")})
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = {"dm:read"})
    public CompletableFuture<Void> getProvisioningStates(@Parameter(hidden = true) RoutingContext routingContext,
                                                         @Parameter(hidden = true) @TenantId String tenantId,
                                                         @Parameter(required = true, description = "Id of the Config") @PathParam("id") UUID configId,
                                                         @Parameter(required = true, description = "The resource type of the provisioning states to fetch")
                                                         @EnumConstraint(enumClass = ProvisioningResourceType.class, message = "provisioning.resource.type.unsupported") 
                                                         @QueryParam("resourceType") final String resourceType,
                                                         @Parameter(description = "The resource id of the provisioning state to fetch except MemberShip")
                                                         @QueryParam("resourceId") final UUID resourceId,
                                                         @Parameter(description = "The user resource id of the membership provisioning state to fetch")
                                                         @QueryParam("userResourceId") final UUID userResourceId,
                                                         @Parameter(description = "The group resource id of the membership provisioning state to fetch")
                                                         @QueryParam("groupResourceId") final UUID groupResourceId,
                                                         @Parameter(name = "startIndex",
                                                                 description="The 1-based index of the first result in the current set of list results.")
                                                         @Range(min = 0, max = Integer.MAX_VALUE, message = "invalid.page.start.index")
                                                         @QueryParam("startIndex") Integer startIndex) {

        log.debug("Getting provisioning states for config id {} and resource type {}", configId, resourceType);

        // Only the start index comes from the request; the page-size argument is passed as null,
        // which leaves it to preparePagination. startIndex is null when the query parameter is
        // absent, because @Range checks only values that are present. When present, @Range accepts
        // 0 through Integer.MAX_VALUE.
        Pagination pagination = preparePagination(startIndex, null, log);
        
        // resourceType is upper-cased and resolved with valueOf, so differently cased spellings of
        // the same name resolve to the same constant. valueOf is evaluated as an argument before
        // service.get runs, so a name with no matching constant throws IllegalArgumentException
        // straight out of this method instead of reaching the exceptionally handler. The
        // parameter's EnumConstraint checks the value against ProvisioningResourceType. Absent id
        // query parameters become Optional.empty. No executor is named, so the list media is built
        // and written on the thread that completes the service future.
        return service.get(
                		  tenantId,
                        configId,
                        ProvisioningResourceType.valueOf(resourceType.toUpperCase()),
                        Optional.ofNullable(resourceId),
                        Optional.ofNullable(userResourceId),
                        Optional.ofNullable(groupResourceId),
                        pagination)
                
                .thenAccept(provisioningStates -> 
                        com.vmware.vidm.common.vertx.Response.create()
	                            .type("application/vnd.vmware.vidm.usergroup.provisioning.state.list+json")
	                            .entity(mapper.toListMedia(provisioningStates, routingContext, configId.toString()))
	                            .end(routingContext))
                
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }
    
}
