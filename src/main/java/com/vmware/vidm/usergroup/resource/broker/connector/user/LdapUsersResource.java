/*
 * Exposes one admin-only POST endpoint that searches an LDAP directory's users for a tenant and
 * returns them in the same users-info media type the sync profile endpoints use. The handler folds
 * the path id, the optional userName and thresholdLimit query parameters, the validated query body
 * and the tenant into one query object through the mapper. It hands that object to the fetcher
 * service and maps the result back to media for the response. Errors from any stage are translated
 * to HTTP statuses in a single exceptionally handler.
 */
package com.vmware.vidm.usergroup.resource.broker.connector.user;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUserQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapUserMapper;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryCommunicationFailureException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.user.LdapUserRequiredRequestParamException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.user.LdapUserRetrievalException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.user.LdapUserThresholdLimitException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.user.LdapUserFetcherService;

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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Lookup is a POST whose criteria travel in the LdapUserQueryMedia body, with the route scoped to
 * one directory configuration by the {directoryConfigId} template.
 */
@Validated
@Component
@Path("/usergroup/ldap/configurations/{directoryConfigId}/userlookup")
@RolesAllowed("admin")
@Tags({
    // Shares the ldapConnector tag with the sync-info resource, so both appear under one OpenAPI
    // group, while the userlookup tag sets this endpoint apart.
    @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
    @Tag(name = "userlookup", description = "The resource that fetches the users from Ldap directory."),
})
public class LdapUsersResource extends AbstractBaseResource {
  private static final Logger log = LoggerFactory.getLogger(LdapUsersResource.class);
  // Runs the directory search: it takes the fully built query and returns a future of the result,
  // which thenCompose below consumes.
  private final LdapUserFetcherService ldapUserFetcherService;
  public static final String USERNAME_FILTER_REQUIRED = "username.filter.required";
  // Builds the query from the request parts and turns the search result into LdapUsersInfoMedia.
  private final LdapUserMapper ldapUserMapper;

  // With a single constructor and no @Autowired, Spring still injects both dependencies through
  // this constructor.
  public LdapUsersResource(LdapUserFetcherService ldapUserFetcherService,
      LdapUserMapper ldapUserMapper) {
    this.ldapUserFetcherService = ldapUserFetcherService;
    this.ldapUserMapper = ldapUserMapper;
  }

  /**
   * This method fetches all users from an active directory with ldap protocol.
   *
   * @param directoryConfigId The id of the existing directory
   * @param userName The userName filter
   * @param thresholdLimit The limit for user search
   * @param userQueryMedia The ldap user query descriptor
   * @param routingContext    The Vert.x routing context of the request.
   * @param tenantId          The tenant ID.
   * @return a future completing once the {@link LdapUsersInfoMedia} response is sent
   *
   */
  @POST
  @Consumes("application/vnd.vmware.vidm.usergroup.ldapuserquery+json")
  @Produces("application/vnd.vmware.vidm.usergroup.ldap.users.info+json")
  @Operation(summary = "Get all users from an Active Directory",
      description = "This endpoint is responsible for fetching "
                    + "all filtered users in a directory from an Active Directory.")
  @RequestBody(required = true, content = @Content(schema = @Schema(implementation =
  LdapUserQueryMedia.class)))
  @ApiResponses(value = {
    @ApiResponse(
        responseCode = "200",
        description = "Users were successfully fetched from an Active Directory.",
        content = @Content(schema = @Schema(implementation = LdapUsersInfoMedia.class))),
    @ApiResponse(
        responseCode = "400", description = "The request contains invalid information."),
    @ApiResponse(
        responseCode = "404", description = "The directory was not found.")
  })
  public CompletableFuture<Void> getUsers(
      @Parameter(required = true, description = "The id of the LDAP directory configuration.")
      @PathParam("directoryConfigId")
      UUID directoryConfigId,
      @DefaultValue(value = "")
      @QueryParam("userName")
      String userName,
      @DefaultValue(value = "1000")
      @QueryParam("thresholdLimit")
      Integer thresholdLimit,
      @Nonnull @Valid final LdapUserQueryMedia userQueryMedia,
      @Parameter(hidden = true) final RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId String tenantId
  ){

    log.info("Trying to get all users from directory with directoryConfigId {} and userName {}",
        directoryConfigId, userName);

    // Defaults apply before this chain: a request with no query parameters builds a query with
    // userName "" and thresholdLimit 1000. Building the query inside supplyAsync on the inherited
    // executor means a mapper error becomes a failed future rather than an exception thrown from
    // the handler. The mappings give 404 for LdapDirectoryConfigNotFoundException, 500 for
    // LdapDirectoryCommunicationFailureException, and 400 for the retrieval, required-parameter
    // and threshold-limit exceptions.
    return CompletableFuture.supplyAsync(
            () -> ldapUserMapper.toLdapUserQuery(userQueryMedia, directoryConfigId, userName,
                thresholdLimit, tenantId), executor)
        .thenCompose(ldapUserFetcherService::getUsers).thenAccept(ldapUsersResult ->
            com.vmware.vidm.common.vertx.Response.ok()
                .type("application/vnd.vmware.vidm.usergroup.ldap.users.info+json")
                .entity(ldapUserMapper.toLdapUsersMedia(ldapUsersResult))
                .end(routingContext))
        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
            .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
            .withMapping(LdapDirectoryCommunicationFailureException.class, Response.Status.INTERNAL_SERVER_ERROR)
            .withMapping(LdapUserRetrievalException.class, Response.Status.BAD_REQUEST)
            .withMapping(LdapUserRequiredRequestParamException.class, Response.Status.BAD_REQUEST)
            .withMapping(LdapUserThresholdLimitException.class, Response.Status.BAD_REQUEST)::fail);
  }
}
