/*
 * Exposes collection-level endpoints for OAuth2 internal clients: creation of a client in the
 * caller's tenant, and retirement of a client's primary secret. Creation maps the request media to
 * a domain client, applies the same scope and public-client checks as the single-client update,
 * and creates the client through OAuth2ClientService. It then maps the result together with an
 * activation URI built from the request. Secret retirement is delegated entirely to
 * OAuth2SecretExpiryService. Both handlers write the reply to the RoutingContext and map known
 * exceptions to HTTP statuses. No cache entry is touched here.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.OAuth2SecretExpiryService;
import com.vmware.vidm.accesscontrol.auth.OAuth2InternalClientMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientCreationFailedException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Endpoints for creating OAuth2 internal clients and retiring their primary client secrets.
 */
@Profile("authz")
@Component
@Path("/acs/service/oauth2clients")
@ServiceToken
@Validated
@Tags({
    @Tag(name = "oauth2Admin", description = "Endpoints for managing OAuth 2.0 clients."),
    @Tag(
        name = "login",
        description = "Login endpoints")
})
@Trace(
    useCase = "oauth2_client")
public class OAuth2InternalClientsResource extends AbstractBaseResource {

  // These are compile-time constants because annotation values require them. Creation defaults to
  // not generating an activation token, unlike the single-client GET, which defaults to generating
  // one.
  private static final String DO_NOT_GENERATE_ACTIVATION_TOKEN = "false";
  private static final String GENERATE_ACTIVATION_TOKEN = "generate_activation_token";

  private static final Logger log = LoggerFactory.getLogger(
      OAuth2InternalClientsResource.class);

  @Autowired
  OAuth2ClientMapper oAuth2ClientMapper;

  @Autowired
  OAuth2ClientService oAuth2ClientService;

  @Autowired
  OAuth2SecretExpiryService oAuth2SecretExpiryService;

  @Autowired
  AccessControlUriHelper uriHelper;

  // The tenant comes from the request's tenant annotation and is stamped onto the mapped client,
  // so the body cannot choose the tenant. The query flag is forwarded unchanged to
  // createOAuth2Client.
  @POST
  @Produces(
      "application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
  @Consumes(
      "application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
  @Operation(
      summary = "Create a new OAuth 2.0 Service client. An OAuth2 Client can be a Service Client "
          + "('client credentials' OAuth2 grant type), or a User Client"
          + "('authorization_code' or 'password' OAuth2 grant types). "
          + "This definition will enable a service or its users to authenticate to Identity Broker"
          + " using the OAuth2 protocol."
  )
  @RequestBody(
      content = {
        @Content(
            mediaType = "application/vnd.vmware.horizon.manager.oauth2InternalClient+json",
            schema = @Schema(implementation = OAuth2InternalClientMedia.class))
      })
  @ApiResponses({
    @ApiResponse(
        responseCode = "200",
        description = "OAuth2 Clients created successfully.",
        content = {
            @Content(
                mediaType = "application/vnd.vmware.horizon.manager.oauth2InternalClient+json",
                schema = @Schema(implementation = OAuth2InternalClientMedia.class))
        }),
    @ApiResponse(
        responseCode = "403",
        description = "Forbidden to create OAuth2 Client"),
    @ApiResponse(
        responseCode = "409",
        description = "OAuth2 Client with ClientId already exists"),
    @ApiResponse(
        responseCode = "400",
        description = "Invalid provided OAuth2 client information. "
            + "Could be non-permitted characters in client id, "
            + "invalid scope string, "
            + "redirect uri missing or not in a URL format in an authorization_code grant client,"
            + " invalid grant type etc.")
  })
  @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
  public CompletableFuture<Void> createOAuth2InternalClient(
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId final String tenantId,
      @Parameter(description = "OAuth2 Client Information") @Valid
      final OAuth2InternalClientMedia oAuth2ServiceClientMedia,
      @Parameter(
          description = "Indicates if an Activation Token needs to be returned for the"
              + " created client."
              + "When this value is set to 'true', "
              + "A client secret is not generated at the time of creation. "
              + "If client secret is not provided, one will be generated and returned. "
              + "If activation token is requested, client secret would be generated and returned"
              + " during activation",
          example = "false",
          schema = @Schema(
              type = "boolean",
              defaultValue = "false",
              allowableValues = {
                  "true",
                  "false"
              })) @QueryParam(GENERATE_ACTIVATION_TOKEN) @DefaultValue(
          DO_NOT_GENERATE_ACTIVATION_TOKEN)
      boolean generateActivationToken) {
    // Mapping runs on the base class executor, so a mapping failure also surfaces as a chain
    // failure rather than being thrown synchronously from the handler.
    return CompletableFuture.supplyAsync(
        () -> oAuth2ClientMapper.fromInternalClientMedia(oAuth2ServiceClientMedia)
            .withTenantId(tenantId),
        executor)
        .thenApply(oAuth2Client -> {
          // Rejection here stops the chain before createOAuth2Client, so nothing is stored.
          OAuth2Util.disallowSpecialScopes(oAuth2Client.getScopes());
          OAuth2Util
            .disallowPublicClientForSystemAndInternalOAuth2Clients(oAuth2ServiceClientMedia);
          return oAuth2Client;
        })
        .thenComposeAsync(oAuth2Client -> oAuth2ClientService.createOAuth2Client(oAuth2Client,
            generateActivationToken), executor)
        .thenApply(createdClient -> {
          // This uses thenApply rather than an async stage, so it runs on whichever thread
          // completed the creation future. The response media includes an activation token only if
          // the service produced one.
          String activationUri = uriHelper.getOauth2ClientActivationUri(routingContext);
          return oAuth2ClientMapper.toInternalClientMediaWithActivationToken(createdClient,
              activationUri);
        })
        .thenAccept(oAuth2ClientMediaCreated -> com.vmware.vidm.common.vertx.Response.ok()
            .type("application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
            .entity(oAuth2ClientMediaCreated)
            .end(routingContext))
        .exceptionally(ex -> {
          // The id is read from the request body because a failed creation has no stored client to
          // report.
          log.error("Failed to create OAuth2 client. clientID: {}",
              oAuth2ServiceClientMedia.getClientId(), ExceptionUtils.cleanse(ex));
          // Invalid input and creation failures become 400, and an existing client id becomes 409.
          // Any other exception gets the failure builder's default.
          return com.vmware.vidm.common.vertx.Response.<RuntimeException>failure(routingContext)
              .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
              .withMapping(OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
              .withMapping(OAuth2ClientCreationFailedException.class, Response.Status.BAD_REQUEST)
              .fail(ex);
        });
  }

  // The client id is a query parameter here, not a path segment, because this path hangs off the
  // collection.
  @POST
  @Path("/retirePrimarySecret")
  @Operation(
      summary = "Retires the primary client secret by copying the secondary secret to the"
          + " primary secret field for an Internal Client"
  )
  @ApiResponses({
    @ApiResponse(
        responseCode = "200",
        description = "OAuth2 Client primary secret was retired successfully.",
        content = {
            @Content(schema = @Schema(implementation = com.vmware.vidm.common.vertx.Response.class))
        }),
    @ApiResponse(
        responseCode = "400",
        description = "If the secondary secret field is blank"),
    @ApiResponse(
        responseCode = "404",
        description = "If OAuth2Client is not found")
  })
  @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
  public CompletableFuture<Void> retireClientSecretForInternalClient(
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId final String tenantId,
      @Parameter(
          description = "OAuth 2.0 Client identifier",
          example = "\"my-auth-grant-client1\"",
          required = true) @QueryParam("id") final String clientId) {
    // The failure builder is constructed once while the chain is assembled, and its fail method is
    // used as the exceptionally handler. A missing client gives 404 and an invalid client gives
    // 400. Success returns 200 with no entity.
    return oAuth2SecretExpiryService.retirePrimaryClientSecret(tenantId, clientId, false)
        .thenAccept(ignored -> com.vmware.vidm.common.vertx.Response.ok()
                  .end(routingContext))
              .exceptionally(com.vmware.vidm.common.vertx.Response
                  .<RuntimeException>failure(routingContext)
                  .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                  .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)::fail);
  }
}
