/*
 * Reads, updates and deletes a single OAuth 2.0 client of the caller's tenant, addressed by the id
 * segment under /acs/oauth2clients. Each handler chains CompletableFuture stages that call
 * OAuth2ClientService, convert through OAuth2ClientMapper and finish by writing to the Vert.x
 * RoutingContext. A closing exceptionally stage maps known exceptions to HTTP statuses. Update
 * runs a fixed sequence of checks before it saves: matching ids, scope and PKCE rules, grant
 * types, then rule sets. A successful update or delete removes the client's entry from the
 * inherited cache, using the key built by OAuth2InternalClientResource, so a cached copy does not
 * outlive the change.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientUpdateFailedException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.SecretRotationException;
import com.vmware.vidm.accesscontrol.exceptions.UnauthorizedRequestException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ActivationTokenException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.validation.OAuth2ClientRuleSetsValidator;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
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

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The bean is registered only under the authz profile. The class-level path puts {id} in every
 * route, so all three handlers read the same path parameter.
 */
@Profile("authz")
@Component
@Trace(useCase = "oauth2_client")
@Path("/acs/oauth2clients/{id}")
@Validated
@Tags({
        @Tag(name = "oauth2Admin", description = "Endpoints for managing OAuth 2.0 clients."),
        @Tag(name = "login", description = "Login endpoints")
})
public class OAuth2ClientResource extends AbstractBaseResource {

    // Fetches, validates, updates and deletes clients. Every method called here except
    // validateGrantTypes is used as a future.
    @Autowired
    OAuth2ClientService oAuth2ClientService;

    @Autowired
    OAuth2ClientMapper oAuth2ClientMapper;

    // Used only to build OAuth2ClientRuleSetsValidator, which checks the client's rule set ids
    // during update.
    @Autowired
    RuleSetService ruleSetService;

    // Derives the activation URI from the current request; the read and update handlers pass it to
    // the mapper together with the client.
    @Autowired
    AccessControlUriHelper uriHelper;

    // Returns one client. generate_activation_token defaults to true when it is absent, so a plain
    // GET asks the service for an activation token, and false skips it. An unknown id gives 404
    // and an ActivationTokenException gives 400.
    @GET
    @Produces("application/vnd.vmware.horizon.manager.oauth2client+json")
    @Operation(summary = "View an existing OAuth 2.0 client.",
            description = "This endpoint is used to get full details of a registered OAuth 2.0 Client on Identity Broker.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OAuth2 Client returned successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2client+json",
                            schema = @Schema(implementation = OAuth2ClientMedia.class))),
            @ApiResponse(responseCode = "403", description = "Forbidden to get OAuth2 Client"),
            @ApiResponse(responseCode = "404", description = "OAuth2 Client is not found.")})
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
    public CompletableFuture<Void> getOAuth2Client(@Parameter(hidden = true) final RoutingContext routingContext,
                                                   @Parameter(hidden = true) @TenantId final String tenantId,
                                                   @Parameter(description = "OAuth 2.0 Client identifier",
                                                           example = "\"my-auth-grant-client1\"", required = true)
                                                   @PathParam("id") final String clientId,
                                                   @Parameter(description = "Indicates if an Activation Token needs " +
                                                           "to be returned for this client",
                                                           example = "false",
                                                           schema = @Schema(type = "boolean",
                                                                   defaultValue = "true",
                                                                   allowableValues = {"true", "false"}))
                                                       @QueryParam("generate_activation_token")
                                                       @DefaultValue("true")
                                                       boolean generateActivationToken) {
        // The mapping step moves onto the executor. The final write in thenAccept runs on
        // whichever thread completes that mapping.
        return oAuth2ClientService.getOAuth2Client(tenantId, clientId, generateActivationToken)
                .thenApplyAsync(oAuth2Client -> {
                    String activationUri = uriHelper.getOauth2ClientActivationUri(routingContext);
                    return oAuth2ClientMapper.toMediaWithActivationToken(oAuth2Client, activationUri);
                }, executor)
                .thenAccept(oAuth2ClientMedia -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.oauth2client+json")
                        .entity(oAuth2ClientMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ActivationTokenException.class, Response.Status.BAD_REQUEST)::fail);
    }

    // Replaces an existing client's settings. The request is mapped to the model with the tenant
    // id, passes synchronous scope, PKCE and grant type checks, then asynchronous rule set
    // validation, and is then saved. The saved client is mapped back with its activation URI, and
    // the cache entry is removed before the 200 response is written. Duplicates give 409 and an
    // unknown id gives 404. Invalid data, rule set, secret rotation and update failures give 400.
    @PUT
    @Produces("application/vnd.vmware.horizon.manager.oauth2client+json")
    @Consumes("application/vnd.vmware.horizon.manager.oauth2client+json")
    @RequestBody(content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.oauth2client+json",
            schema = @Schema(implementation = OAuth2ClientMedia.class)))
    @Operation(summary = "Update an existing OAuth 2.0 client.",
            description = "This endpoint is used to update information of an existing client,"
                    + " using a client Id Renaming the client (update client id) "
                    + "is not supported; To rename a client, it needs to be deleted first and then re-created.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OAuth2 Client successfully updated",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2client+json",
                            schema = @Schema(implementation = OAuth2ClientMedia.class))),
            @ApiResponse(responseCode = "404", description = "OAuth2 Client is not found"),
            @ApiResponse(responseCode = "400", description = "When the grant types, or redirect URI are invalid."
                    + " When invariants for public client and pkce enforcement are not followed."
                    + "When client type switch(public to confidential and vice versa) is updated via update.")
    })
    @ProtectedApi(providerId = "acs:OAuth2ClientResource", provideRequestBody = true)
    public CompletableFuture<Void> updateOAuth2Client(@Parameter(hidden = true) final RoutingContext routingContext,
                                                      @Parameter(hidden = true) @TenantId final String tenantId,
                                                      @Parameter(description = "OAuth 2.0 Client identifier",
                                                              example = "\"my-auth-grant-client1\"", required = true)
                                                      @PathParam("id") final String clientId,
                                                      @Parameter(description = "OAuth2 client Information",
                                                              required = true)
                                                      @Valid OAuth2ClientMedia oAuth2ClientMedia) {
        // The id check runs first, on the executor, so a mismatch fails the future before any
        // mapping or service call happens.
        return CompletableFuture.runAsync(() -> {
            // StringUtils.equals accepts null: a body with no clientId compared with the path id
            // client-a is unequal, so the request throws and gets 400 through the
            // OAuth2ClientInvalidException mapping.
            if (!StringUtils.equals(clientId, oAuth2ClientMedia.getClientId())) {
                throw new OAuth2ClientInvalidException().forInvalidClientId(clientId);
            }
        }, executor)
        .thenApplyAsync(ignored -> oAuth2ClientMapper.fromMedia(oAuth2ClientMedia)
                                                     .withTenantId(tenantId), executor)
        .thenApply(oAuth2Client -> {
            // These OAuth2Util checks run in this order, and any throw stops the chain before
            // anything is saved. They run on the thread that completed the mapping stage.
            OAuth2Util.disallowSpecialScopes(oAuth2Client.getScopes());
            OAuth2Util.disAllowNonAdminScopeWithRulesets(oAuth2Client.getScopes(), oAuth2Client.getRuleSetIds());
            OAuth2Util.validatePublicClientAndPkceEnforcement(oAuth2Client.isPublicClient(),
                    oAuth2Client.isPkceEnforced(), oAuth2Client.getGrantTypes(), oAuth2Client.getScopes());
            // The grant types are checked for the tenant. The return value is not used, so only a
            // thrown exception has an effect.
            oAuth2ClientService.validateGrantTypes(oAuth2Client, tenantId);
            return oAuth2Client;
        })
        .thenComposeAsync(oAuth2Client -> new OAuth2ClientRuleSetsValidator(executor, oAuth2Client,
                oAuth2Client.getTenantId(), ruleSetService)
                .validateAndThrow(), executor)
        .thenComposeAsync(providedClient -> oAuth2ClientService.updateOAuth2Client(providedClient, true, false),
                executor)
        .thenApplyAsync(updatedOAuth2Client -> {
            // The activation URI comes from the request only after the update has succeeded, the
            // same way as in the read handler.
            String activationUri = uriHelper.getOauth2ClientActivationUri(routingContext);
            return oAuth2ClientMapper.toMediaWithActivationToken(updatedOAuth2Client, activationUri);
        }, executor)
        .thenAccept(updatedMedia -> {
            // The cache entry is removed only on success, and before the response is sent. The key
            // uses the path id, which the first stage proved equal to the body's clientId.
            deleteFromCache(tenantId, OAuth2InternalClientResource.buildCacheKey(tenantId, clientId));
            com.vmware.vidm.common.vertx.Response.ok()
                    .type("application/vnd.vmware.horizon.manager.oauth2client+json")
                    .entity(updatedMedia)
                    .end(routingContext);
        })
        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
                .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                .withMapping(DataIntegrityViolationException.class, Response.Status.BAD_REQUEST)
                .withMapping(RuleSetInvalidException.class, Response.Status.BAD_REQUEST)
                .withMapping(SecretRotationException.class, Response.Status.BAD_REQUEST)
                .withMapping(OAuth2ClientUpdateFailedException.class, Response.Status.BAD_REQUEST)::fail);
    }

    // Loads the client before deleting it, so an unknown id fails with 404 before any delete is
    // attempted. The fetched client must pass
    // OAuth2Util.disallowSpecialScopedAndInternalOAuth2Client first. On success the cache entry is
    // removed and a 200 with no body is sent.
    @DELETE
    @Operation(summary = "Delete an OAuth 2.0 client", description = "This endpoint is used to delete an existing " +
            "client. Once deleted, the client information, its associated suite tokens, activation tokens, " +
            "authorization codes, " +
            "access tokens and refresh tokens will be lost. The operation cannot be undone.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OAuth2 Client successfully deleted."),
            @ApiResponse(responseCode = "404", description = "OAuth2 Client is not found")})
    @ProtectedApi(providerId = "acs:OAuth2ClientResource")
    public CompletableFuture<Void> deleteOAuth2Client(@Parameter(hidden = true) final RoutingContext routingContext,
                                                      @Parameter(hidden = true) @TenantId final String tenantId,
                                                      @Parameter(description = "OAuth 2.0 Client identifier",
                                                              example = "\"my-auth-grant-client1\"", required = true)
                                                      @PathParam("id") final String clientId) {
        return oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenApply(fetchedClient -> {
                    // This runs on the thread that completed the fetch. A throw here skips
                    // deleteOAuth2Client and the cache removal, so both stay as they were.
                    OAuth2Util.disallowSpecialScopedAndInternalOAuth2Client(fetchedClient);
                    return fetchedClient;
                })
                .thenComposeAsync(fetchedClient -> oAuth2ClientService.deleteOAuth2Client(fetchedClient), executor)
                .thenAccept(ignored -> {
                    // The service's result is ignored, and the cache key is built from the path
                    // id.
                    deleteFromCache(tenantId, OAuth2InternalClientResource.buildCacheKey(tenantId, clientId));
                    com.vmware.vidm.common.vertx.Response.ok()
                            .end(routingContext);
                })
                .exceptionally(ex -> {
                    // Exceptions that reach exceptionally from earlier stages are often wrapped in
                    // CompletionException, so the exception goes through ExceptionUtils.cleanse
                    // before the type test.
                    if (ExceptionUtils.cleanse(ex) instanceof DependentServiceNotAvailableException) {
                        // A DependentServiceNotAvailableException answers 424 Failed Dependency
                        // through routingContext.fail, because the mapping builder below has no
                        // entry for it.
                        routingContext.fail(HttpStatus.FAILED_DEPENDENCY.value());
                        // Returning null completes the chain normally, because the failure has
                        // already been sent.
                        return null;
                    }
                    // All other failures use the mapping builder: 401 for unauthorized, 409 for an
                    // optimistic locking conflict, 400 for an invalid client and 404 for an
                    // unknown id. fail is called directly because this lambda already holds the
                    // exception.
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(UnauthorizedRequestException.class, Response.Status.UNAUTHORIZED)
                            .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                            .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                            .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                            .fail(ex);
                });
    }
}
