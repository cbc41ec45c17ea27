/*
 * Serves the collection-level operator endpoints for system OAuth 2.0 clients: creating a client
 * and retiring a client's primary secret. Creation uses a staged CompletableFuture chain on the
 * inherited executor. The chain applies a root-tenant gate through rootTenantIdSupplier, maps the
 * OAuth2SystemClientMedia to a client with the caller's tenant, runs the scope and public-client
 * checks and the service validation, persists through OAuth2ClientService and maps the result back
 * for the response. Secret retirement is handed to OAuth2SecretExpiryService, and the same failure
 * builder maps its exceptions to HTTP statuses.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.OAuth2SecretExpiryService;
import com.vmware.vidm.accesscontrol.auth.OAuth2SystemClientMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientCreationFailedException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.UnauthorizedRequestException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Has the same profile, role and tags as the per-client resource but is mounted on the collection
 * path, so requests here carry no id segment.
 */
@Profile("authz")
@Component
@Path("/acs/operator/oauth2clients")
@RolesAllowed("operator")
@Trace(useCase = "oauth2_client")
@Tags(value = {
        @Tag(name = "oauth2Admin", description = "Endpoints for managing OAuth 2.0 clients."),
        @Tag(name = "login", description = "Login endpoints")})
@Validated
public class OAuth2SystemClientsResource extends AbstractBaseResource {

    @Autowired
    private OAuth2ClientMapper mapper;

    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    // Used only by the secret retirement endpoint; creation goes through oAuth2ClientService
    // instead.
    @Autowired
    OAuth2SecretExpiryService oAuth2SecretExpiryService;

    // Queried on each create request for the root tenant id, which the caller's tenant must match,
    // ignoring case.
    @Autowired
    @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    /**
     * Creates OAuth2 Client in the system.
     *
     * @param routingContext    RoutingContext passed by vertx to this method
     * @param tenantId          The tenant
     * @param oAuth2ClientMedia The OAuth2System Client
     */
    @POST
    @Produces(value = { "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json" })
    @Consumes(value = { "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json" })
    @RequestBody(content = @Content(mediaType =
            "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json",
            schema = @Schema(implementation = OAuth2SystemClientMedia.class)))
    @Operation(
            description = "Create a new OAuth 2.0 client. An OAuth2 Client can be a Service Client ('client "
                    + "credentials' OAuth2 grant type), or a User Client('authorization_code' or 'password' OAuth2 "
                    + "grant types). This definition will enable a service or its users to authenticate to Identity "
                    + "Broker using the OAuth2 protocol."
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OAuth2 Clients created successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json",
                            schema = @Schema(implementation = OAuth2SystemClientMedia.class))
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden to create OAuth2 Client"
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "OAuth2 Client with ClientId already exists"
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Invalid provided OAuth2 client information. Could be non-permitted characters in "
                            + "client id, invalid scope string, redirect uri missing or not in a URL format in an "
                            + "authorization_code grant client, invalid grant type etc."
            )
    })
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
    public CompletableFuture<Void> createSystemOAuth2Client(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "OAuth2 Client Information") @Valid
            OAuth2SystemClientMedia oAuth2ClientMedia) {
        // A created client comes back with status 200 rather than 201. If the tenant gate fails,
        // the mapping, validation and creation stages are skipped and exceptionally turns the
        // error into 401.
        return CompletableFuture
                .runAsync(() -> {
                        if (!StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
                                throw UnauthorizedRequestException.unauthorizedAccess();
                        }
                }, executor)
                .thenApplyAsync(ignore -> mapper.fromSystemClientMedia(oAuth2ClientMedia).withTenantId(tenantId), executor)
                .thenApply(providedClient -> {
                        // Operator scope and public clients are rejected before validation and
                        // creation. The public-client check reads the raw request media rather
                        // than the mapped client, so it sees exactly what the caller sent.
                        OAuth2Util.disallowOperatorScope(providedClient.getScopes());
                        OAuth2Util.disallowPublicClientForSystemAndInternalOAuth2Clients(oAuth2ClientMedia);
                        return providedClient;
                })
                .thenApply(oAuth2Client -> oAuth2ClientService.validateSystemScopedClient(oAuth2Client))
                .thenComposeAsync(oAuth2Client -> oAuth2ClientService.createOAuth2Client(oAuth2Client, false), executor)
                .thenApply(createdClient -> mapper.toSystemClientMedia(createdClient))
                .thenAccept(oAuth2ClientMediaCreated -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.oauth2Operatorclient+json")
                        .entity(oAuth2ClientMediaCreated)
                        .end(routingContext)
                ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(UnauthorizedRequestException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(
                                OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(
                                OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(
                                OAuth2ClientCreationFailedException.class, Response.Status.BAD_REQUEST)::fail);
    }

    // Takes the client id from the query string, for example ?id=my-auth-grant-client1, because
    // this sub-path sits under the collection path, which has no id template. The handler answers
    // 200 with no entity once the expiry service's future completes.
    @POST
    @Path("/retirePrimarySecret")
    @Operation(summary = "Retires the primary client secret by copying the secondary secret to the primary secret field for a service client")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OAuth2 Client was rotated successfully.",
                    content = @Content(schema = @Schema(implementation = com.vmware.vidm.common.vertx.Response.class))
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "If the seconday secret field is blank"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "If OAuth2Client is not found"
            )
    })
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
    public CompletableFuture<Void> retireClientSecretForSystemClient(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "OAuth 2.0 Client identifier", example = "\"my-auth-grant-client1\"", required =
                    true) @QueryParam("id") final String clientId) {

        // The returned future comes straight from the service and is not dispatched on the
        // inherited executor, so the response is written on whichever thread completes that
        // future. The third argument, false, is passed through unchanged.
        // OAuth2ClientNotFoundException becomes 404 and OAuth2ClientInvalidException becomes 400.
        return oAuth2SecretExpiryService.retirePrimaryClientSecret(tenantId, clientId, false).thenAccept(ignored ->
                com.vmware.vidm.common.vertx.Response.ok().end(routingContext)
        ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)::fail);
    }
}
