/*
 * Handles a PUT of a directory migration document. It loads the tenant's user attribute aliases,
 * maps the request body with them into a migration model, passes that to BrokerMigrationService,
 * and answers 204 with no body. The steps run strictly in order on CompletableFutures, with
 * mapping and response writing on the shared executor. A failure at any step goes to one handler
 * that turns known exceptions into 400 or 409.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.DirectoryMigrationMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.DirectoryMigrationMapper;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryDomainResolutionException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryMigrationMatchingException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserValidationException;
import com.vmware.vidm.usergroup.resource.exception.BadResourceAttributeValueFormatException;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.BrokerMigrationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/usergroup/migration/v1/directories")
@ServiceToken
@SecurityRequirement(name = "AuthToken,service", scopes = "system")
public class BrokerMigrationResource extends AbstractBaseResource {

  private final BrokerMigrationService brokerMigrationService;
  private final DirectoryMigrationMapper directoryMigrationMapper;
  private final AttributeDefinitionAliasService attributeDefinitionAliasService;

  /**
   * Dependencies come in through the constructor; the inherited executor and property fields are
   * injected by Spring after construction.
   */
  public BrokerMigrationResource(BrokerMigrationService brokerMigrationService,
                                 DirectoryMigrationMapper directoryMigrationMapper,
                                 AttributeDefinitionAliasService attributeDefinitionAliasService) {
    this.brokerMigrationService = brokerMigrationService;
    this.directoryMigrationMapper = directoryMigrationMapper;
    this.attributeDefinitionAliasService = attributeDefinitionAliasService;
  }

  /**
   * Only requests with this vendor media type reach the method. The documented 204, 400 and 409
   * codes match the success path and the mappings in the handler below.
   */
  @PUT
  @Consumes("application/vnd.vmware.vidm.usergroup.migration.v1.directory+json")
  @Operation(summary = "Migrate vcs directory with users and allUsersGroup uuid.")
  @RequestBody(required = true,
               content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.v1.directory+json",
                                  schema = @Schema(implementation = DirectoryMigrationMedia.class)))
  @ApiResponses({
                  @ApiResponse(responseCode = "204", description = "Successfully migrated."),
                  @ApiResponse(responseCode = "400", description = "Invalid request."),
                  @ApiResponse(responseCode = "401", description = "Missing required permission"),
                  @ApiResponse(responseCode = "409", description = "Directory or users already exist with different type")
                })
  public CompletableFuture<Void> migrateDirectory(@Parameter(hidden = true) final RoutingContext context,
                                                  @Parameter(hidden = true) @TenantId final String tenantId,
                                                  @Nonnull @Valid DirectoryMigrationMedia directoryMigrationMedia) {

    // Aliases are loaded first because the mapper takes them together with the tenant id and the
    // media. thenCompose flattens the future from migrateBroker, so the 204 is written only after
    // the migration completes. If any stage fails, the later stages are skipped and exceptionally
    // maps the attribute-format, user-validation, domain-resolution and migration-matching
    // exceptions to 400, and the directory, domain and user already-exists exceptions to 409. The
    // handler's return value completes the future given back to the caller.
    return attributeDefinitionAliasService.getUserAttributeAliases(tenantId)
      .thenApplyAsync(aliases -> directoryMigrationMapper.toDirectoryMigration(tenantId, aliases, directoryMigrationMedia), executor)
      .thenCompose(brokerMigrationService::migrateBroker)
      .thenAcceptAsync(__ -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.NO_CONTENT)
                        .end(context),
                      executor)
      .exceptionally(com.vmware.vidm.common.vertx.Response
                       .failure(context)
                       .withMapping(BadResourceAttributeValueFormatException.class, Response.Status.BAD_REQUEST)
                       .withMapping(UserValidationException.class, Response.Status.BAD_REQUEST)
                       .withMapping(DirectoryDomainResolutionException.class, Response.Status.BAD_REQUEST)
                       .withMapping(DirectoryMigrationMatchingException.class, Response.Status.BAD_REQUEST)
                       .withMapping(DirectoryAlreadyExistsException.class, Response.Status.CONFLICT)
                       .withMapping(DomainAlreadyExistsException.class, Response.Status.CONFLICT)
                       .withMapping(UserAlreadyExistsException.class, Response.Status.CONFLICT)::fail);
  }
}
