/*
 * Exposes four asynchronous HTTP endpoints that check whether an LDAP directory configuration can
 * be reached and bound to, and one of them also checks a user's credentials against it. Each
 * endpoint builds a CompletableFuture chain on the executor inherited from AbstractBaseResource:
 * it obtains a configuration (stored, by directory id, or mapped from the request body) and calls
 * activeDirectoryService.connectToLdap. It then writes the response to the RoutingContext, and a
 * final exceptionally stage maps the listed exception types to HTTP statuses through
 * Response.failure. The returned future carries no value; it only completes after the response has
 * been ended or failed, and the class holds no state beyond its injected collaborators.
 */
package com.vmware.vidm.usergroup.resource.broker.connector;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain;
import com.vmware.vidm.dirsynclib.sync.DirectoryDomainsService;
import com.vmware.vidm.usergroup.broker.connector.ActiveDirectoryCredentialsMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryAuthenticationResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryDomainsResponseMedia;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDomainsRetrievalException;
import com.vmware.vidm.usergroup.mapper.exception.LdapDirectoryConfigurationSslMismatchException;
import com.vmware.vidm.usergroup.mapper.mapstruct.ActiveDirectoryCredentialsMapper;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectoryConfigMapper;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBindingException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryCommunicationFailureException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryUserNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.ActiveDirectoryService;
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
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.PermitAll;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response.Status;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

import static com.vmware.vidm.common.vertx.Response.ok;
import static com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType;
import static java.util.concurrent.CompletableFuture.runAsync;
import static java.util.concurrent.CompletableFuture.supplyAsync;

/**
 * Class that contains REST endpoints to verify a connection to a given LDAP directory.
 */

@Component
@Validated
@Path("/usergroup/ldap")
@PermitAll
@Tags({
        @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
        @Tag(name = "ldapDirectoryConfiguration", description = "Endpoints that verifies a connection to a given LDAP directory")
})
public class ActiveDirectoryConnectionResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryConnectionResource.class);
    // Validation message for the @NotNull directoryId query parameter of
    // testConnectivityToActiveDirectoryByFilter, so a request without that parameter is rejected
    // before the lookup runs.
    private static final String DIRECTORY_ID_FILTER_REQUIRED = "directory.id.filter.required";
    // Final collaborators set once by the constructor; messageSource is used only to localize
    // failed credential checks in authenticateAgainstAdWithCredentials.
    private final ActiveDirectoryService activeDirectoryService;
    private final ActiveDirectoryCredentialsMapper activeDirectoryCredentialsMapper;
    private final DirectoryDomainsService directoryDomainsService;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final LdapDirectoryConfigMapper ldapDirectoryConfigMapper;
    private final MessageSource messageSource;

    // Single constructor, so Spring injects every collaborator through it when creating the
    // @Component.
    public ActiveDirectoryConnectionResource(final ActiveDirectoryService activeDirectoryService,
                                             final ActiveDirectoryCredentialsMapper activeDirectoryCredentialsMapper,
                                             final DirectoryDomainsService directoryDomainsService,
                                             final LdapDirectoryConfigService ldapDirectoryConfigService,
                                             final LdapDirectoryConfigMapper ldapDirectoryConfigMapper,
                                             final MessageSource messageSource) {

        this.activeDirectoryService = activeDirectoryService;
        this.activeDirectoryCredentialsMapper = activeDirectoryCredentialsMapper;
        this.directoryDomainsService = directoryDomainsService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.ldapDirectoryConfigMapper = ldapDirectoryConfigMapper;
        this.messageSource = messageSource;
    }

    // Checks a stored configuration: it loads it by tenant and uuid, binds with the
    // configuration's own bind credentials, and answers with the text "true". A missing
    // configuration gives 404, and communication or binding failures give 500, because the stored
    // data is at fault rather than the request.
    @GET
    @Path("/configurations/{uuid}/connect")
    @Produces("text/plain")
    @Operation(summary = "Connect to Active Directory using the configuration's bind credentials")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Successful connection to Active Directory.",
                    content = @Content(
                            schema = @Schema(implementation = Boolean.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Resource not found."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "The server encountered an unexpected condition that prevented it from fulfilling the request."
            )
    })
    public CompletableFuture<Void> connectToActiveDirectory(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                    required = true,
                    description = "Id of the LDAP Directory Config."
            ) @PathParam("uuid") final UUID uuid) {

        log.info("Trying to establish a connection to Active Directory with LDAP Directory Config with uuid: ({}) and tenant: ({})", uuid, tenantId);
        // The lookup yields an Optional, so the next stage turns an empty result into
        // LdapDirectoryConfigNotFoundException, which the exceptionally stage maps to 404.
        return ldapDirectoryConfigService.get(tenantId, uuid)

                .thenApplyAsync(ldapDirectoryConfigOptional ->
                        ldapDirectoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(uuid))), executor)
                .thenAcceptAsync(ldapDirectoryConfig -> {
                    // connectToLdap returns nothing; success is only the absence of an exception,
                    // and the response line below runs only if the bind did not throw.
                    activeDirectoryService.connectToLdap(ldapDirectoryConfig);
                    // The body is the literal string "true"; failures never reach this line and
                    // are reported through the failure mapping instead.
                    ok().data(Boolean.TRUE.toString()).end(routingContext);
                }, executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Status.NOT_FOUND)
                        .withMapping(LdapDirectoryCommunicationFailureException.class, Status.INTERNAL_SERVER_ERROR)
                        .withMapping(LdapDirectoryBindingException.class, Status.INTERNAL_SERVER_ERROR)::fail);
    }

    // Tests an unsaved configuration sent in the body. It maps the body to a configuration for the
    // tenant, binds, then reads the directory's domains and returns their names. For example,
    // domains named a.local and b.local give a response listing "a.local" and "b.local".
    // Connection, binding and SSL mismatch failures give 400 because the caller supplied the
    // faulty settings, while a failed domain lookup after a good bind gives 500.
    @POST
    @Path("/configurations/testconnection")
    @Consumes("application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json")
    @Produces("application/vnd.vmware.vidm.usergroup.ldap.directory.domains.response+json")
    @Operation(summary = "Verifies that a connection to a given LDAP directory configuration can be established.")
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json",
                    schema = @Schema(implementation = LdapDirectoryConfigMedia.class))
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Successful connection to Active Directory.",
                    content = @Content(
                            schema = @Schema(implementation = LdapDirectoryDomainsResponseMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Resource not found."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "The server encountered an unexpected condition that prevented it from fulfilling the request."
            )
    })
    public CompletableFuture<Void> testConnectivityToActiveDirectory(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Nonnull @Valid final LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {

        // Only host and port are logged, so the bind password in the body stays out of the log.
        log.info("Trying to establish a connection to Active Directory hosted on: ({}:{})",
                ldapDirectoryConfigMedia.getDomainControllerHost(),
                ldapDirectoryConfigMedia.getDomainControllerPort());

        // Running the mapping inside supplyAsync means an exception from it fails the future and
        // reaches the exceptionally mapping, instead of escaping the method before any response is
        // written.
        return supplyAsync(() -> ldapDirectoryConfigMapper.toLdapDirectoryConfig(tenantId, ldapDirectoryConfigMedia), executor)
                .thenComposeAsync(ldapDirectoryConfig -> runAsync(
                        () -> activeDirectoryService.connectToLdap(ldapDirectoryConfig), executor)
                                .thenComposeAsync(ignored -> directoryDomainsService
                                        .getDomains(mapToConfigurationBasedOnType(ldapDirectoryConfig))
                                        .exceptionally(ex -> {
                                            // Domains are requested only after the runAsync bind
                                            // has completed normally, because thenComposeAsync
                                            // skips its function when the earlier stage failed;
                                            // this handler therefore sees only getDomains
                                            // failures.
                                            log.error("The domains retrieval for LDAP directory with id ({}) has failed.",
                                                    ldapDirectoryConfig.getUuid());
                                            // Throwing here keeps the stage failed but replaces
                                            // any cause with LdapDomainsRetrievalException built
                                            // from the base DN alone, which the mapping turns into
                                            // 500.
                                            throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(ldapDirectoryConfig.getBaseDN());
                                        }), executor)
                                .thenApplyAsync(directoryConfigurationDomains ->
                                    new LdapDirectoryDomainsResponseMedia().withDomains(directoryConfigurationDomains.getDomains()
                                            .stream()
                                            .map(Domain::getName)
                                            .collect(Collectors.toList())), executor)
                        , executor)

                .thenAcceptAsync(responseMedia ->
                        ok().type("application/vnd.vmware.vidm.usergroup.ldap.directory.domains.response+json").entity(responseMedia).end(routingContext),
                        executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(LdapDirectoryCommunicationFailureException.class, Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryBindingException.class, Status.BAD_REQUEST)
                        .withMapping(LdapDirectoryConfigurationSslMismatchException.class, Status.BAD_REQUEST)
                        .withMapping(LdapDomainsRetrievalException.class, Status.INTERNAL_SERVER_ERROR)::fail);
    }

    // Tests the configuration linked to a broker directory id for the tenant and answers "true" on
    // a successful bind. Unlike the uuid endpoint, this lookup yields the configuration itself
    // rather than an Optional. Not-found cases are therefore handled only by mapping
    // LdapDirectoryConfigNotFoundException and DirectoryNotFoundException to 404, while
    // communication and binding failures map to 500.
    @GET
    @Path("/configurations/testconnection")
    @Produces("text/plain")
    @Operation(summary = "Verifies that a connection to a given LDAP directory configuration can be established by directory id.")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Successful connection to Active Directory by filter.",
                    content = @Content(
                            schema = @Schema(implementation = Boolean.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Resource not found."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "The server encountered an unexpected condition that prevented it from fulfilling the request."
            )
    })
    public CompletableFuture<Void> testConnectivityToActiveDirectoryByFilter(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                    required = true,
                    description = "The broker directory id."
            ) @QueryParam("directoryId") @NotNull(message = DIRECTORY_ID_FILTER_REQUIRED) final UUID directoryId
    ) {

        log.info("Trying to establish a connection to Active Directory with directory Id {} and tenant id {}", directoryId, tenantId);
        // The bind runs on the executor; the following non-async thenAccept writes the response on
        // whichever thread completed the bind.
        return ldapDirectoryConfigService.getByBrokerDirectoryIdAndTenantId(directoryId, tenantId)
                .thenAcceptAsync(activeDirectoryService::connectToLdap, executor)
                .thenAccept(ignored -> ok().data(Boolean.TRUE.toString()).end(routingContext))
                .exceptionally(Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Status.NOT_FOUND)
                        .withMapping(DirectoryNotFoundException.class, Status.NOT_FOUND)
                        .withMapping(LdapDirectoryCommunicationFailureException.class, Status.INTERNAL_SERVER_ERROR)
                        .withMapping(LdapDirectoryBindingException.class, Status.INTERNAL_SERVER_ERROR)::fail);
    }

    // Checks user credentials rather than the configuration's own bind. It loads the
    // configuration, searches for the user by the configured search attribute, then binds as that
    // user's distinguished name with the supplied password. Both outcomes of the check are
    // returned as 200 responses: success carries the user's externalId, and failure carries a
    // localized message. Only a missing configuration (404) and communication failures (400)
    // become HTTP errors.
    @POST
    @Path("/configurations/{uuid}/authenticate")
    @Produces("application/vnd.vmware.vidm.usergroup.ldap.directory.authentication.response+json")
    @Consumes("application/vnd.vmware.vidm.usergroup.active.directory.credentials+json")
    @RequestBody(
            content = @Content(
                    mediaType = "application/vnd.vmware.vidm.usergroup.active.directory.credentials+json",
                    schema = @Schema(implementation = ActiveDirectoryCredentialsMedia.class)
            )
    )
    @Operation(summary = "Authenticate against Active Directory with user credentials")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "The provided credentials are valid.",
                    content = @Content(
                            schema = @Schema(implementation = LdapDirectoryAuthenticationResponseMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "An LDAP Directory Configuration UUID with the given UUID does not exist."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "The server encountered an unexpected condition that prevented it from fulfilling the request."
            )
    })
    @ServiceToken
    public CompletableFuture<Void> authenticateAgainstAdWithCredentials(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                    required = true,
                    description = "Id of the LDAP Directory Config."
            ) @PathParam("uuid") final UUID ldapDirectoryConfigUuid,
            final ActiveDirectoryCredentialsMedia activeDirectoryCredentialsMedia) {

        // This mapping runs on the calling thread before the future chain exists, so an exception
        // here propagates from the method rather than through the exceptionally mapping below.
        final ActiveDirectoryCredentials activeDirectoryCredentials = activeDirectoryCredentialsMapper.fromCredentialsMedia(activeDirectoryCredentialsMedia);
        // Logs only the configuration uuid and tenant; the credentials are never logged.
        log.info("Trying to connect and authenticate against Active Directory with LDAP Directory Config with uuid: ({}) and tenant: ({})", ldapDirectoryConfigUuid, tenantId);
        // As in connectToActiveDirectory, an empty Optional becomes
        // LdapDirectoryConfigNotFoundException and leads to 404.
        return ldapDirectoryConfigService.get(tenantId, ldapDirectoryConfigUuid)
                .thenApplyAsync(ldapDirectoryConfigOptional ->
                        ldapDirectoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(ldapDirectoryConfigUuid))), executor)

                .thenApplyAsync(ldapDirectoryConfig -> {
                    // Only user-not-found and binding exceptions are caught here, which turns a
                    // rejected login into a normal response. Other exceptions, such as
                    // communication failures, still fail the future and reach the status mapping.
                    try {
                        // The search presumably binds with the configuration's own bind
                        // credentials to find the user; it supplies the distinguished name that
                        // the second bind needs and the externalId returned on success.
                        final LdapUser ldapUser = activeDirectoryService.retrieveLdapUserByUserSearchAttribute(
                                ldapDirectoryConfig,
                                activeDirectoryCredentials
                        );

                        // Binding as the found user with the supplied password is the actual
                        // credential check; a wrong password surfaces as
                        // LdapDirectoryBindingException and is caught below.
                        activeDirectoryService.connectToLdap(
                                ldapDirectoryConfig
                                        .withBindDn(ldapUser.getDistinguishedName())
                                        .withBindDnPassword(activeDirectoryCredentials.getPassword())
                        );

                        // Success response, reached only when both the search and the user bind
                        // completed without throwing.
                        return new LdapDirectoryAuthenticationResponseMedia()
                                .withSuccess()
                                .withExternalId(ldapUser.getExternalId());

                    } catch (LdapDirectoryUserNotFoundException | LdapDirectoryBindingException e) {
                        // The exception message is used as the MessageSource code and its
                        // parameter values as arguments. If no message exists for that code, the
                        // default text "Unexpected error - " followed by the exception's toString
                        // is used. The locale is whatever LocaleContextHolder holds for the
                        // executor thread running this stage.
                        return new LdapDirectoryAuthenticationResponseMedia()
                                .withFailure()
                                .withErrorMessage(messageSource.getMessage(e.getMessage(), e.getParameters().values().toArray(),
                                        String.format("Unexpected error - %s", e), LocaleContextHolder.getLocale()));
                    }
                }, executor)
                .thenAcceptAsync(responseMedia ->
                        ok().type("application/vnd.vmware.vidm.usergroup.ldap.directory.authentication.response+json").entity(responseMedia).end(routingContext),
                        executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Status.NOT_FOUND)
                        .withMapping(LdapDirectoryCommunicationFailureException.class, Status.BAD_REQUEST)::fail);
    }
}
