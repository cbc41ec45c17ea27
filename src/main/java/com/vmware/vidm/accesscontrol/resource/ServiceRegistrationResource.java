/*
 * Serves one service-metadata record, looked up by the UUID in the request path. The lookup goes
 * straight to MetadataService, always with the flag set to true. Its result is then mapped to
 * ServiceMetadataMedia on the executor and written as JSON, and a not-found exception becomes a
 * 404. Access is governed by @ServiceToken, not by @ProtectedApi.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.MetadataService;
import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.ServiceMetadataMapper;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/acs/services/{id}")
@Tag(name = "services", description = "Handles the requests for an individual ServiceMetadata resource")
public class ServiceRegistrationResource extends AbstractBaseResource{

    private static final Logger log = LoggerFactory.getLogger(ServiceRegistrationResource.class);

    /**
     * Turns the metadata model returned by the service into the response media.
     */
    @Autowired
    private ServiceMetadataMapper serviceMetadataMapper;
    
    /**
     * Source of the metadata; its lookup returns a future that the handler chains on.
     */
    @Autowired
    private MetadataService metadataService;

    /**
     * Always true, and passed as the second argument of getServiceMetadata.
     */
    private static final boolean INCLUDE_BUILTIN_RULESETS = true;

    @GET
    @Produces(value = {"application/vnd.vmware.vidm.accesscontrol.service.metadata+json"})
    @Operation(summary = "Get Service metadata by id")
    @ServiceToken
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "Service metadata with given id returned",
            content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.service.metadata+json", schema = @Schema(implementation = ServiceMetadataMedia.class))
        ),
        @ApiResponse(responseCode = "404", description = "Service metadata not found with this id")
    })
    public CompletableFuture<Void> getServiceMetadata(@Parameter(hidden = true) final RoutingContext routingContext,
        @Parameter(description = "The id of the service metadata to retrieve", example = "e24afa39-05b1-433f-8aa9-ad41c9a3d394", required = true)
        @PathParam("id") final UUID id) {

        log.debug("Getting the serviceMetadata with id {}.", id);
                // Unlike the rule-set handlers, the lookup is called on the request thread rather
                // than inside supplyAsync. Anything it throws before returning its future
                // therefore escapes the method and skips the exceptionally mapping, which only
                // sees failures of the returned future or of the mapping stage.
                return metadataService.getServiceMetadata(id, INCLUDE_BUILTIN_RULESETS)
                    .thenAcceptAsync(metadata -> {
                        ServiceMetadataMedia media = serviceMetadataMapper.toServiceMetadataMedia(metadata);
                        // Fully qualified because the name Response already refers to the jakarta
                        // class imported for Response.Status; the vertx builder writes the reply,
                        // while the jakarta class supplies NOT_FOUND.
                        com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.service.metadata+json")
                            .entity(media)
                            .end(routingContext);
                    }, executor)
                    .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(ServiceMetadataNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }
}
