/*
 * Redeems a one-time token posted in the request body, so that a caller can bootstrap its service
 * token. The token is checked for blankness on the executor, then passed to
 * BootstrapOtaCacheService.consumeOTA, and a plain 200 is sent once that future completes. A
 * BootstrapOTAException from either step, whether a blank token or a rejected one, becomes a 400.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.BootstrapOtaCacheService;
import com.vmware.vidm.accesscontrol.BootstrapOtaMedia;
import com.vmware.vidm.accesscontrol.exceptions.BootstrapOTAException;
import com.vmware.vidm.common.vertx.Response;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/ota/validate")
@Tag(name="acsbootstrap", description = "Resource for validating OTA generated for ACS Service token Bootstrapping.")
@Validated
public class BootstrapOtaResource extends AbstractBaseResource{
    private static final Logger log = LoggerFactory.getLogger(BootstrapOtaResource.class);
    /**
     * Field-injected cache service. Consuming a token through it both validates and uses up that
     * token.
     */
    @Autowired
    private BootstrapOtaCacheService bootstrapOTACacheService;
    /**
     * The endpoint is open to all callers, so this handler's checks and consumeOTA decide the
     * outcome.
     */
    @POST
    @Consumes("application/vnd.vmware.horizon.manager.bootstrap.ota+json")
    @Produces("text/plain")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OTA valid and accepted",
                    content = @Content(mediaType = "text/plain", schema = @Schema(implementation = Response.class))),
            @ApiResponse(responseCode = "400", description = "Invalid or unknown OTA"),
    })
    @Operation(summary = "Media for posting the OTA.")
    @PermitAll //the actual permission check is done in the "ota" is ACS cache.
    public CompletableFuture<Void> validateBootstrapOta(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(description = "OTA to redeem", required = true)
            @Valid BootstrapOtaMedia bootstrapOtaMedia) {

        // The blank check runs on the executor, so the exception it throws fails the future and
        // still reaches the 400 mapping.
        return CompletableFuture.supplyAsync(()-> {
            log.debug("Received request to redeem OTA.");
            // isBlank catches null, "" and whitespace-only values such as "  ", so consumeOTA
            // never receives any of them.
            if(StringUtils.isBlank(bootstrapOtaMedia.getOta())){
                log.warn("Blank OTA received. Failing the request.");
                throw BootstrapOTAException.failedToConsumeOTA();
            }
            return bootstrapOtaMedia.getOta();
                }, executor)
                .thenComposeAsync(ota -> bootstrapOTACacheService.consumeOTA(ota), executor)
                .thenAcceptAsync(v0id -> {
                    log.debug("Successfully redeemed OTA. Returning ok response");

                    Response.ok().end(routingContext);

                }, executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(BootstrapOTAException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)::fail);
    }
}
