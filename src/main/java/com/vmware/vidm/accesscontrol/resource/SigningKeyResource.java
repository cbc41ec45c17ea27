/*
 * Exposes signing-key management for the caller's tenant: rotating the key and revoking a key by
 * its kid. Both handlers take the tenant id from the request through @TenantId and delegate to
 * SigningKeyService. On success they write a status with no body, 202 for rotation and 204 for
 * revocation. Service exceptions are translated into HTTP statuses. Rotation also reads an
 * optional body that decides whether the previous key is deleted.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.RotateSigningKeyMedia;
import com.vmware.vidm.accesscontrol.SigningKeyService;
import com.vmware.vidm.accesscontrol.exceptions.ActiveKeyRevocationException;
import com.vmware.vidm.accesscontrol.exceptions.JwksNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.KeyAlreadyRevokedException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RolesAllowed sits at class level, so the admin, system and operator role restriction covers both
 * endpoints.
 */
@Component
@Tags({ @Tag(name = "administrationInternal", description = "Identity Broker API management endpoints"),
        @Tag(name = "signingKey", description = "Endpoint for managing signing keys") })
@RolesAllowed({ "admin", "system", "operator" })
@SecurityRequirement(name = "admin")
@Path("/acs/broker/keys")
public class SigningKeyResource extends AbstractBaseResource {

    // Owns the key lifecycle; the handlers here only translate HTTP input and output around it.
    @Autowired
    private SigningKeyService signingKeyService;

    // Consumes a vendor media type but declares no @Produces, since success returns 202 Accepted
    // without an entity. The body may be absent.
    @POST
    @Operation(summary = "Signing key rotation endpoint",
            description = "This endpoint is responsible for rotating the signing key of a tenant.")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.broker.signing.key.rotate+json")
    @RequestBody(content = { @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.signing.key.rotate+json",
            schema = @Schema(implementation = RotateSigningKeyMedia.class))})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "202",
                    description = "Request to rotate key has been successfully added."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid"),
            @ApiResponse(responseCode = "404", description = "Failed to enable key for the given type.") })
    public CompletableFuture<Void> rotateSigningKey(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "Signing Key Rotation optional input to remove old key.")
            RotateSigningKeyMedia rotateSigningKeyMedia) {

        // Reduces the optional body to a plain flag before calling the service, so the service
        // never sees a null.
        boolean deleteOldKey = removeOldKeyRequested(rotateSigningKeyMedia);

        // The continuation runs on whichever thread completes the service future, because no
        // executor is passed. Only JwksNotFoundException has a specific mapping, to 404. Other
        // exceptions reach the failure response without a specific status mapping.
        return signingKeyService.rotateSigningKey(tenantId, deleteOldKey).thenAccept(ignored ->
                com.vmware.vidm.common.vertx.Response
                .create()
                .status(Response.Status.ACCEPTED)
                .end(routingContext)
        ).exceptionally(e ->
            com.vmware.vidm.common.vertx.Response
                .failure(routingContext)
                .withMapping(JwksNotFoundException.class, Response.Status.NOT_FOUND)
                .fail(e)
        );
    }

    // The path segment is the key's kid, and it is passed to the service unchanged together with
    // the tenant id.
    @DELETE
    @Path("/{id}")
    @Operation(summary = "Signing key revocation endpoint",
            description = "This endpoint is responsible for revoking the signing key of a tenant " +
                          "using its kid value.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Signing key of a tenant has been successfully revoked."),
            @ApiResponse(responseCode = "400", description = "Cannot revoke an active key"),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid"),
            @ApiResponse(responseCode = "404", description = "No signing key for the given key id was found."),
            @ApiResponse(responseCode = "409", description = "Key has already been revoked") })
    public CompletableFuture<Void> revokeSigningKey(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @PathParam("id") final String kid) {

        // Failures map as follows: revoking the active key gives 400, an unknown key gives 404, a
        // key already revoked gives 409, and a ServiceCommunicationException gives 500. Success is
        // 204 with no body.
        return signingKeyService.revokeSigningKey(tenantId, kid).thenAccept(v ->
                com.vmware.vidm.common.vertx.Response
                .create()
                .status(Response.Status.NO_CONTENT)
                .end(routingContext)
        ).exceptionally(e ->
            com.vmware.vidm.common.vertx.Response
                .failure(routingContext)
                .withMapping(ActiveKeyRevocationException.class, Response.Status.BAD_REQUEST)
                .withMapping(JwksNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(KeyAlreadyRevokedException.class, Response.Status.CONFLICT)
                .withMapping(ServiceCommunicationException.class, Response.Status.INTERNAL_SERVER_ERROR)
                .fail(e)
        );
    }

    // Null-safe on both levels. A missing body, a body without the flag, or a false flag all give
    // false. Only an explicit true requests deleting the old key.
    private boolean removeOldKeyRequested(RotateSigningKeyMedia rotateSigningKeyMedia) {
        return rotateSigningKeyMedia != null && rotateSigningKeyMedia.getRemoveOldKey() != null
                && rotateSigningKeyMedia.getRemoveOldKey();
    }
}
