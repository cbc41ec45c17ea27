/*
 * Exposes admin-only REST endpoints under /usergroup/ldap/configurations that create an LDAP
 * directory configuration, list a tenant's configurations, bulk-update a retention period and
 * retry the migrating-status update for one configuration. Each handler builds a CompletableFuture
 * chain that validates or maps the request media into a domain object, calls a service that
 * returns its own future, maps that result back into response media and writes the HTTP response
 * onto the Vert.x RoutingContext. The returned future carries no value, because the response is
 * ended inside the chain. A closing exceptionally stage turns failures into HTTP statuses through
 * mappings chosen per endpoint. The services, mappers and validator are injected once and shared
 * by every request, and most stages run on the executor field that this class inherits from
 * AbstractBaseResource.
 */
package com.vmware.vidm.usergroup.resource.broker.connector;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedList;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigList;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusResponseMedia;
import com.vmware.vidm.usergroup.exceptions.connector.BrokerDirectoryCreationException;
import com.vmware.vidm.usergroup.exceptions.connector.EmbeddedIdpAssociationException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDirectoryConfigurationUpdateException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDomainsRetrievalException;
import com.vmware.vidm.usergroup.exceptions.connector.RetentionPeriodBulkUpdateException;
import com.vmware.vidm.usergroup.exceptions.connector.RetryMigratingStatusException;
import com.vmware.vidm.usergroup.mapper.exception.LdapDirectoryConfigurationSslMismatchException;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectoryConfigMapper;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectorySyncProfileMapper;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBindingException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBrokerDirectoryIdNotAllowed;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBrokerOpenLdapConfigurationsException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryCommunicationFailureException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigCommunicationModeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryMissingOpenLdapConfigurationsException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySearchAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.UserGroupProvisioningMigrationException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.validator.LdapDirectoryConfigurationValidator;
import com.vmware.vidm.usergroup.service.UserGroupProvisioningMigrationService;
import com.vmware.vidm.usergroup.service.broker.connector.EmbeddedIdpOrchestrationProcessor;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;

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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/usergroup/ldap/configurations")
@RolesAllowed({"admin"})
@Tags(value = {
        @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
        @Tag(name = "ldapDirectoryConfiguration", description = "Endpoints for managing connector directory configurations") })
public class LdapDirectoryConfigsResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(LdapDirectoryConfigsResource.class);
    // Used only by the create endpoint; its future yields the identifier that becomes the id of
    // the 201 response body.
    private final EmbeddedIdpOrchestrationProcessor embeddedIdpOrchestrationProcessor;
    // Supplies both list variants for the GET endpoint and applies the bulk retention-period
    // update.
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    // Used only by the retry endpoint, keyed by tenant and directory configuration id.
    private final UserGroupProvisioningMigrationService userGroupProvisioningMigrationService;
    // Converts media to domain objects and back for every endpoint, so a change to its methods
    // affects all four handlers.
    private final LdapDirectoryConfigMapper ldapDirectoryConfigMapper;
    // Converts the optional sync profile section of the create request into the form the
    // orchestration processor accepts.
    private final LdapDirectorySyncProfileMapper ldapDirectorySyncProfileMapper;
    // Checks the create request before any mapping or orchestration runs, so a rejected request
    // never reaches the processor.
    private final LdapDirectoryConfigurationValidator ldapDirectoryConfigurationValidator;

    // Spring injects each collaborator through this constructor. The parameter order differs from
    // the field order, but each argument is assigned to the field of its own type, so reordering
    // parameters only affects how they are declared.
    public LdapDirectoryConfigsResource(final EmbeddedIdpOrchestrationProcessor embeddedIdpOrchestrationProcessor,
                                        final LdapDirectoryConfigService ldapDirectoryConfigService,
                                        final LdapDirectoryConfigMapper ldapDirectoryConfigMapper,
                                        final LdapDirectorySyncProfileMapper ldapDirectorySyncProfileMapper,
                                        final LdapDirectoryConfigurationValidator ldapDirectoryConfigurationValidator,
                                        final UserGroupProvisioningMigrationService userGroupProvisioningMigrationService) {
        this.embeddedIdpOrchestrationProcessor = embeddedIdpOrchestrationProcessor;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.ldapDirectoryConfigMapper = ldapDirectoryConfigMapper;
        this.ldapDirectorySyncProfileMapper = ldapDirectorySyncProfileMapper;
        this.ldapDirectoryConfigurationValidator = ldapDirectoryConfigurationValidator;
        this.userGroupProvisioningMigrationService = userGroupProvisioningMigrationService;
    }

    // Runs validation, mapping, orchestration, response mapping and the response write as
    // sequential stages on the executor. An exception thrown by any stage skips the stages after
    // it and reaches the exceptionally handler, so nothing is written twice.
    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
    @Produces("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.response+json")
    @Operation(summary = "Create an LDAP Directory config", description = "This endpoint is responsible for creating an LDAP directory configuration which involves " +
            "creating an LDAP directory configuration, \u0430 Broker SCIM directory with the AD domains, associating the configuration with the directory and " +
            "if specified initializing an embedded IDP with the created SCIM directory")
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json", schema = @Schema(implementation = LdapDirectoryConfigMedia.class)))
    @ApiResponses({
            // The 201 here matches the CREATED status that the final stage of the chain sets
            // explicitly.
            @ApiResponse(responseCode = "201", description = "The LDAP directory configuration was created.", content = @Content(schema = @Schema(implementation = LdapDirectoryConfigResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "The LDAP directory configuration definition contains invalid input."),
            @ApiResponse(responseCode = "404", description = "The LDAP directory is not found."),
            @ApiResponse(responseCode = "409", description = "An LDAP directory configuration with the same name already exists."),
            @ApiResponse(responseCode = "500", description = "The creation of the LDAP directory configuration failed due to an unexpected error."),
    })
    public CompletableFuture<Void> createLdapDirectoryConfig(@Parameter(hidden = true) RoutingContext routingContext,
                                                             @Parameter(hidden = true) @TenantId String tenantId,
                                                             @Valid @NonNull LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        // The chain starts with runAsync, so a validation failure becomes an exceptional future
        // instead of an exception thrown out of this method. Example: a request whose name is
        // already taken fails with LdapDirectoryConfigAlreadyExistsException and is answered with
        // 409 through the mapping below. A BrokerDirectoryCreationException becomes 400, while
        // LdapDomainsRetrievalException and EmbeddedIdpAssociationException become 500.
        return CompletableFuture
                .runAsync(() -> ldapDirectoryConfigurationValidator.validateCreateLdapDirectoryConfigurationMedia(ldapDirectoryConfigMedia), executor)
                .thenApplyAsync(v -> ldapDirectoryConfigMapper.toLdapDirectoryConfig(tenantId, ldapDirectoryConfigMedia), executor)
                .thenComposeAsync(directoryConfig -> {
                    // Logged before the sync profile mapping, so this line appears even when the
                    // orchestration later fails.
                    log.info("Starting the orchestration process for setting up the embedded IDP for tenant {}.", tenantId);
                    // The sync profile is optional in the request media. When it is absent, null
                    // is passed on to the orchestration processor and the mapper is not called at
                    // all.
                    LdapDirectorySyncProfileResult syncProfileConfig = ldapDirectoryConfigMedia.getSyncProfileConfig() != null
                            ? ldapDirectorySyncProfileMapper.toLdapDirectorySyncProfileResult(ldapDirectoryConfigMedia.getSyncProfileConfig())
                            : null;
                    // The call is made inside thenComposeAsync because the processor returns a
                    // future. Its result is flattened into this chain rather than nested, and the
                    // next stage receives the plain configuration identifier.
                    return embeddedIdpOrchestrationProcessor.orchestrateEmbeddedIdpSetup(directoryConfig, syncProfileConfig, tenantId);
                }, executor)
                .thenApplyAsync(ldapDirConfigUuid -> new LdapDirectoryConfigResponseMedia().withId(ldapDirConfigUuid), executor)
                .thenAcceptAsync(responseMedia -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.CREATED)
                        .type("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.response+json")
                        .entity(responseMedia)
                        .end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(LdapDomainsRetrievalException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(BrokerDirectoryCreationException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryConfigurationUpdateException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(LdapDirectoryCommunicationFailureException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryBrokerDirectoryIdNotAllowed.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryBindingException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryBrokerOpenLdapConfigurationsException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryMissingOpenLdapConfigurationsException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectorySearchAttributeException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OpenLdapConfigurationMissingRequiredDirectorySearchGroupAttributeException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OpenLdapConfigurationMissingRequiredDirectorySearchUserAttributeException.class, Response.Status.BAD_REQUEST)
                        .withMapping(EmbeddedIdpAssociationException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(LdapDirectoryConfigAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(LdapDirectoryConfigurationSslMismatchException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryConfigCommunicationModeException.class, Response.Status.BAD_REQUEST)::fail
                );

    }

    // Selects the response shape by the Accept header instead of by path, so both media types are
    // served from the same URL. The excludeInternalDomain query flag defaults to false when it is
    // omitted.
    @GET
    @Produces(value = {
            "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list+json",
            "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list.extended+json" })
    @Operation(summary = "Get all LDAP directory configurations for a specific tenant", description = "This endpoint is responsible for fetching all LDAP directory configurations for a specific tenant.", responses = {
            @ApiResponse(responseCode = "200", description = "The LDAP directory configurations were successfully fetched.", content = {
                    @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list+json", schema = @Schema(implementation = LdapDirectoryConfigList.class)),
                    @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list.extended+json", schema = @Schema(implementation = LdapDirectoryConfigExtendedList.class)) }),
            @ApiResponse(responseCode = "400", description = "Some constraint is violated due to bad user input."),
            @ApiResponse(responseCode = "500", description = "Internal server error - failed due to an unexpected error.") })
    public CompletableFuture<Void> getAllLdapDirectoryConfigs(@Parameter(hidden = true) RoutingContext routingContext,
                                                              @Parameter(hidden = true) @TenantId String tenantId,
                                                              @Parameter(description = "If true and the All Users group is enabled the " +
                                                                      "endpoint will not return the system domain") @DefaultValue("false") @QueryParam("excludeInternalDomain") boolean excludeInternalDomain) {
        // The header is read synchronously on the calling thread, before any stage is scheduled,
        // while the request is still at hand.
        String acceptHeader = routingContext.request().getHeader(HttpHeaders.ACCEPT);

        // A substring match, so an Accept header that lists several types, or adds parameters to
        // the extended type, still picks the extended branch. A missing header or any other value
        // falls through to the plain list.
        if (acceptHeader != null &&
                acceptHeader.contains("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list.extended+json")) {
            // Logs which branch was chosen, since both branches share the same path and differ
            // only by the header.
            log.info("Trying to get an extended list of ldapDirectoryConfigs for tenant: {}", tenantId);
            // The per-config filtering and mapping is wrapped in its own supplyAsync on the
            // executor inside thenComposeAsync, so that work runs as a separate executor task
            // rather than on the thread that completed the service future.
            return ldapDirectoryConfigService.getAllExtended(tenantId)
                    .thenComposeAsync(configs -> CompletableFuture.supplyAsync(() -> configs.stream()
                            .map(config -> {
                                // Filter the domains of the extended configuration.
                                if (config.getDirectory() != null) {
                                    // The domains are filtered on the fetched config object
                                    // itself, before it is mapped, and the flag and the literal
                                    // domain name are passed through unchanged. A config with no
                                    // directory skips filtering and is mapped as it is.
                                    config.getDirectory().getDirectory().filterDomain(excludeInternalDomain, "vcfsso.local");
                                }
                                // Each filtered config is turned into the short UI media, and
                                // toList collects them in the order the service returned them.
                                return ldapDirectoryConfigMapper.toShortLdapDirectoryConfigUIMedia(config);
                            })
                            .toList(), executor), executor)
                    .thenApplyAsync(ldapDirectoryConfigMapper::toLdapDirectoryConfigExtendedList, executor)
                    .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list.extended+json")
                            .entity(media)
                            .end(routingContext))
                    .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)::fail);
        } else {
            // In this branch excludeInternalDomain is not used, so the plain list is returned the
            // same whichever value the query flag has.
            log.info("Trying to get a list of ldapDirectoryConfigs for tenant: {}", tenantId);
            // Neither list branch registers an exception mapping, so every failure here goes to
            // the failure builder with its default handling. The final thenAccept is not async, so
            // the response is written on the thread that finished the mapping stage.
            return ldapDirectoryConfigService.getAll(tenantId)

                    .thenApplyAsync(ldapDirectoryConfigMapper::toLdapDirectoryConfigList, executor)
                    .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list+json")
                            .entity(media)
                            .end(routingContext))
                    .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)::fail);

        }
    }

    // Sets one retention period on the directory configurations tied to the identity provider
    // named in the request. The service's per-item results are mapped into the response media,
    // which matches the 200 description saying individual failures are reported in the body.
    @Path("/retention-period/bulk")
    @PATCH
    @Consumes("application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.request+json")
    @Produces("application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.response+json")
    @Operation(summary = "Patch multiple directory configurations with retention period.", description = "This endpoint is responsible for patching a retention period for list of directories configuration that are associated with an IDP.")
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.request+json", schema = @Schema(implementation = RetentionPeriodBulkUpdateRequestMedia.class)))
    @ApiResponses({
            // A 200 here does not mean every directory was updated, because individual failures
            // are carried inside the response media rather than as an HTTP error.
            @ApiResponse(responseCode = "200", description = "All updates have finished. If the individual update fails an error will be returned", content = @Content(schema = @Schema(implementation = RetentionPeriodBulkUpdateResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request data contains invalid input."),
            @ApiResponse(responseCode = "404", description = "The directory configuration was not found."),

    })
    public CompletableFuture<Void> updateRetentionPeriod(@Parameter(hidden = true) RoutingContext routingContext,
                                                         @Parameter(hidden = true) @TenantId String tenantId,
                                                         @Valid RetentionPeriodBulkUpdateRequestMedia retentionPeriodBulkUpdateRequestMedia) {
        // Logged before mapping, and the values are read straight from the request media.
        log.info("Trying to update retention period to {} for directory configurations associated with idp {} ",
                retentionPeriodBulkUpdateRequestMedia.getRetentionPeriod(),retentionPeriodBulkUpdateRequestMedia.getIdentityProviderId());
        // The first supplyAsync is not given the executor, so it runs on the common ForkJoinPool,
        // while the following stages pass the executor explicitly. An unknown identity provider
        // becomes 404 and RetentionPeriodBulkUpdateException becomes 400.
        return CompletableFuture
                .supplyAsync(() -> ldapDirectoryConfigMapper.toRetentionPeriodBulkUpdateRequest(retentionPeriodBulkUpdateRequestMedia))
                .thenComposeAsync(retentionPeriodBulkUpdateRequest -> ldapDirectoryConfigService
                                .updateRetentionPeriod(tenantId, retentionPeriodBulkUpdateRequest), executor)
                .thenApplyAsync(ldapDirectoryConfigMapper::toRetentionPeriodBulkUpdateResponseMedia, executor)
                .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.response+json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(RetentionPeriodBulkUpdateException.class, Response.Status.BAD_REQUEST)::fail);

    }

    // Retries the step that marks the users and groups of one directory configuration as
    // migrating. Only the configuration id is taken from the request body, and the tenant comes
    // from the TenantId-annotated parameter.
    @Path("/provisioning/retry-migrating-status")
    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.retry.migrating.status.request+json")
    @Produces("application/vnd.vmware.vidm.usergroup.retry.migrating.status.response+json")
    @Operation(summary = "Retries the operation that marks users and groups with the migrating status for the provided directory.", description = "This endpoint is responsible to retry switch provisioning status update.")
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.retry.migrating.status.request+json", schema = @Schema(implementation = RetryMigratingStatusRequestMedia.class)))
    @ApiResponses({
            // The description promises only that the retry was initiated. The response media is
            // whatever the mapper builds from the service result.
            @ApiResponse(
                    responseCode = "200",
                    description = "Successfully initiated retry to update migrating status for users and groups in the specified directory.",
                    content = @Content(schema = @Schema(implementation = RetryMigratingStatusResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request data contains invalid input."),
            @ApiResponse(responseCode = "404", description = "The directory configuration was not found."),

    })
    public CompletableFuture<Void> retrySwitchProvisioningStatusUpdate(@Parameter(hidden = true) final RoutingContext routingContext,
                                                                       @Parameter(hidden = true) @TenantId final String tenantId,
                                                                       @Valid final RetryMigratingStatusRequestMedia retryMigratingStatusRequestMedia) {
        // Logs the configuration id before the service call, so failed retries can still be
        // matched to this entry.
        log.info("Trying to set migration status to directory config with id {}",
                retryMigratingStatusRequestMedia.getDirectoryConfigurationId());
        // The service call is made synchronously and returns the future that starts this chain, so
        // an exception thrown by the call itself escapes this method instead of reaching the
        // exceptionally handler. A missing configuration or directory becomes 404,
        // UserGroupProvisioningMigrationException becomes 409 and RetryMigratingStatusException
        // becomes 400.
        return userGroupProvisioningMigrationService.retrySwitchProvisioningStatusUpdate(tenantId,
                        retryMigratingStatusRequestMedia.getDirectoryConfigurationId())
                .thenApplyAsync(ldapDirectoryConfigMapper::toRetryMigratingStatusResponseMedia, executor)
                .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.retry.migrating.status.response+json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(UserGroupProvisioningMigrationException.class, Response.Status.CONFLICT)
                        .withMapping(RetryMigratingStatusException.class, Response.Status.BAD_REQUEST)::fail);
    }
}
