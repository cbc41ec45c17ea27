/*
 * Serves the per-client REST operations on OAuth 2.0 clients under the path
 * `/acs/broker/oauth2-clients/{id}`: fetch, secret-rotation actions, partial update and delete.
 * Each handler returns a `CompletableFuture<Void>` and writes the HTTP response into the Vert.x
 * `RoutingContext` itself. It builds one async chain per request: read and validate the request,
 * call the client services, map the stored `OAuth2Client` model to a media object, and end the
 * response. A final `exceptionally` stage maps known exception types to HTTP statuses through the
 * shared failure builder. The rotation and patch chains start by reading the access token from the
 * request and fail when none is present. The only shared state is the injected services, the
 * mapper and a root-tenant-id supplier; nothing is stored per request.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.BrokerOAuth2ClientService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.OAuth2SecretExpiryService;
import com.vmware.vidm.accesscontrol.SkipReadOnlyMigration;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientStartSecretRotationMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAccessTokenTTLExceedPolicyLimitException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientDeleteFailedException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientUpdateFailedException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.SecretRotationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientMapper;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.BrokerSecuritySchemes;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.tracing.annotation.Trace;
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

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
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
 * The bean exists only when the "authz" Spring profile is active, and the `{id}` template in the
 * class-level path is what every handler binds as `clientId`.
 */
@Profile("authz")
@Component
@Trace(useCase = "oauth2_client")
@Path("/acs/broker/oauth2-clients/{id}")
@Tags(value = {
        @Tag(
                name = "administration",
                description = "Identity Broker API management endpoints"
        ),
        @Tag(
                name = "oauth2Clients",
                description = "Endpoints for managing OAuth 2.0 clients"
        )
})
@Validated
public class BrokerOAuth2ClientResource extends AbstractBaseResource implements BrokerSecuritySchemes {

    private static final Logger log = LoggerFactory.getLogger(BrokerOAuth2ClientResource.class);
    // The rotation handler compares the `action` query value to these two strings with `equals`,
    // so the match is case-sensitive and any other spelling falls into the unknown-action branch.
    private static final String ACTION_START_ROTATE_SECRET = "start-rotate-secret";
    private static final String ACTION_RETIRE_PRIMARY_SECRET = "retire-primary-secret";
    // This description and the example are used only as OpenAPI documentation on the `id`
    // parameters; they take no part in handling a request.
    private static final String OAUTH2_CLIENT_ID_PARAM_DESC = "The ID of the Oauth 2.0 client";
    private static final String OAUTH2_CLIENT_ID_PARAM_EX = "my-auth-grant-client1";

    // Converts between the REST media objects and the `OAuth2Client` model in both directions for
    // the get, rotation and patch flows.
    @Autowired
    private OAuth2ClientMapper oAuth2ClientMapper;
    @Autowired
    private BrokerOAuth2ClientService brokerOAuth2ClientService;
    @Autowired
    private OAuth2ClientService oAuth2ClientService;
    @Autowired
    private OAuth2SecretExpiryService oAuth2SecretExpiryService;

    // The root tenant id is read through `get()` on every patch call rather than held in a field.
    // A client flagged as a VCF app may only be patched when the request tenant matches this
    // value, ignoring case.
    @Autowired @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    // Returns a single client together with its rule set ids. Access is governed by the
    // `ProtectedApi` annotation with a tenant read action, so the method body does no token or
    // scope checks of its own.
    @GET
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
    @Operation(
            summary = "Get an OAuth 2.0 client by ID",
            description = "This endpoint is responsible for fetching an OAuth 2.0 client with rule sets by client ID.",
            security = {@SecurityRequirement(name = "admin")}
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OAuth 2.0 client was fetched successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json",
                            schema = @Schema(implementation = BrokerOAuth2ClientMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "The OAuth 2.0 client was not found."
            )
    })
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read", providerId = "acs:BrokerOAuth2ClientResource")
    public CompletableFuture<Void> getOAuth2ClientById(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = OAUTH2_CLIENT_ID_PARAM_DESC, example = OAUTH2_CLIENT_ID_PARAM_EX, required = true)
            @PathParam("id") final String clientId) {
        // A successful lookup ends with 200 and the rule-set media type. An invalid client maps to
        // 400 and a missing client maps to 404; any other exception is left to the failure
        // builder's default handling.
        return getBrokerOAuth2ClientMedia(tenantId, clientId)
                .thenAccept(brokerOAuth2ClientMedia -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
                        .entity(brokerOAuth2ClientMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)::fail
                );
    }

    // The role list admits almost every caller, so the real authorization for rotation is done in
    // the chain by `checkForTenantAndScopes`. A client rotating its own secret passes without any
    // scope check; any other caller needs admin or system scope.
    @POST
    @SkipReadOnlyMigration
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.secret.rotation+json")
    @RequestBody(
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.secret.rotation+json",
                    schema = @Schema(implementation = BrokerOAuth2ClientStartSecretRotationMedia.class)
            )
    )
    @Operation(
            summary = "Rotate secret for an OAuth 2.0 client",
            description = "This endpoint is responsible for rotating an OAuth 2.0 client secret. "
                    + "The rotation is started using the start-rotate-secret action and it ends by explicitly calling "
                    + "the API with the retire-primary-secret action, or implicitly when the auto rotation duration expires. "
                    + "During the rotation, both the primary and secondary secrets can be used for the client credentials. "
                    + "When the rotation ends, the secondary secret will become the primary secret. "
                    + "When using the retire-primary-secret action, the BrokerOAuth2ClientStartSecretRotationMedia payload should be empty.")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "204",
                    description = "OAuth 2.0 client secret rotation action was successful.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.secret.rotation+json",
                            schema = @Schema(implementation = BrokerOAuth2ClientStartSecretRotationMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Invalid start secret rotation input or secret rotation already started when action is start-rotate-secret. "
                            + "Secret rotation not started when action is retire-primary-secret."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "OAuth 2.0 client is not found."
            )
    })
    @RolesAllowed(value = {
            "system",
            "admin",
            "operator",
            "user",
            "profile",
            "email",
            "cross-tenant"})
    public CompletableFuture<Void> rotateSecretForOAuth2ClientById(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The OAuth 2.0 client identifier", example = OAUTH2_CLIENT_ID_PARAM_EX, required = true)
            @PathParam("id") final String clientId,
            @Parameter(description = "The action for the OAuth 2.0 client secret rotation. "
                    + "'start-rotate-secret' will start secret rotation for the OAuth 2.0 client. "
                    + "'retire-primary-secret' will explicitly finish an ongoing secret rotation by retiring the existing primary secret and replacing it with the secondary secret.",
                    example = "start-rotate-secret",
                    required = true,
                    schema = @Schema(allowableValues = {ACTION_START_ROTATE_SECRET, ACTION_RETIRE_PRIMARY_SECRET}))
            @QueryParam("action") final String action,
            @Valid BrokerOAuth2ClientStartSecretRotationMedia startClientSecretRotationMedia) {

        // The token lookup and the scope check, which itself fetches the client, both run before
        // the action is looked at. A request with no token therefore fails with the invalid-token
        // error even when the action is unknown. The composed stages run on the inherited
        // executor.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(InvalidTokenException::tokenInValid))
                .thenComposeAsync(authToken -> checkForTenantAndScopes(authToken, tenantId, clientId, authToken.getScope()), executor)
                .thenComposeAsync(ignored -> {
                    // For a start request, a blank secondary secret is first filled with a
                    // generated one on the request media itself. The mapper then carries that
                    // secret into the model sent to `startSecretRotation`.
                    if (ACTION_START_ROTATE_SECRET.equals(action)) {
                        generateSecondarySecretIfNotPresent(startClientSecretRotationMedia);
                        return brokerOAuth2ClientService.startSecretRotation(tenantId, clientId,
                                oAuth2ClientMapper.fromBrokerOAuth2ClientStartSecretRotationMedia(startClientSecretRotationMedia));
                    }
                    // Retiring ignores the request body and passes only the tenant, the client id
                    // and a fixed `true` flag to the expiry service.
                    if (ACTION_RETIRE_PRIMARY_SECRET.equals(action)) {
                        return oAuth2SecretExpiryService.retirePrimaryClientSecret(tenantId, clientId, true);
                    }
                    // This branch is reached for a null action as well as for any unrecognised
                    // one. The failed future carries an invalid-client exception, which the
                    // failure mapping below turns into 400.
                    log.info("Unknown action for client secret rotation: {}", action);
                    // Whichever action succeeded, the resulting client is reduced to its secondary
                    // secret and auto-retire duration and returned with status 200. Not-found maps
                    // to 404; rotation, invalid-client and invalid-request errors map to 400.
                    return CompletableFutures.failed(new OAuth2ClientInvalidException().forUnknownRotateSecretAction());
                }, executor)
                .thenApply(this::toBrokerOAuth2ClientStartSecretRotationMedia)
                .thenAccept(brokerOAuth2ClientStartSecretRotationMedia -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.OK)
                        .entity(brokerOAuth2ClientStartSecretRotationMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(SecretRotationException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(InvalidRequestException.class, Response.Status.BAD_REQUEST)::fail);
    }

    // Partially updates a client by merging the supplied fields over the stored record, validating
    // the merged result, saving it and returning the patched client. `ProtectedApi` is given the
    // request body so its enforcement can see the payload.
    @PATCH
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
    @RequestBody(
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json",
                    schema = @Schema(implementation = BrokerOAuth2ClientMedia.class)
            )
    )
    @Operation(
            summary = "Update an existing OAuth 2.0 client",
            description = "This endpoint is responsible for updating an existing client using the client ID. "
                    + "Note that in order to delete an existing field when patching, it needs to be set to an empty value "
                    + "(i.e., \"\" for a string and [] for an array). "
                    + "Also note that when you patch an array field, the entire new value will replace the existing "
                    + "field value so you can't update individual values in an array field. "
                    + "The fields that need to be updated/modified may only be passed in the request. "
                    + "The values of the other fields for the OAuthClient will remain same as the existing one",
            security = {@SecurityRequirement(name = "admin")}
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OAuth 2.0 client successfully updated.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json",
                            schema = @Schema(implementation = BrokerOAuth2ClientMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The request contains invalid information."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "OAuth2 Client was not found."
            )
    })
    @ProtectedApi(providerId = "acs:BrokerOAuth2ClientResource", provideRequestBody = true)
    public CompletableFuture<Void> patchOAuth2ClientById(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "OAuth 2.0 client identifier", example = OAUTH2_CLIENT_ID_PARAM_EX, required = true)
            @PathParam("id") final String clientId,
            @Parameter(description = "OAuth2 client information", required = true)
            @Valid BrokerOAuth2ClientMedia brokerOAuth2ClientMedia) {
        // The stages run in a fixed order: token and client checks, the VCF-app tenant rule, scope
        // validation, mapping, the merge with the stored client, the save and the response. A
        // failure at any stage skips the rest and goes straight to the exception mapping.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(InvalidTokenException::tokenInValid))
                .thenApply((AuthToken authToken) -> {
                    // The path id, the token and the body are checked together before anything is
                    // fetched; the token is passed on unchanged so the next stages can read its
                    // scopes.
                    OAuth2Util.validateClient(clientId, authToken, brokerOAuth2ClientMedia);
                    return authToken;
                })
                .thenApply((AuthToken authToken) -> {
                    // `Boolean.TRUE.equals` treats a null VCF-app flag as false. Example: with the
                    // flag true, tenant "acme" and a root tenant id different from "acme", the
                    // patch is rejected with an invalid-tenant error and status 400.
                    if (Boolean.TRUE.equals(brokerOAuth2ClientMedia.isVcfApp()) && !StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
                        throw new OAuth2ClientInvalidException().forInvalidTenantForInternalClient(tenantId);
                    }
                    return authToken;
                })
                .thenApply((AuthToken authToken) ->
                        OAuth2Util.validateScopesFromAccessTokenAndSetFieldForInternalClient(brokerOAuth2ClientMedia,
                                authToken.getScope())
                )
                .thenApply(validatedMedia -> oAuth2ClientMapper.fromBrokerOauth2ClientMediaForPatch(brokerOAuth2ClientMedia.withClientId(clientId)))
                .thenApply((OAuth2Client oAuth2Client) -> {
                    // The stored client is fetched with a blocking `join` inside this stage. It is
                    // needed both to reject a change of client type and to fill every field the
                    // patch body left out.
                    OAuth2Client existingOAuth2Client = brokerOAuth2ClientService.getOAuth2ClientWithRuleSetsIds(tenantId, clientId).join();
                    OAuth2Util.validateClientTypeForPatching(oAuth2Client, existingOAuth2Client);
                    // The merge fills `oAuth2Client` from the existing record. The scope,
                    // rule-set, public-client, PKCE and grant-type checks below all read
                    // `oAuth2Client`, so they are placed after the merge.
                    OAuth2Util.populateAttributesFromExistingOAuthClient(brokerOAuth2ClientMedia, oAuth2Client, existingOAuth2Client);
                    OAuth2Util.disallowSpecialScopes(oAuth2Client.getScopes());
                    // Scopes and rule set ids are checked together because a non-admin scope is
                    // not allowed alongside rule sets.
                    OAuth2Util.disAllowNonAdminScopeWithRulesets(oAuth2Client.getScopes(), oAuth2Client.getRuleSetIds());
                    OAuth2Util.validatePublicClientAndPkceEnforcement(oAuth2Client.isPublicClient(),
                            oAuth2Client.isPkceEnforced(),
                            oAuth2Client.getGrantTypes(),
                            oAuth2Client.getScopes());
                    // Need to check if this client is allowed to patch for grants
                    oAuth2ClientService.validateGrantTypes(oAuth2Client, tenantId);
                    // The merged client is returned to the next stage, which sets the tenant and
                    // client id from the request before saving. A duplicate-client error from that
                    // save maps to 409, and data-integrity or update failures map to 400.
                    return oAuth2Client;
                })
                .thenComposeAsync((OAuth2Client oAuth2MappedClient) ->
                                brokerOAuth2ClientService.patchBrokerOauth2Client(oAuth2MappedClient.withTenantId(tenantId).withClientId(clientId)),
                        executor
                )
                .thenApply(patchedOauth2Client -> oAuth2ClientMapper.toBrokerOauth2ClientMediaForPatch(patchedOauth2Client))
                .thenAccept(clientMediaObject -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
                        .entity(clientMediaObject)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RuleSetInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(DataIntegrityViolationException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(OAuth2ClientAccessTokenTTLExceedPolicyLimitException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(OAuth2ClientUpdateFailedException.class, Response.Status.BAD_REQUEST)::fail);
    }

    // Deletes a client after checking that it is neither special-scoped nor internal. The cached
    // copy is then removed so later lookups cannot return the deleted client.
    @DELETE
    @SkipReadOnlyMigration
    @Operation(
            summary = "Delete an OAuth 2.0 client by ID",
            description = "This endpoint is responsible for deleting an existing OAuth 2.0 client by ID.",
            security = {@SecurityRequirement(name = "admin")}
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "204",
                    description = "OAuth 2.0 client was successfully deleted."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "The OAuth 2.0 client was not found."
            )
    })
    @ProtectedApi(providerId = "acs:BrokerOAuth2ClientResource")
    public CompletableFuture<Void> deleteOAuth2ClientById(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = OAUTH2_CLIENT_ID_PARAM_DESC, example = OAUTH2_CLIENT_ID_PARAM_EX, required = true)
            @PathParam("id") final String clientId) {
        return oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenApply(fetchedClient -> {
                    // An invalid-client exception thrown here stops the chain before
                    // `deleteOAuth2Client` runs, and the failure mapping below turns it into 400.
                    OAuth2Util.disallowSpecialScopedAndInternalOAuth2Client(fetchedClient);
                    return fetchedClient;
                })
                .thenComposeAsync(oAuth2ClientService::deleteOAuth2Client, executor)
                .thenAccept(ignored -> {
                    // Delete client from cache whenever a client is deleted in the AC-service
                    deleteFromCache(tenantId, OAuth2InternalClientResource.buildCacheKey(tenantId, clientId));
                    // The 204 response is sent only after cache eviction. If eviction throws, the
                    // exception path handles the response instead. A failed delete maps to 500 and
                    // a missing client maps to 404.
                    com.vmware.vidm.common.vertx.Response.create().status(Response.Status.NO_CONTENT).end(routingContext);
                })
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(OAuth2ClientDeleteFailedException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)::fail);

    }

    // Loads the client with its rule set ids and converts it to media on the inherited executor;
    // any failure of the lookup passes through to the caller's exception mapping.
    private CompletableFuture<BrokerOAuth2ClientMedia> getBrokerOAuth2ClientMedia(@Nonnull final String tenantId, @Nonnull String clientId) {
        return brokerOAuth2ClientService.getOAuth2ClientWithRuleSetsIds(tenantId, clientId)
                .thenApplyAsync(fetchedOauth2Client -> oAuth2ClientMapper.toBrokerOauth2ClientMedia(fetchedOauth2Client), executor
                );
    }

    // Completes normally or fails with an invalid-request exception, which the rotation handler
    // maps to 400. Scopes come from the token's space-separated scope string. Example: scope
    // "admin" passes for tenant "acme", but the same token is rejected for tenant "HWS", because
    // that tenant is checked for system scope first.
    private CompletableFuture<Void> checkForTenantAndScopes(AuthToken authToken, String tenantId, String clientId, String scopesFromToken) {
        final List<String> scopesToCheck = OAuth2Util.parseSpaceSeparatedString(scopesFromToken);
        return isClientOwnSecretRotation(authToken, tenantId, clientId)
                .thenAccept(ownSecretRotation -> {
                    // Scope rules apply only when the caller is not the client whose secret is
                    // being rotated; a client acting on itself skips both checks.
                    if (Boolean.FALSE.equals(ownSecretRotation)) {
                        if ("HWS".equals(tenantId) && !scopesToCheck.contains(Scope.SYSTEM.toString())) {
                            throw new InvalidRequestException(String.format("Tenant %s requires %s scope in access token for this operation",
                                    tenantId, Scope.SYSTEM));
                        }
                        if (!scopesToCheck.contains(Scope.ADMIN.toString()) && !scopesToCheck.contains(Scope.SYSTEM.toString())) {
                            throw new InvalidRequestException(String.format("Tenant %s requires %s or %s scope in access token for this operation",
                                    tenantId, Scope.SYSTEM, Scope.ADMIN));
                        }
                    }
                });
    }

    // True when the stored client's id equals the token's client id, with an exact, case-sensitive
    // match. The lookup also means a missing client fails the chain before any scope rule is
    // checked.
    private CompletableFuture<Boolean> isClientOwnSecretRotation(AuthToken authToken, String tenantId, String clientId) {
        return oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenApply(fetchedClient -> fetchedClient.getClientId().equals(authToken.getClientId()));
    }

    // Null, empty and whitespace-only values all count as blank; a non-blank secondary secret
    // supplied by the caller is kept as given.
    private void generateSecondarySecretIfNotPresent(BrokerOAuth2ClientStartSecretRotationMedia startClientSecretRotationMedia) {
        if (StringUtils.isBlank(startClientSecretRotationMedia.getSecondarySecret())) {
            startClientSecretRotationMedia.setSecondarySecret(oAuth2ClientService.generateSecret());
        }
    }

    // Builds the rotation response from only the secondary secret and the auto-retire duration; no
    // other field of the client is copied into it.
    private BrokerOAuth2ClientStartSecretRotationMedia toBrokerOAuth2ClientStartSecretRotationMedia(OAuth2Client oAuth2Client) {
        BrokerOAuth2ClientStartSecretRotationMedia brokerOAuth2ClientStartSecretRotationMedia = new BrokerOAuth2ClientStartSecretRotationMedia();
        brokerOAuth2ClientStartSecretRotationMedia.setSecondarySecret(oAuth2Client.getSecondarySecret());
        brokerOAuth2ClientStartSecretRotationMedia.setPrimarySecretAutoRetireDuration(oAuth2Client.getPrimarySecretAutoRetireDuration());
        return brokerOAuth2ClientStartSecretRotationMedia;
    }

}
