/*
 * Serves REST endpoints that read, replace, partially update and delete one LDAP directory
 * configuration, addressed by the directoryConfigId path segment and scoped by tenant. Each
 * handler builds a CompletableFuture chain whose stages run on the inherited executor: validate or
 * load, map between media objects and the LdapDirectoryConfig model, call the config service, then
 * map the stored result back to media. The chain ends by writing the HTTP response on the
 * RoutingContext. Its exceptionally stage turns the listed exception types into 404 or 400
 * statuses. PUT and PATCH share one exception mapping, and GET picks a base or an extended
 * response body from the request's Accept header.
 */
package com.vmware.vidm.usergroup.resource.broker.connector;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigPatchMedia;
import com.vmware.vidm.usergroup.mapper.exception.LdapDirectoryConfigurationSslMismatchException;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectoryConfigMapper;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectorySyncProfileMapper;
import com.vmware.vidm.usergroup.model.broker.connector.DirectorySwitchProvisioningResultTO;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBindingException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBrokerOpenLdapConfigurationsException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigCommunicationModeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigIdMismatchException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigTypeMismatchException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryMissingOpenLdapConfigurationsException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySearchAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.validator.LdapDirectoryConfigurationValidator;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncProfileService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.core.http.HttpHeaders;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The class-level path template supplies directoryConfigId to every handler, and the admin role
 * requirement applies to all four endpoints because none of them declares roles of its own.
 */
@Validated
@Component
@Path("/usergroup/ldap/configurations/{directoryConfigId}")
@RolesAllowed({"admin"})
@Tags({
        // These tags only group the endpoints in the generated OpenAPI description; routing does
        // not depend on them.
        @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
        @Tag(name = "ldapDirectoryConfiguration", description = "Endpoints for managing connector directory configurations")
})
public class LdapDirectoryConfigResource extends AbstractBaseResource {
    // Each handler logs the incoming configuration id at info level before starting its chain.
    private static final Logger log = LoggerFactory.getLogger(LdapDirectoryConfigResource.class);

    // The config service does the lookups, updates, deletes and broker directory resolution used
    // by every handler.
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    // Used only by PUT, to turn a broker directory id from the request body into that directory's
    // internal id before mapping.
    private final BrokerDirectoryService brokerDirectoryService;
    private final LdapDirectoryConfigMapper ldapDirectoryConfigMapper;
    // Runs as the first stage of PUT and PATCH, before anything is loaded or mapped; GET and
    // DELETE do not call it.
    private final LdapDirectoryConfigurationValidator ldapDirectoryConfigurationValidator;
    // Used only by PATCH, to turn an optional sync profile in the patch body into the result
    // object passed to update.
    private final LdapDirectorySyncProfileMapper ldapDirectorySyncProfileMapper;
    // Used only by PATCH, to read the stored sync profile back by configuration id after the
    // update so it can appear in the response.
    private final LdapDirectorySyncProfileService ldapDirectorySyncProfileService;

    // All collaborators arrive by constructor injection; the executor used by every async stage is
    // not set here and comes from AbstractBaseResource.
    public LdapDirectoryConfigResource(LdapDirectoryConfigService ldapDirectoryConfigService, BrokerDirectoryService brokerDirectoryService, LdapDirectoryConfigMapper ldapDirectoryConfigMapper, LdapDirectoryConfigurationValidator ldapDirectoryConfigurationValidator, LdapDirectorySyncProfileMapper ldapDirectorySyncProfileMapper, LdapDirectorySyncProfileService ldapDirectorySyncProfileService) {
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.brokerDirectoryService = brokerDirectoryService;
        this.ldapDirectoryConfigMapper = ldapDirectoryConfigMapper;
        this.ldapDirectoryConfigurationValidator = ldapDirectoryConfigurationValidator;
        this.ldapDirectorySyncProfileMapper = ldapDirectorySyncProfileMapper;
        this.ldapDirectorySyncProfileService = ldapDirectorySyncProfileService;
    }

    // GET can answer in either of two media types; the one used is chosen by
    // isLdapConfigMediaTypeExtended from the Accept header, and the same choice sets the response
    // Content-Type.
    @GET
    @Produces({"application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json", "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.extended+json"})
    @Operation(
            summary = "Get the configuration of a directory",
            description = "This endpoint is responsible for fetching a connector configuration of a directory.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "The directory configuration was successfully fetched.",
                            content = {
                                    @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json",
                                            schema = @Schema(implementation = LdapDirectoryConfigMedia.class)),
                                    @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.extended+json",
                                            schema = @Schema(implementation = LdapDirectoryConfigExtendedMedia.class))
                            }
                    ),
                    @ApiResponse(responseCode = "404", description = "The directory configuration was not found.")
            }
    )
    public CompletableFuture<Void> getDirectoryConfig(@Parameter(hidden = true) RoutingContext routingContext,
                                                      @Parameter(hidden = true) @TenantId String tenantId,
                                                      @Parameter(required = true,
                                                              description = "The id of the LDAP directory configuration.")
                                                      @PathParam("directoryConfigId") UUID directoryConfigId,
                                                      @Parameter(description = "If true and the All Users group is enabled the endpoint will not return the system domain")
                                                      @DefaultValue("false")
                                                      @QueryParam("excludeInternalDomain") boolean excludeInternalDomain) {
        log.info("Trying to get directoryConfig with id: {}", directoryConfigId);

        // Read once before the async chain starts and captured by the lambdas, so the mapper
        // chosen below and the Content-Type written at the end always agree.
        boolean isMediaTypeExtended = isLdapConfigMediaTypeExtended(routingContext);
        // Reads the config through getWithoutPasswordDecrypt, unlike PATCH and DELETE which call
        // get; an empty Optional becomes LdapDirectoryConfigNotFoundException, which the handler
        // at the end maps to 404.
        return this.ldapDirectoryConfigService.getWithoutPasswordDecrypt(tenantId, directoryConfigId)
                .thenApplyAsync(directoryConfigOptional -> directoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))), executor)
                .thenComposeAsync(directoryConfig -> this.ldapDirectoryConfigService.getBrokerDirectoryFromInternalId(tenantId, directoryConfig)
                        .thenApplyAsync(brokerDirectory -> {
                            // join waits on the executor thread for the provisioning result, so
                            // this stage finishes only once that result is in hand; a failure
                            // there surfaces as a CompletionException and reaches the same
                            // exceptionally handler.
                            DirectorySwitchProvisioningResultTO provisioningResult = this.ldapDirectoryConfigService.getProvisioningResult(tenantId, directoryConfig).join();
                            // A config with no linked broker directory is still returned; its
                            // broker directory id in the media is then null.
                            UUID brokerDirectoryId = brokerDirectory != null ? brokerDirectory.getId() : null;
                            // The flag computed before the chain decides both which mapper runs
                            // here and which media type the response declares.
                            if (isMediaTypeExtended) {
                                // Starts empty so an extended response for a config without a
                                // broker directory carries an empty domain set rather than null.
                                Set<Domain> domains = new HashSet<>();
                                if (brokerDirectory != null) {
                                    // filterDomain receives the excludeInternalDomain query flag
                                    // and the literal domain name and works on brokerDirectory
                                    // itself, so it must run before getDomains is read on the next
                                    // line.
                                    brokerDirectory.filterDomain(excludeInternalDomain, "vcfsso.local");
                                    domains = brokerDirectory.getDomains();
                                }
                                // Only the extended media carries the domain set; the provisioning
                                // result goes into both forms.
                                return this.ldapDirectoryConfigMapper.toLdapDirectoryConfigExtendedMedia(directoryConfig, brokerDirectoryId, null, provisioningResult, domains);
                            } else {
                                // The base media has no domains; the null third argument here, as
                                // in PUT, is the slot where PATCH passes the stored sync profile.
                                return this.ldapDirectoryConfigMapper.toLdapDirectoryConfigMediaWithScimDirectoryWithProvisioningResult(directoryConfig, brokerDirectoryId, null, provisioningResult);
                            }
                        }, executor), executor)
                .thenAccept((ldapDirectoryConfigMedia) -> com.vmware.vidm.common.vertx.Response.create()
                        .type(isMediaTypeExtended ? "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.extended+json" : "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
                        .entity(ldapDirectoryConfigMedia)
                        .status(Response.Status.OK)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // PUT replaces the configuration from a full LdapDirectoryConfigMedia body, which @Valid
    // checks before the method body runs; the response is the stored config mapped back to the
    // same media type.
    @PUT
    @Consumes("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
    @Produces("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
    @Operation(
            summary = "Update the configuration of a directory",
            description = "This endpoint is responsible for updating a connector configuration of a directory."
    )
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json",
                    schema = @Schema(implementation = LdapDirectoryConfigMedia.class)))
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "The directory configuration was successfully updated.",
                    content = @Content(schema = @Schema(implementation = LdapDirectoryConfigMedia.class))
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The directory configuration definition contains invalid input."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "The directory configuration was not found."
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "The directory configuration is concurrently modified by another user or has the same name."
            )
    })
    public CompletableFuture<Void> updateDirectoryConfig(@Parameter(hidden = true) RoutingContext routingContext,
                                                         @Parameter(hidden = true) @TenantId String tenantId,
                                                         @Parameter(required = true,
                                                                 description = "The id of the LDAP directory configuration.")
                                                         @PathParam("directoryConfigId") UUID directoryConfigId,
                                                         @Valid LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        log.info("Trying to update directoryConfig with uuid: {}", directoryConfigId);

        // The validator receives both the body and the path id; if it throws, every later stage is
        // skipped and the shared mapping turns mismatch exceptions into 400. Next, a body with a
        // brokerDirectoryId causes that broker directory to be fetched and its internal id handed
        // to the mapper, while a body without one is mapped on its own. After this stage the path
        // id is not used again; update works from the mapped body.
        return CompletableFuture.runAsync(() -> this.ldapDirectoryConfigurationValidator.validateUpdateLdapDirectoryConfigurationMedia(ldapDirectoryConfigMedia, directoryConfigId), executor)
                .thenComposeAsync(ignored -> ldapDirectoryConfigMedia.getBrokerDirectoryId() != null
                        ? this.brokerDirectoryService.get(tenantId, ldapDirectoryConfigMedia.getBrokerDirectoryId())
                                .thenApplyAsync(brokerDirectory -> this.ldapDirectoryConfigMapper.toLdapDirectoryConfigWithScimDirectory(tenantId, ldapDirectoryConfigMedia, brokerDirectory.getDirectory().getInternalId()), executor)
                        : CompletableFuture.supplyAsync(() -> this.ldapDirectoryConfigMapper.toLdapDirectoryConfig(tenantId, ldapDirectoryConfigMedia), executor), executor)
                .thenComposeAsync(ldapDirectoryConfig -> this.ldapDirectoryConfigService.update(ldapDirectoryConfig, null, true), executor)

                .thenComposeAsync(updatedDirectoryConfig -> this.ldapDirectoryConfigService.getBrokerDirectoryUuidFromInternalId(tenantId, updatedDirectoryConfig)
                        .thenApplyAsync(brokerDirectoryUuidFromInternalId ->
                                this.ldapDirectoryConfigMapper.toLdapDirectoryConfigMediaWithScimDirectory(updatedDirectoryConfig,
                                        brokerDirectoryUuidFromInternalId, null), executor),
                        executor)
                .thenAccept((updatedLdapDirectoryConfigMedia) -> com.vmware.vidm.common.vertx.Response.ok()
                        .entity(updatedLdapDirectoryConfigMedia)
                        .type("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
                        .end(routingContext))
                .exceptionally(getExceptionFailuresFunctionForPutAndPatchConfigApis(routingContext));
    }

    // PATCH accepts the patch media type but answers with the full configuration media. After the
    // update, the broker directory UUID and the sync profile, read back by directoryConfigId, are
    // fetched one after the other. The inner thenApplyAsync yields a nested future, which
    // thenCompose(Function.identity()) flattens into a Pair whose left is the UUID and right is
    // the sync profile; both then go to the mapper, so the response shows the sync profile as
    // stored.
    @PATCH
    @Consumes("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfigpatch+json")
    @Produces("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
    @Operation(
            summary = "Patch the configuration of a directory",
            description = "This endpoint is responsible for patching a connector configuration of a directory."
    )
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfigpatch+json",
                    schema = @Schema(implementation = LdapDirectoryConfigPatchMedia.class)))
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "The directory configuration was successfully updated.",
                    content = @Content(schema = @Schema(implementation = LdapDirectoryConfigMedia.class))
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The directory configuration definition contains invalid input."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "The directory configuration was not found."
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "The directory configuration is concurrently modified by another user or has the same name."
            )
    })
    public CompletableFuture<Void> patchDirectoryConfig(@Parameter(hidden = true) RoutingContext routingContext,
                                                        @Parameter(hidden = true) @TenantId String tenantId,
                                                        @Parameter(required = true,
                                                                description = "The id of the LDAP directory configuration.")
                                                        @PathParam("directoryConfigId") UUID directoryConfigId,
                                                        @Valid LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        log.info("Trying to patch directoryConfig with uuid: {}", directoryConfigId);

        // Validation again comes first; unlike PUT, PATCH then loads the stored config, and an
        // empty Optional turns into LdapDirectoryConfigNotFoundException, mapped to 404.
        return CompletableFuture.runAsync(() -> this.ldapDirectoryConfigurationValidator.validatePatchLdapDirectoryConfigurationMedia(ldapDirectoryConfigPatchMedia, directoryConfigId), executor)
                .thenComposeAsync(ignored -> this.ldapDirectoryConfigService.get(tenantId, directoryConfigId)
                        .thenApplyAsync(directoryConfigOptional -> directoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))), executor), executor)
                .thenComposeAsync(directoryConfig -> {
                    // The mapper combines the patch body with the stored config, which is why the
                    // stored config must be loaded before this stage.
                    LdapDirectoryConfig ldapDirectoryConfig = this.ldapDirectoryConfigMapper.toLdapDirectoryConfig(tenantId, ldapDirectoryConfigPatchMedia, directoryConfig);
                    // A sync profile is mapped only when the patch body contains one; otherwise
                    // null is passed to update, as PUT always does.
                    LdapDirectorySyncProfileResult syncProfileConfig = ldapDirectoryConfigPatchMedia.getSyncProfileConfig() != null ? this.ldapDirectorySyncProfileMapper.toLdapDirectorySyncProfileResult(ldapDirectoryConfigPatchMedia.getSyncProfileConfig()) : null;
                    // PUT and PATCH call update with the same trailing true argument; only PATCH
                    // can pass a non-null sync profile.
                    return this.ldapDirectoryConfigService.update(ldapDirectoryConfig, syncProfileConfig, true);
                }, executor)

                .thenComposeAsync(updatedDirectoryConfig -> this.ldapDirectoryConfigService.getBrokerDirectoryUuidFromInternalId(tenantId, updatedDirectoryConfig)
                                .thenApplyAsync(brokerDirectoryUuidFromInternalId ->
                                        this.ldapDirectorySyncProfileService.getDirectorySyncProfileByDirectoryConfigId(tenantId, directoryConfigId)
                                                .thenApply(syncProfileResult -> Pair.of(brokerDirectoryUuidFromInternalId, syncProfileResult)), executor)
                                .thenCompose(Function.identity())
                                .thenApplyAsync(pairBrokerDirectoryUuidAndSyncProfile ->
                                                this.ldapDirectoryConfigMapper.toLdapDirectoryConfigMediaWithScimDirectory(updatedDirectoryConfig,
                                                        pairBrokerDirectoryUuidAndSyncProfile.getLeft(), pairBrokerDirectoryUuidAndSyncProfile.getRight()),
                                        executor),
                        executor)
                .thenAccept((updatedLdapDirectoryConfigMedia) -> com.vmware.vidm.common.vertx.Response.ok()
                        .entity(updatedLdapDirectoryConfigMedia)
                        .type("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
                        .end(routingContext))
                .exceptionally(getExceptionFailuresFunctionForPutAndPatchConfigApis(routingContext));
    }

    // DELETE answers 202 once the delete call has returned; the next stage ignores whatever delete
    // returns.
    @DELETE
    @Operation(
            summary = "Delete the configuration of a directory",
            description = "This endpoint is responsible for deleting a connector configuration of a directory."
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "202",
                    description = "The directory configuration was deleted successfully."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "The directory configuration was not found."
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "The directory configuration is being referenced and cannot be deleted."
            )
    })
    public CompletableFuture<Void> deleteDirectoryConfig(@Parameter(hidden = true) RoutingContext routingContext,
                                                         @Parameter(hidden = true) @TenantId String tenantId,
                                                         @Parameter(required = true,
                                                                 description = "The id of the LDAP directory configuration.")
                                                         @PathParam("directoryConfigId") UUID directoryConfigId) {
        log.info("Trying to delete directoryConfig with id: {}", directoryConfigId);
        // Uses get, so a missing config becomes LdapDirectoryConfigNotFoundException, the only
        // type mapped here, to 404; any other exception reaches the failure handler without a
        // mapping from this method.
        return this.ldapDirectoryConfigService.get(tenantId, directoryConfigId)
                .thenApplyAsync(directoryConfigOptional -> directoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))), executor)
                .thenApplyAsync(this.ldapDirectoryConfigService::delete, executor)
                .thenAcceptAsync(ignored -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.ACCEPTED).end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Builds a fresh handler per request because the failure response needs that request's
    // RoutingContext; it is static since it reads no fields. Of the thirteen mappings, the two
    // not-found types give 404 and the remaining eleven give 400.
    private static Function<Throwable, Void> getExceptionFailuresFunctionForPutAndPatchConfigApis(RoutingContext routingContext) {
        // An exception type not listed here reaches fail without a mapping from this class, so its
        // status is left to the failure handler.
        return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapDirectoryConfigIdMismatchException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectoryConfigTypeMismatchException.class, Response.Status.BAD_REQUEST)
                .withMapping(OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException.class, Response.Status.BAD_REQUEST)
                .withMapping(OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectoryBrokerOpenLdapConfigurationsException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectoryMissingOpenLdapConfigurationsException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectoryBindingException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectorySearchAttributeException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapDirectoryConfigurationSslMismatchException.class, Response.Status.BAD_REQUEST)
                .withMapping(LdapDirectoryConfigCommunicationModeException.class, Response.Status.BAD_REQUEST)::fail;
    }

    // The check is a substring test on the raw Accept header, so quality parameters or a list of
    // several types still match. For example, a header listing the base type, a comma, then the
    // extended type yields true, while a header naming only the base type yields false because the
    // base string lacks ".extended".
    private boolean isLdapConfigMediaTypeExtended(final RoutingContext routingContext) {
        String acceptHeader = routingContext.request().getHeader(HttpHeaders.ACCEPT);
        // A request with no Accept header gets the base media type.
        return acceptHeader != null && acceptHeader.contains("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.extended+json");
    }
}
