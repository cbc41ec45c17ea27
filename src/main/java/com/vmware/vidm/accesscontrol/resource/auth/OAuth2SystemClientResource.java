/*
 * Serves the per-client operator REST endpoints that read, update and delete a system OAuth 2.0
 * client identified by the path id. Each handler builds a CompletableFuture chain on the inherited
 * executor. A first stage rejects any tenant other than the root tenant reported by
 * rootTenantIdSupplier, then OAuth2ClientService does the lookup, update or delete, and
 * OAuth2ClientMapper converts between stored clients and OAuth2SystemClientMedia. The last stage
 * writes the Vert.x response to the RoutingContext, and a shared failure builder maps known
 * exception types to HTTP statuses. Update and delete also evict the client's cache entry, keyed
 * with OAuth2InternalClientResource.buildCacheKey, but only after the service call succeeds.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.OAuth2SystemClientMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientUpdateFailedException;
import com.vmware.vidm.accesscontrol.exceptions.SecretRotationException;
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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The bean is registered only when the authz Spring profile is active. The class-level path
 * carries the {id} template that each method reads as clientId, and every handler needs the
 * operator role in addition to its own ProtectedApi check.
 */
@Profile("authz")
@Component
@Path("/acs/operator/oauth2clients/{id}")
@RolesAllowed("operator")
@Trace(useCase = "oauth2_client")
@Tags(value = {
        @Tag(name = "oauth2Admin", description = "Endpoints for managing OAuth 2.0 clients."),
        @Tag(name = "login", description = "Login endpoints")})
@Validated
public class OAuth2SystemClientResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(OAuth2SystemClientResource.class);

    // Its lookup, update and delete calls return futures that the chains compose with
    // thenComposeAsync, while validateSystemScopedClient returns the client directly and is used
    // in a plain thenApply stage.
    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    // Converts request media into a client entity and stored clients back into media;
    // toSystemClientMedia shapes every 200 body in this resource.
    @Autowired
    private OAuth2ClientMapper mapper;

    // The supplier is called on every request rather than once at startup, so each handler
    // compares against the root tenant id it reports at that moment.
    @Autowired
    @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    @Autowired
    AccessControlUriHelper uriHelper;


    /**
     * Fetch an existing operator client.
     *
     * @param routingContext RoutingContext passed by vertx to this method
     * @param tenantId       The tenant
     * @param clientId       the identifier of the OAuth2Client
     */
    @GET
    @Produces(value = { "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json" })
    @Operation(
            summary = "View an existing OAuth 2.0 operator client.",
            description = "This endpoint is used to get full details of a registered OAuth 2.0 Client on Identity "
                + "Broker."
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OAuth2 Client returned successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json",
                            schema = @Schema(implementation = OAuth2SystemClientMedia.class))
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden to get OAuth2 Client"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "OAuth2 Client is not found."
            )
    })
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
    public CompletableFuture<Void> getSystemOAuth2Client(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                    description = "OAuth 2.0 Client identifier",
                    example = "\"my-auth-grant-client1\"",
                    required = true
            ) @PathParam("id") final String clientId) {

        // only the root tenant may access operator clients
        return CompletableFuture
                    .runAsync(() -> {
                        // The comparison ignores case, so a tenant id that differs from the root
                        // id only in letter case passes. Throwing here fails the future, which
                        // skips the lookup and mapping stages and sends control straight to
                        // exceptionally, where the error maps to 401.
                        if (!StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
                            throw UnauthorizedRequestException.unauthorizedAccess();
                        }
                    }, executor)
                    .thenComposeAsync(ignore -> oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId),
                            executor)
                    .thenApplyAsync(mapper::toSystemClientMedia, executor)
                    .thenAccept(oAuth2ClientMedia -> com.vmware.vidm.common.vertx.Response
                            .ok()
                            .type("application/vnd.vmware.horizon.manager.oauth2Operatorclient+json")
                            .entity(oAuth2ClientMedia)
                            .end(routingContext)
                    ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(UnauthorizedRequestException.class, Response.Status.UNAUTHORIZED)
                            .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Replaces a system client's stored data with the request body. The chain checks the ids and
    // the tenant, maps the body to a client bound to the caller's tenant, and rejects operator
    // scope and public clients. It then runs the service's system-scope validation, persists the
    // client, maps the result back to media, evicts the cache entry and answers 200 with the
    // updated media.
    @PUT
    @Produces(value = { "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json" })
    @Consumes(value = { "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json" })
    @RequestBody(content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json",
            schema = @Schema(implementation = OAuth2SystemClientMedia.class)))
    @Operation(
            summary = "Update an existing OAuth 2.0 operator client.",
            description = "This endpoint is used to update information of an existing client, using a client Id "
                    + "Renaming the client (update client id) is not supported; To rename a client, it needs to be "
                    + "deleted first and then re-created."
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OAuth2 Client successfully updated",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json",
                            schema = @Schema(implementation = OAuth2SystemClientMedia.class))
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "OAuth2 Client is not found"
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "When the grant types, or redirect URI are invalid."
            )
    })
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
    public CompletableFuture<Void> updateSystemOAuth2Client(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,

            @Parameter(
                    description = "OAuth 2.0 Client identifier",
                    example = "\"my-auth-grant-client1\"",
                    required = true
            ) @PathParam("id") final String clientId,

            @Parameter(description = "OAuth2 client Information", required = true) @Valid
            OAuth2SystemClientMedia oAuth2ClientMedia) {

        // Logs the client id from the body, not the one from the path. It runs on the calling
        // thread before any check, so requests with mismatched ids or from non-root tenants are
        // logged too.
        log.debug("clientId : {}, tenantId : {}, isInheritanceAllowed : {}", oAuth2ClientMedia.getClientId(), tenantId, oAuth2ClientMedia.getIsInheritanceAllowed());

        // Each stage runs only after the previous one completes normally. An exception thrown in
        // any stage skips to exceptionally, whose mappings turn the listed exception types into
        // 401, 409, 404 or 400.
        return CompletableFuture
                    .runAsync(() -> {
                        // This check is case-sensitive, unlike the tenant check. For path id
                        // my-auth-grant-client1, a body carrying My-Auth-Grant-Client1 is rejected
                        // with 400, which is how renaming through update is refused. Because this
                        // test runs first, a non-root caller with a mismatched id gets 400 rather
                        // than 401.
                        if (!StringUtils.equals(clientId, oAuth2ClientMedia.getClientId())) {
                            throw new OAuth2ClientInvalidException().forInvalidClientId(clientId);
                        }

                        // Applies the same root-tenant gate as the read endpoint, reached only
                        // once the body id and path id match.
                        if (!StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
                            throw UnauthorizedRequestException.unauthorizedAccess();
                        }
                    }, executor)
                    .thenApplyAsync(ignored -> mapper.fromSystemClientMedia(oAuth2ClientMedia).withTenantId
                            (tenantId), executor)
                    .thenApply(providedClient -> {
                        // The scope check reads the mapped client's scopes, while the
                        // public-client check reads the raw request media. Both run before the
                        // service validation, so a request that fails either one never reaches
                        // persistence.
                        OAuth2Util.disallowOperatorScope(providedClient.getScopes());
                        OAuth2Util.disallowPublicClientForSystemAndInternalOAuth2Clients(oAuth2ClientMedia);
                        return providedClient;
                    })
                    .thenApply(providedClient -> oAuth2ClientService.validateSystemScopedClient(providedClient))
                    .thenComposeAsync(providedClient -> oAuth2ClientService.updateOAuth2Client(providedClient, false, false), executor)
                    .thenApplyAsync(mapper::toSystemClientMedia, executor)
                    .thenAccept(updatedMedia -> {
                        // clear cache post update
                        deleteFromCache(tenantId, OAuth2InternalClientResource.buildCacheKey(tenantId, clientId));

                        // The eviction above happens only on this success path and before the
                        // response is written. A failed update therefore leaves any cached entry
                        // in place, and on success the entry is gone before the caller sees the
                        // 200.
                        com.vmware.vidm.common.vertx.Response.ok()
                                .type("application/vnd.vmware.horizon.manager.oauth2Operatorclient+json")
                                .entity(updatedMedia)
                                .end(routingContext);
                    })
                    .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(UnauthorizedRequestException.class, Response.Status.UNAUTHORIZED)
                            .withMapping(
                                    OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
                            .withMapping(
                                    OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                            .withMapping(
                                    OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                            .withMapping(
                                    DataIntegrityViolationException.class, Response.Status.BAD_REQUEST)
                            .withMapping(
                                    SecretRotationException.class, Response.Status.BAD_REQUEST)
                            .withMapping(
                                    OAuth2ClientUpdateFailedException.class, Response.Status.BAD_REQUEST
                            )::fail);
    }

    // Deletes a system client after the root-tenant check. The client is fetched first so that
    // deleteOAuth2Client receives the stored entity. A failed lookup, such as
    // OAuth2ClientNotFoundException mapped to 404, stops the chain before anything is removed or
    // evicted.
    @DELETE
    @Operation(
            summary = "Delete an OAuth 2.0 operator client",
            description = "This endpoint is used to delete an existing client. Once deleted, the client information, "
                    + "its associated suite tokens, activation tokens, authorization codes, access tokens and refresh "
                    + "tokens will be lost. The operation cannot be undone."
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "204",
                    description = "OAuth2 Client successfully deleted."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "OAuth2 Client is not found"
            )
    })
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
    public CompletableFuture<Void> deleteSystemOAuth2Client(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                    description = "OAuth 2.0 Client identifier",
                    example = "\"my-auth-grant-client1\"",
                    required = true
            ) @PathParam("id") final String clientId) {

        return CompletableFuture
                .runAsync(() -> {
                    // The gate runs before the lookup, so a non-root tenant gets 401 whether or
                    // not the client exists.
                    if (!StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
                        throw UnauthorizedRequestException.unauthorizedAccess();
                    }
                }, executor)
                .thenComposeAsync(ignore -> oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId), executor)
                .thenComposeAsync(fetchedClient -> oAuth2ClientService.deleteOAuth2Client(fetchedClient), executor)
                .thenAccept(ignored -> {
                            // remove the deleted client from the cache if present
                            deleteFromCache(tenantId, OAuth2InternalClientResource.buildCacheKey(tenantId, clientId));
                            // Answers 204 with no entity, and only after the cache eviction above
                            // has run.
                            com.vmware.vidm.common.vertx.Response.create().status(Response.Status.NO_CONTENT).end(routingContext);
                        }
                ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(UnauthorizedRequestException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }
}
