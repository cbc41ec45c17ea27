/*
 * Exposes an internal POST endpoint that creates a directory with a restricted name and domains.
 * It reuses the directory service and mapper that BaseDirectoryResource holds. The request media
 * and tenant id are mapped to a directory and saved through the service, and the saved directory
 * is then mapped back to media with links rooted at the internal path. Access needs a service
 * token plus the manageEnterpriseDirectory action on the enterprise directory resource.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.RestrictedDirectoryMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.DirectoryMapper;
import com.vmware.vidm.usergroup.service.DirectoryService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/usergroup/internal/directories")
@Validated
@ServiceToken
public class RestrictedDirectoryResource extends BaseDirectoryResource {

    /**
     * Passes both collaborators to the base class, which provides them as the service and mapper
     * fields used below.
     */
    @Autowired
    public RestrictedDirectoryResource(final DirectoryService service,
            final DirectoryMapper mapper) {
        super(service, mapper);
    }

    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.directory.restricted+json")
    @Produces("application/vnd.vmware.vidm.usergroup.directory.restricted+json")
    @Operation(summary = "Create a directory with restricted name and domains.")
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = {"dm:manageEnterpriseDirectory"})
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.directory.restricted+json", schema = @Schema(implementation = RestrictedDirectoryMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Restricted directory info.", content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.directory.restricted+json", schema = @Schema(implementation = RestrictedDirectoryMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request."),
            @ApiResponse(responseCode = "409", description = "Restricted directory name already exists")})
    public CompletableFuture<Void> createRestrictedDirectory(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Valid final RestrictedDirectoryMedia restrictedDirectoryMedia) {
        // The mapping runs inside supplyAsync rather than before it, so an exception from
        // fromCreateDirectoryMedia becomes a failed future and reaches
        // mapDirectoryCreationFailures instead of escaping the method. The final thenAccept is not
        // async, so it writes the response on whichever thread completes the save future. The path
        // string given to toDirectoryMedia repeats the class Path value.
        return CompletableFuture
                .supplyAsync(() -> mapper
                        .fromCreateDirectoryMedia(restrictedDirectoryMedia, tenantId), executor)
                .thenComposeAsync(service::saveRestrictedDirectory, executor)
                .thenAccept(directory -> Response.create()
                        .type("application/vnd.vmware.vidm.usergroup.directory.restricted+json")
                        .entity(mapper.toDirectoryMedia(directory, routingContext, "/usergroup/internal/directories"))
                        .end(routingContext))
                .exceptionally(mapDirectoryCreationFailures(routingContext));
    }

}
