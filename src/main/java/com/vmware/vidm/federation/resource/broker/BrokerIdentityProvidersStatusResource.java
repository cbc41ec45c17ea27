/*
 * Exposes one GET endpoint that reports the status of a tenant's identity providers. It reads the
 * status from the broker service, converts it with the mapper into status media and writes it as a
 * 200 with a vendor media type. Unlike the admin identity-provider resource, it is marked
 * @PermitAll and carries no @ProtectedApi check.
 */
package com.vmware.vidm.federation.resource.broker;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderStatusMedia;
import com.vmware.vidm.federation.broker.BrokerIdentityProvidersService;
import com.vmware.vidm.federation.mapper.mapstruct.BrokerIdentityProviderMapper;
import com.vmware.vidm.federation.resource.AbstractBaseResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/federation/broker/identity-providers-status")
@Tag(name = "identityProvidersStatus",
     description = "Endpoints for operations with identity providers status")
@PermitAll
public class BrokerIdentityProvidersStatusResource extends AbstractBaseResource {

    /**
     * Source of the status data; it is the same service type the create endpoint uses.
     */
    private final BrokerIdentityProvidersService brokerIdentityProvidersManagement;
    /**
     * Turns the service's status result into the media written in the response.
     */
    private final BrokerIdentityProviderMapper brokerIdentityProviderMapper;

    /**
     * Constructor injection keeps both collaborators final and non-null once Spring has built the
     * bean, unlike the field injection in the admin resource.
     */
    @Autowired
    public BrokerIdentityProvidersStatusResource(
                       final BrokerIdentityProvidersService brokerIdentityProvidersManagement,
                       final BrokerIdentityProviderMapper brokerIdentityProviderMapper) {
        this.brokerIdentityProvidersManagement = brokerIdentityProvidersManagement;
        this.brokerIdentityProviderMapper = brokerIdentityProviderMapper;
    }

    @GET
    @Produces("application/vnd.vmware.vidm.federation.broker.identity.providers.status+json")
    @Operation(summary = "Get a status of identity providers",
               description = "This endpoint is responsible for fetching the status of identity providers.")
    @ApiResponse(responseCode = "200", description = "Identity providers status details returned successfully.",
            content = {@Content(mediaType = "application/vnd.vmware.vidm.federation.broker.identity.providers.status+json",
                    schema = @Schema(implementation = BrokerIdentityProviderStatusMedia.class))})
    public CompletableFuture<Void> getIdentityProvidersStatus(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId) {
        // The status future is mapped and written as a 200 on whichever thread completes it, since
        // no executor is passed. Failures reach the failure responder without exception mappings.
        return brokerIdentityProvidersManagement.getIdentityProvidersStatus(tenantId)
                .thenApply(brokerIdentityProviderMapper::toBrokerIdentityProviderStatusMedia)
                .thenAccept(media -> Response.<BrokerIdentityProviderStatusMedia>ok()
                        .type("application/vnd.vmware.vidm.federation.broker.identity.providers.status+json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)::fail);

    }
}
