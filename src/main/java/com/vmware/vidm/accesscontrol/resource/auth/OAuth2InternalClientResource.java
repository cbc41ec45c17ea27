/*
 * Serves the read, update and delete operations for one OAuth2 internal client of the caller's
 * tenant. Each handler builds an asynchronous chain: it calls OAuth2ClientService, converts
 * between media and domain objects with OAuth2ClientMapper, and writes the reply to the
 * RoutingContext. Its exceptionally stage maps known exception types to HTTP statuses. These
 * stages share a cache entry keyed by buildCacheKey. GET fills the entry, and PUT and DELETE evict
 * it after a successful change, so the key format must stay identical to the key-pattern declared
 * on GET. The returned futures carry no value; they complete once a response or failure has been
 * sent.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.OAuth2InternalClientMedia;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientUpdateFailedException;
import com.vmware.vidm.accesscontrol.exceptions.SecretRotationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ActivationTokenException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.eecache.KeyBuilder;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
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
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Endpoints for viewing, updating and deleting a single OAuth2 internal client.
 */
@Profile("authz")
@Component
@Path("/acs/service/oauth2clients/{id}")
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
public class OAuth2InternalClientResource extends AbstractBaseResource {

  private static final Logger log = LoggerFactory.getLogger(OAuth2InternalClientResource.class);

  // These fields are set by Spring field injection, and every handler depends on them, so the
  // handlers only work on the Spring-managed instance.
  @Autowired
  OAuth2ClientService oAuth2ClientService;

  @Autowired
  OAuth2ClientMapper oAuth2ClientMapper;

  // Builds the activation URI from the incoming request's routing context; here only GET needs it.
  @Autowired
  AccessControlUriHelper uriHelper;

  // When the generate_activation_token query parameter is absent, the default is true, so a plain
  // GET requests an activation token unless the caller opts out with false.
  @GET
  @Produces(
      "application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
  @Operation(
      summary = "View an existing OAuth 2.0 Service client.",
      description = "This endpoint is used to get full details of a registered OAuth 2.0"
              + " Service Client on Identity Broker."
              + "Clients fetched using this endpoint are added to the cache, it is expected that "
              + "all inter-service requirements"
              + "to fetch an OAuth2Client will use this endpoint. "
              + "A client maybe updated/deleted using the other two endpoints -  "
              + "/acs/oauth2clients/{id} and /acs/operator/oauth2clients/{id}"
              + "Hence, this cache entry is deleted whenever client is updated, deleted or"
              + " activated.",
      extensions = @Extension(
          name = "x-vidm-eecache",
          properties = {
         @ExtensionProperty(
              name = "key-pattern",
              value = "OAC--ACS--{x-tenant-id}--{id}")
      }))
  @ApiResponses({
    @ApiResponse(
        responseCode = "200",
        description = "OAuth2 Client returned successfully.",
        content = {
            @Content(
                mediaType = "application/vnd.vmware.horizon.manager.oauth2InternalClient+json",
                schema = @Schema(implementation = OAuth2InternalClientMedia.class))
        }),
    @ApiResponse(
        responseCode = "403",
        description = "Forbidden to get OAuth2 Client"),
    @ApiResponse(
        responseCode = "404",
        description = "OAuth2 Client is not found.")
  })
  @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
  public CompletableFuture<Void> getOAuth2InternalClient(
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId final String tenantId,
      @Parameter(
          description = "OAuth 2.0 Client identifier",
          example = "\"my-auth-grant-client1\"",
          required = true) @PathParam("id") final String clientId,
      @Parameter(
          description = "Indicates if an Activation Token needs to be returned for this client",
          example = "false",
          schema = @Schema(
              type = "boolean",
              defaultValue = "true",
              allowableValues = {
                  "true",
                  "false"
              })) @QueryParam("generate_activation_token") @DefaultValue("true")
      boolean generateActivationToken,
      @Parameter(
          hidden = true) @HeaderParam("x-vidm-eecache-enabled")
      final boolean isEecacheEnabled
  ) {
    // The tenant comes from the request's tenant annotation, not from the path, so a client id
    // only resolves within the caller's own tenant.
    return oAuth2ClientService.getOAuth2Client(tenantId, clientId, generateActivationToken)
        .thenApplyAsync(oAuth2Client -> {
          // The URI is derived per request and passed to the mapper together with the fetched
          // client, which produces the media that embeds the activation token.
          String activationUri = uriHelper.getOauth2ClientActivationUri(routingContext);
          return oAuth2ClientMapper.toInternalClientMediaWithActivationToken(oAuth2Client,
              activationUri);
        }, executor)
        .thenAccept(oAuth2ClientMedia -> {
          // The entry is stored before the response is written, under the same key that PUT and
          // DELETE evict. The x-vidm-eecache-enabled header value is passed through unchanged, and
          // what replenishCache does with it is left to the base class.
          replenishCache(buildCacheKey(tenantId, clientId), oAuth2ClientMedia, isEecacheEnabled);
          com.vmware.vidm.common.vertx.Response.ok()
              .type("application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
              .entity(oAuth2ClientMedia)
              .end(routingContext);
        })
        .exceptionally(ex -> {
          // Any failure in the chain lands here, including mapper or URI errors, and not just
          // service errors.
          log.warn("Failed to get OAuth2 client", ExceptionUtils.cleanse(ex));
          // A missing client gives 404 and an activation-token problem gives 400. Every other
          // exception type gets the failure builder's default handling.
          return com.vmware.vidm.common.vertx.Response.<RuntimeException>failure(routingContext)
              .withMapping(OAuth2ClientNotFoundException.class,
                  Response.Status.NOT_FOUND)
              .withMapping(ActivationTokenException.class,
                  Response.Status.BAD_REQUEST)
              .fail(ex);
        });
  }

  // The client is identified by the path id, and the body must carry the same id. Renaming
  // therefore means delete plus create, never an update.
  @PUT
  @Produces(
      "application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
  @Consumes(
      "application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
  @Operation(
      summary = "Update an existing OAuth 2.0 Service client.",
      description = "This endpoint is used to update information of an existing client, "
          + "using a client Id "
          + "Renaming the client (update client id) is not supported; To rename a client, "
          + "it needs to be "
          + "deleted first and then re-created."
  )
  @RequestBody(
      required = true,
      content = {
          @Content(
              mediaType = "application/vnd.vmware.horizon.manager.oauth2InternalClient+json",
              schema = @Schema(implementation = OAuth2InternalClientMedia.class))
      })
  @ApiResponses({
    @ApiResponse(
        responseCode = "200",
        description = "OAuth2 Client successfully updated",
        content = {
            @Content(
                mediaType = "application/vnd.vmware.horizon.manager.oauth2InternalClient+json",
                schema = @Schema(implementation = OAuth2InternalClientMedia.class))
        }),
    @ApiResponse(
        responseCode = "404",
        description = "OAuth2 Client is not found"),
    @ApiResponse(
        responseCode = "400",
        description = "When the grant types, or redirect URI are invalid.")
  })
  @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
  public CompletableFuture<Void> updateOAuth2InternalClient(
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId final String tenantId,
      @Parameter(
          description = "OAuth 2.0 Client identifier",
          example = "\"my-auth-grant-client1\"",
          required = true) @PathParam("id") final String clientId,
      @Parameter(
          description = "OAuth2 client Information",
          required = true) @Valid final OAuth2InternalClientMedia oAuth2ServiceClientMedia) {
    // verify clientId from path and payload match
    return CompletableFuture.runAsync(() -> {
      // StringUtils.equals is null-safe, so a body without a client id simply fails the
      // comparison. For example, path "a" with body "b" is rejected here before any mapping or
      // service call happens.
      if (!StringUtils.equals(clientId, oAuth2ServiceClientMedia.getClientId())) {
        log.error("Client ID Does not match. path:{}, data:{}", clientId,
            oAuth2ServiceClientMedia.getClientId());
        // Because this is thrown inside runAsync, it reaches exceptionally as the chain's failure
        // and is mapped to 400 there.
        throw new OAuth2ClientInvalidException()
            .forInvalidClientId(clientId);
      }
    }, executor).thenApplyAsync(ignored ->
        oAuth2ClientMapper.fromInternalClientMedia(oAuth2ServiceClientMedia)
            .withTenantId(tenantId), executor)
        .thenApply(providedClient -> {
          // The checks run after mapping and before the service call, so a rejected scope or
          // public-client setting never reaches storage. The scope check reads the mapped client,
          // while the public-client check reads the raw request media.
          OAuth2Util.disallowSpecialScopes(providedClient.getScopes());
          OAuth2Util
            .disallowPublicClientForSystemAndInternalOAuth2Clients(oAuth2ServiceClientMedia);
          return providedClient;
        })
        .thenComposeAsync(providedClient -> oAuth2ClientService.updateOAuth2Client(providedClient,
            false, false), executor)
        .thenApplyAsync(updatedOAuth2Client -> {
          // Eviction happens only after the service reports success. A failed update leaves any
          // cached GET result in place, and the next GET after success refetches and re-caches.
          deleteFromCache(tenantId, buildCacheKey(tenantId, clientId));
          return oAuth2ClientMapper.toInternalClientMedia(updatedOAuth2Client);
        }, executor)
        .thenAccept(updatedMedia -> com.vmware.vidm.common.vertx.Response.ok()
            .type("application/vnd.vmware.horizon.manager.oauth2InternalClient+json")
            .entity(updatedMedia)
            .end(routingContext))
        .exceptionally(ex -> {
          // The path client id is logged because the body id may differ when the mismatch check is
          // what failed.
          log.error("Failed to update client. ClientId:{}", clientId, ExceptionUtils.cleanse(ex));
          // Duplicate ids and optimistic-locking conflicts both become 409, and a missing client
          // becomes 404. Invalid input, data-integrity violations, secret-rotation errors and
          // generic update failures all become 400.
          return com.vmware.vidm.common.vertx.Response.<RuntimeException>failure(routingContext)
              .withMapping(OAuth2ClientAlreadyExistsException
                  .class, Response.Status.CONFLICT)
              .withMapping(OAuth2ClientNotFoundException
                  .class, Response.Status.NOT_FOUND)
              .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
              .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
              .withMapping(DataIntegrityViolationException.class, Response.Status.BAD_REQUEST)
              .withMapping(SecretRotationException.class, Response.Status.BAD_REQUEST)
              .withMapping(OAuth2ClientUpdateFailedException.class, Response.Status.BAD_REQUEST)
              .fail(ex);
        });
  }

  // Deletion fetches the client first, so a nonexistent id fails at the lookup with not-found
  // before the service's delete is ever called.
  @DELETE
  @Operation(
      summary = "Delete an OAuth 2.0 Service client",
      description = "This endpoint is used to delete an existing client."
          + " Once deleted, the client information,"
          + " its associated suite tokens, activation tokens,"
          + " authorization codes, access tokens and refresh"
          + " tokens will be lost. The operation cannot be undone."
  )
  @ApiResponses({
    @ApiResponse(
        responseCode = "204",
        description = "OAuth2 Client successfully deleted."),
    @ApiResponse(
        responseCode = "404",
        description = "OAuth2 Client is not found")
  })
  @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
  public CompletableFuture<Void> deleteOAuth2InternalClient(
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId final String tenantId,
      @Parameter(
          description = "OAuth 2.0 Client identifier",
          example = "\"my-auth-grant-client1\"",
          required = true) @PathParam("id") final String clientId) {
    // The fetched domain object, not the raw id, is what gets handed to deleteOAuth2Client.
    return oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId)
        .thenComposeAsync(fetchedClient -> oAuth2ClientService.deleteOAuth2Client(fetchedClient),
            executor)
        .thenAccept(ignored -> {
          // The cache entry is evicted only after the delete completes. The reply is then 204 with
          // no body.
          deleteFromCache(tenantId, buildCacheKey(tenantId, clientId));
          com.vmware.vidm.common.vertx.Response.create().status(Response.Status.NO_CONTENT).end(routingContext);
        })
        .exceptionally(ex -> {
          // The message says delete, but the failure can equally come from the lookup stage.
          log.warn("Failed to delete client. ClientId:{}", clientId, ExceptionUtils.cleanse(ex));
          // The type test is made on the cleansed exception rather than on ex directly. This case
          // bypasses the mapping builder and fails the routing context with 424.
          if (ExceptionUtils.cleanse(ex) instanceof DependentServiceNotAvailableException) {
            //Throw 424
            routingContext.fail(HttpStatus.FAILED_DEPENDENCY.value());
            // Returning null completes the chain normally, since the failure has already been sent
            // on the routing context.
            return null;
          }
          // All other failures go through the mapping: not-found gives 404, and anything else gets
          // the builder's default.
          return com.vmware.vidm.common.vertx.Response.<RuntimeException>failure(routingContext)
              .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
              .fail(ex);
        });
  }

  // This fills the same pattern declared as the GET cache key-pattern, binding the tenant and
  // client ids to its two placeholders. It is public static so other code can compute the
  // identical key.
  public static String buildCacheKey(String tenantId, String clientId) {
    return new KeyBuilder("OAC--ACS--{x-tenant-id}--{id}")
      .withVariable("x-tenant-id", tenantId)
      .withVariable("id", clientId)
      .build();
  }
}
