package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.FipsModulesMedia;
import com.vmware.vidm.accesscontrol.FipsModulesService;
import com.vmware.vidm.common.vertx.Response;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Every method here requires the admin or operator role at class level. The service arrives by
 * constructor injection.
 */
@Path("/acs/fips/modules")
@Component
@Nonnull
@RolesAllowed({"admin", "operator"})
@SecurityRequirement(name = "admin")
@Tag(name = "fipsModules",
        description = "Endpoints for FIPS modules")
public class FipsModulesResource extends AbstractBaseResource {

    private final FipsModulesService fipsModulesService;

    public FipsModulesResource(FipsModulesService fipsModulesService) {
        this.fipsModulesService = fipsModulesService;
    }

    /**
     * Get FIPS modules supported by this instance.
     * @param routingContext The current vertx routing context.
     *
     */
    @GET
    @Produces("application/vnd.vmware.horizon.manager.fips.module+json")
    @Operation(hidden = true)
    @ApiResponse(
            responseCode = "200",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = FipsModulesMedia.class))),
            description = "Get FIPS modules")
    public CompletableFuture<Void> getFipsModules(@Parameter(hidden = true) final RoutingContext routingContext) {

        // supplyAsync only starts the service call on the executor. The returned future completes
        // once the response is written, or exceptionally if the service's future fails. The
        // response is written in thenAccept, on whichever thread completes the service's future.
        return CompletableFuture.supplyAsync(() -> fipsModulesService.getFipsModules()
                    .thenAccept(fipsModules -> Response.ok()
                        .type("application/vnd.vmware.horizon.manager.fips.module+json")
                        .entity(fipsModules)
                        .end(routingContext)), executor).thenCompose(f -> f);
    }

}
