/*
 * Exposes admin-only HTTP endpoints that read and replace the users stored in the sync profile of
 * one LDAP directory configuration, chosen by the directoryConfigId path segment and the request's
 * tenant. Both handlers follow the same chain: convert between the wire media type and the
 * service's result type with the mapper, call the service (which returns a future), then write the
 * mapped result as the body through a shared success helper. Failures anywhere in a chain flow
 * into one exceptionally handler, which sends 404 for a missing directory configuration or sync
 * profile. Each handler's returned future completes once the response has been ended, not with the
 * data itself.
 */
package com.vmware.vidm.usergroup.resource.broker.connector.user;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapUserSyncInfoMapper;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.user.LdapUserSyncInfoService;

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

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/usergroup/ldap/sync/{directoryConfigId}/profile/userinfo")
@RolesAllowed("admin")
@Tags({
    // These tags place the endpoints under the shared LDAP connector group and a user-info group
    // in the generated OpenAPI document.
    @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
    @Tag(name = "userInfo", description = "Endpoints for retrieving and updating user information."),
})

public class LdapUserSyncInfoResource extends AbstractBaseResource {

  private static final Logger log = LoggerFactory.getLogger(LdapUserSyncInfoResource.class);
  // Converts in both directions: request media to the service's sync-info form for PUT, and
  // service results back to LdapUsersInfoMedia for both responses.
  private final LdapUserSyncInfoMapper ldapUserSyncInfoMapper;
  // Handles the lookup and update of sync profile users; its methods return futures, which the
  // handlers chain on rather than block.
  private final LdapUserSyncInfoService ldapUserSyncInfoService;

  // Spring supplies both collaborators at construction; they are stored in final fields, so the
  // resource keeps no mutable state of its own between requests.
  @Autowired
  public LdapUserSyncInfoResource(LdapUserSyncInfoMapper ldapUserSyncInfoMapper,
      LdapUserSyncInfoService ldapUserSyncInfoService) {
    this.ldapUserSyncInfoMapper = ldapUserSyncInfoMapper;
    this.ldapUserSyncInfoService = ldapUserSyncInfoService;
  }

  /**
   * This method fetches identity users from the directory sync profile.
   *
   * @param routingContext    The Vert.x routing context of the request.
   * @param tenantId          The tenant ID.
   * @param directoryConfigId The directory configuration ID of the user collection.
   * @return a future completing once the {@link LdapUsersInfoMedia} response is sent
   *
   */

  @GET
  @Produces("application/vnd.vmware.vidm.usergroup.ldap.users.info+json")
  @Operation(summary = "Get all users from the directory sync profile",
             description = "This endpoint is responsible for fetching all "
                           + "users saved in the LDAP directory sync profile.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "The user collection was successfully "
                                                       + "fetched.",
          content = @Content(schema = @Schema(implementation = LdapUsersInfoMedia.class))),
      @ApiResponse(responseCode = "404", description = "The Ldap directory configuration not found"),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "500", description = "Unexpected error")
  })
  public CompletableFuture<Void> getAllUserSyncInfo(
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId String tenantId,
      @Parameter(required = true,
          description = "The id of the LDAP directory configuration.") @PathParam(
          "directoryConfigId")
      UUID directoryConfigId) {

    // The service call starts the chain directly on the handler's thread. thenAccept then maps the
    // result and ends the response, and because it sits before exceptionally, an error thrown
    // while mapping or writing the body also reaches the failure handler. Both not-found exception
    // types map to 404, so a client cannot tell a missing configuration from a missing sync
    // profile by status alone.
    log.info("Trying to get the user identity collection for LDAP directory config {} for tenant:"
             + " {}",
        directoryConfigId, tenantId);

    // Fetch user info and handle response
    return ldapUserSyncInfoService.getLdapUserSyncInfo(directoryConfigId, tenantId).thenAccept(
            userSyncInfoResult -> returnSuccessfulResponse(routingContext,
                ldapUserSyncInfoMapper.toLdapUserSyncInfoMedia(userSyncInfoResult)))
        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
            .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
            .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
  }

  /**
   * This method updates the identity users from the directory sync profile.
   *
   * @param routingContext    The Vert.x routing context of the request.
   * @param tenantId          The tenant ID.
   * @param directoryConfigId The directory configuration ID of the user collection.
   * @param ldapUsersInfoMedia User collection ldap ids
   * @return a future completing once the {@link LdapUsersInfoMedia} response is sent
   *
   */

  @PUT
  @Consumes("application/vnd.vmware.vidm.usergroup.ldap.users.info+json")
  @Operation(summary = "Update the identity user collection from the directory sync profile",
             description = "This endpoint is responsible for updating the identity user collection "
                           + "saved in the LDAP directory sync profile.")
  @RequestBody(required = true,
               content = @Content(schema = @Schema(implementation = LdapUsersInfoMedia.class)))
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "The user collection was successfully "
                                                       + "updated.",
          content = @Content(schema = @Schema(implementation = LdapUsersInfoMedia.class))),
      @ApiResponse(responseCode = "401", description = "Unauthorized to update the user identity "
                                                       + "collection for this lDAP directory "
                                                       + "configuration."),
      @ApiResponse(responseCode = "404", description = "The Ldap directory configuration not found"),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "500", description = "Unexpected error")
  })
  public CompletableFuture<Void> updateUserSyncInfo(
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId String tenantId,
      @Parameter(required = true,
          description = "The id of the LDAP directory configuration.") @PathParam(
          "directoryConfigId")
      UUID directoryConfigId,
      @Nonnull @Valid final LdapUsersInfoMedia ldapUsersInfoMedia) {

    // Unlike the GET path, mapping the request body runs inside supplyAsync on the executor
    // inherited from the base class, so a mapping error becomes a failed future handled by
    // exceptionally instead of being thrown out of this method. thenCompose then flattens the
    // service's own future, so the response is written only after the update completes. The
    // response carries the sync info the service returned, not the request body echoed back.
    log.info("Trying to update the user identity collection for LDAP directory config {} for "
             + "tenant: {}",
        directoryConfigId, tenantId);

    // Update user info and handle response
    return CompletableFuture.supplyAsync(
            () -> ldapUserSyncInfoMapper.toLdapUserSyncInfoResult(ldapUsersInfoMedia), executor)
        .thenCompose(
            ldapUserSyncInfo -> ldapUserSyncInfoService.updateLdapUserSyncInfo(ldapUserSyncInfo,
                directoryConfigId, tenantId)).thenAccept(
            updatedUserSyncInfo -> returnSuccessfulResponse(routingContext,
                ldapUserSyncInfoMapper.toLdapUserSyncInfoMedia(updatedUserSyncInfo)))
        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
            .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
            .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
  }

  /**
   * Method to return a successful HTTP response with the given media entity.
   *
   * @param routingContext The Vert.x routing context of the request.
   * @param media          The media entity to be included in the response.
   */
  private void returnSuccessfulResponse(RoutingContext routingContext, LdapUsersInfoMedia media) {
    // Single writer for both success paths. The content type is the same vendor type the GET
    // produces and the PUT consumes, so a fetched body has the shape the update expects. end hands
    // the built response to the routing context, which is why this call is the last step of each
    // chain.
    com.vmware.vidm.common.vertx.Response.ok()
        .type("application/vnd.vmware.vidm.usergroup.ldap.users.info+json")
        .entity(media)
        .end(routingContext);
  }

}
