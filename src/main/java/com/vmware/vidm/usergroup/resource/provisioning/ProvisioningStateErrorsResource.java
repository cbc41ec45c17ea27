/*
 * Exposes one operator-facing POST that resets non-retryable provisioning state errors for a given
 * tenant and config. The reset can be limited to a list of state ids sent as the JSON body. Unlike
 * the admin resources, this one takes the tenant from a query parameter rather than through
 * @TenantId injection, and it declares no ProtectedApi action, so access rests on the operator
 * role. The work is delegated to ProvisioningStateService, and the handler answers 204 with no
 * body once that completes.
 */
package com.vmware.vidm.usergroup.resource.provisioning;

import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningStateService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mapped under the errors path; the method adds the reset sub-path.
 */
@Component
@Path("/usergroup/provisioning/errors")
@Tag(name = "provisioning", description = "Provisioning state errors endpoints")
@RolesAllowed("operator")
public class ProvisioningStateErrorsResource extends AbstractBaseResource {

    private final static Logger log = LoggerFactory.getLogger(ProvisioningStateErrorsResource.class);
    private final ProvisioningStateService service;

    /**
     * 
     * @param service the {@link ProvisioningStateService} managing the state errors
     */
    @Autowired
    public ProvisioningStateErrorsResource(ProvisioningStateService service) {
        this.service = service;
    }

    /**
     * Reset non retryable provisioning state errors for the config
     *
     * @param routingContext
     * @param configId the config's unique identifier
     * @param provisioningStateInternalIds the unique identifier list of provisioning states to be reset
     * @return a CompletableFuture of Response without entity
     */
    @POST
    @Path("/reset")
    @Consumes("application/json")
    @Operation(summary = "Endpoint for resetting provisioning state errors")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Reset non retryable provisioning state errors successfully"),
            @ApiResponse(responseCode = "401", description = "Unauthorized to reset provisioning state errors"),
            @ApiResponse(responseCode = "404", description = "Provisioning config not found")})
    public CompletableFuture<Void> resetNonRetryableProvisioningErrors(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(required = true, description = "Tenant Id")
            @NotBlank(message = "tenantid.missing")
            @SafeSingleLineTextConstraint(max = 64, message = "tenantid.invalid")
            @QueryParam("tenant") final String tenantId,
            @Parameter(required = true, description = "Config Id")
            @NotBlank
            @QueryParam("config") UUID configId,
            List<Long> provisioningStateInternalIds) {
        log.info("Resetting provisioning state errors for tenant: {}, configId: {}", tenantId, configId);

        // A null body and an empty list both become Optional.empty, so the service gets a single
        // form for "no ids given". For example, an omitted body and [] both yield empty, while [7,
        // 9] is passed on as Optional.of([7, 9]).
        final Optional<List<Long>> provisioningStateInternalIdsOpt =
                provisioningStateInternalIds == null || provisioningStateInternalIds.isEmpty()
                        ? Optional.empty() : Optional.of(provisioningStateInternalIds);
        // The tenant id is upper-cased before the call, so "acme" and "ACME" from the query string
        // reach the service identically; toUpperCase uses the default locale. The 204 response is
        // written on the inherited executor. A ProvisioningConfigNotFoundException from the
        // service maps to 404.
        return service.resetNonRetryableProvisioningStateErrors(tenantId.toUpperCase(), configId,
                provisioningStateInternalIdsOpt)
                .thenAcceptAsync(result -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.NO_CONTENT)
                        .end(routingContext),
                        executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }
}
