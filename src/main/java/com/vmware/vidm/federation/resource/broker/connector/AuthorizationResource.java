/*
 * Handles an embedded login in which a user's directory credentials arrive as form fields on a
 * POST, alongside query parameters such as state. Credentials are normalized first. The chain then
 * validates the tenant, checks the credentials, loads the tenant's LDAP directory configurations
 * and resolves one for these credentials. That configuration is re-read by UUID, used to find the
 * user and then used to bind as that user with the supplied password. The outcome, success with an
 * external ID or failure with a localized message, is serialized to JSON and passed with the state
 * to the login event service, and the login response handler writes the result. Any exception
 * escaping the chain goes to the redirect handler.
 */
package com.vmware.vidm.federation.resource.broker.connector;

import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.federation.AuthenticationRedirectHandler;
import com.vmware.vidm.federation.resource.AbstractLoginResource;
import com.vmware.vidm.federation.resource.util.ValidationUtil;
import com.vmware.vidm.federation.utils.DomainUtils;
import com.vmware.vidm.federation.utils.JsonParser;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryAuthenticationResponseMedia;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBindingException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryUserNotFoundException;
import com.vmware.vidm.usergroup.service.broker.connector.ActiveDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component("authorizationResourceFederation")
@Validated
@Path("/ldap/authorize")
@TokenValidationEnabled
@Tags({
    @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
    @Tag(
            name = "authorization",
            description = "The endpoint that authorizes a user from an Active Directory")
})
public class AuthorizationResource extends AbstractLoginResource {

    // Logs the normalized user identifier and tenant of each attempt; the password is not passed
    // to it.
    private static final Logger log = LoggerFactory.getLogger(AuthorizationResource.class);

    // Supplies the tenant's directory configurations, chooses one for the given credentials and
    // re-reads the chosen one by UUID.
    private final LdapDirectoryConfigService ldapDirectoryConfigService;

    // Checks the built credentials before any directory work. Its return value is discarded, so
    // only an exception from it affects the flow.
    private final ValidationUtil validationUtil;

    // Receives any exception that reaches the end of the authorize chain, together with the state
    // and the raw, un-normalized user identifier.
    private final AuthenticationRedirectHandler authenticationRedirectHandler;

    // Finds the user in the chosen directory and performs the bind that checks the password.
    private final ActiveDirectoryService activeDirectoryService;

    // Turns the key carried by a user-not-found or bind exception into a message in the current
    // locale.
    private final MessageSource messageSource;

    // All five collaborators come in through this constructor and are kept in final fields.
    @Autowired
    public AuthorizationResource(
            LdapDirectoryConfigService ldapDirectoryConfigService,
            ValidationUtil validationUtil,
            AuthenticationRedirectHandler authenticationRedirectHandler,
            ActiveDirectoryService activeDirectoryService,
            MessageSource messageSource) {

        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.validationUtil = validationUtil;
        this.authenticationRedirectHandler = authenticationRedirectHandler;
        this.activeDirectoryService = activeDirectoryService;
        this.messageSource = messageSource;
    }

    // Form-encoded request: userIdentifier, password and domain come from the body, while
    // client_id, state and nonce come from the query string. state is limited to 2048 characters
    // and nonce to 1024, each with its own message key. client_id is checked against a 256 limit
    // and the listed character set.
    @POST
    @SkipReadOnly
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces
    @RequestBody(
            content =
                    @Content(
                            mediaType = MediaType.APPLICATION_FORM_URLENCODED,
                            schema = @Schema(implementation = MediaType.class)))
    @Operation(
            summary = "Endpoint to authorize the user against an Active Directory ",
            description =
                    "This is the starting point of the Embedded flow to authenticate end users from your application.")
    @ApiResponse(
            responseCode = "200",
            description = "The authorization request was successful.",
            content = @Content(schema = @Schema(implementation = Response.class)))
    @ResponseTimeMonitored(apiUseCase = "login")
    @Trace(useCase = "login")
    public CompletableFuture<Void> authorize(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                            description =
                                    "This is the identifier of the OAuth 2.0 client that was registered in Identity Broker.",
                            required = true,
                            example = "Example_AppID")
                    @QueryParam("client_id")
                    @Valid
                    @AllowedCharConstraint(
                            max = 256,
                            allowedCharPattern = "a-zA-Z0-9\\-_.@",
                            message = "oauth2.client.invalid.id")
                    final String clientId,
            @Parameter(
                            description =
                                    "A random string that your application generates and that will be sent back as a parameter during the URI redirection.",
                            example = "5aPY-C1JSeyTiUPWV_DLDw")
                    @QueryParam("state")
                    @Valid
                    @Size(max = 2048, message = "state.invalid.length")
                    final String state,
            @Parameter(
                            description =
                                    "String value used to associate a Client session with an ID Token, and to mitigate replay attacks. The value is passed through unmodified from the Authentication Request to the ID Token. If present in the ID Token, Clients MUST verify that the nonce Claim Value is equal to the value of the nonce parameter sent in the Authentication Request. If present in the Authentication Request, Authorization Servers MUST include a nonce Claim in the ID Token with the Claim Value being the nonce value sent in the Authentication Request. Authorization Servers SHOULD perform no other processing on nonce values used. The nonce value is a case sensitive string.")
                    @QueryParam("nonce")
                    @Valid
                    @Size(max = 1024, message = "nonce.invalid.length")
                    final String nonce,
            @Parameter(hidden = true) @FormParam("userIdentifier") final String userIdentifier,
            @Parameter(hidden = true) @FormParam("password") final String password,
            @Parameter(hidden = true) @FormParam("domain") final String domain) {

        // Normalization happens before anything asynchronous, so the log line, validation and
        // directory lookups all see the normalized identifier and domain.
        ActiveDirectoryCredentials activeDirectoryCredentials =
                buildActiveDirectoryCredentials(userIdentifier, password, domain);
        log.info(
                "Trying to authenticate user with user identifier ({}) in tenant ({})",
                activeDirectoryCredentials.getUserIdentifier(),
                tenantId);

        // Tenant validation starts the chain; its result is ignored, and every later stage runs
        // only if it succeeds. An exception in any stage skips the rest and lands in
        // exceptionally. The directory stages are nested inside one thenCompose so that the
        // resolved pair stays in scope. Its left side supplies the UUID used to fetch the
        // configuration again, and an empty Optional from that fetch fails with
        // LdapDirectoryConfigNotFoundException carrying that UUID as a string. Most stages are
        // Async on the executor, so the blocking directory calls stay off the calling thread.
        return tenantValidationService
                .validateTenant(tenantId)
                .thenApply(
                        (ignored) ->
                                validationUtil.validatedActiveDirectoryCredentialsMedia(
                                        activeDirectoryCredentials))
                .thenComposeAsync(ignored -> ldapDirectoryConfigService.getAll(tenantId), executor)
                .thenCompose(
                        ldapDirConfigList ->
                                ldapDirectoryConfigService
                                        .resolveLdapDirectoryConfig(
                                                (ldapDirConfigList),
                                                activeDirectoryCredentials,
                                                tenantId)
                                        .thenComposeAsync(
                                                (directoryConfig) ->
                                                        ldapDirectoryConfigService
                                                                .get(
                                                                        tenantId,
                                                                        directoryConfig
                                                                                .getLeft()
                                                                                .getUuid())
                                                                .thenApplyAsync(
                                                                        ldapDirectoryConfigOptional ->
                                                                                ldapDirectoryConfigOptional
                                                                                        .orElseThrow(
                                                                                                () ->
                                                                                                        LdapDirectoryConfigNotFoundException
                                                                                                                .withId(
                                                                                                                        String
                                                                                                                                .valueOf(
                                                                                                                                        directoryConfig
                                                                                                                                                .getLeft()
                                                                                                                                                .getUuid()))),
                                                                        executor)
                                                                .thenApplyAsync(
                                                                        ldapDirectoryConfig -> {
                                                                            // Only user-not-found and bind exceptions are caught
                                                                            // here. They become a failure response that still
                                                                            // goes through login event processing. Any other
                                                                            // exception from these calls fails the stage and
                                                                            // reaches the redirect handler instead.
                                                                            try {
                                                                                // The user is looked up first because the bind below
                                                                                // needs that user's distinguished name, not the
                                                                                // identifier that was typed in.
                                                                                LdapUser ldapUser =
                                                                                        activeDirectoryService
                                                                                                .retrieveLdapUserByUserSearchAttribute(
                                                                                                        ldapDirectoryConfig,
                                                                                                        activeDirectoryCredentials);
                                                                                // Binding as the found user with the supplied
                                                                                // password is the password check itself. If the bind
                                                                                // throws LdapDirectoryBindingException, the catch
                                                                                // below reports a failure instead of success.
                                                                                activeDirectoryService
                                                                                        .connectToLdap(
                                                                                                ldapDirectoryConfig
                                                                                                        .withBindDn(
                                                                                                                ldapUser
                                                                                                                        .getDistinguishedName())
                                                                                                        .withBindDnPassword(
                                                                                                                activeDirectoryCredentials
                                                                                                                        .getPassword()));

                                                                                // Success carries the directory user's external ID
                                                                                // on to the login event service inside the
                                                                                // serialized JSON.
                                                                                return new LdapDirectoryAuthenticationResponseMedia()
                                                                                        .withSuccess()
                                                                                        .withExternalId(
                                                                                                ldapUser
                                                                                                        .getExternalId());
                                                                            } catch (
                                                                                    LdapDirectoryUserNotFoundException
                                                                                            | LdapDirectoryBindingException
                                                                                                    e) {
                                                                                // The exception's message serves as the message key
                                                                                // and its parameter values as arguments. If no
                                                                                // message exists for that key, the text "Unexpected
                                                                                // error - " followed by the exception's string form
                                                                                // is used instead, in the locale taken from
                                                                                // LocaleContextHolder.
                                                                                return new LdapDirectoryAuthenticationResponseMedia()
                                                                                        .withFailure()
                                                                                        .withErrorMessage(
                                                                                                messageSource
                                                                                                        .getMessage(
                                                                                                                e.getMessage(),
                                                                                                                e
                                                                                                                        .getParameters()
                                                                                                                        .values()
                                                                                                                        .toArray(),
                                                                                                                String
                                                                                                                        .format(
                                                                                                                                "Unexpected error - %s",
                                                                                                                                e),
                                                                                                                LocaleContextHolder
                                                                                                                        .getLocale()));
                                                                            }
                                                                        },
                                                                        executor),
                                                executor))
                .thenComposeAsync(
                        authenticationResponse ->
                                getRequestContext(routingContext)
                                        .thenComposeAsync(
                                                requestContext ->
                                                        loginEventService.processEmbeddedResponse(
                                                                tenantId,
                                                                requestContext,
                                                                state,
                                                                JsonParser
                                                                        .writeObjectAsJsonString(
                                                                                authenticationResponse)),
                                                executor)
                                        .thenComposeAsync(
                                                loginResponse ->
                                                        loginResponseHandler.handle(
                                                                routingContext, loginResponse),
                                                executor),
                        executor)
                .exceptionally(
                        ex ->
                                authenticationRedirectHandler.handleExceptionsAndRedirectIfNeeded(
                                        ex,
                                        routingContext,
                                        requestContextHelper.getRequestContext(routingContext),
                                        tenantId,
                                        state,
                                        userIdentifier));
    }

    // Builds the credentials from the raw form fields; only the identifier and domain pass through
    // normalization.
    private ActiveDirectoryCredentials buildActiveDirectoryCredentials(
            final String userIdentifier, final String password, final String domain) {

        // The identifier and domain are normalized together in one call. The pair's left side
        // becomes the identifier and its right side the domain.
        Pair<String, String> normalizedDomain =
                DomainUtils.normalizeDomain(userIdentifier, domain);

        // A new credentials object is filled per request. The password is copied unchanged, and
        // the other two fields come from the pair.
        ActiveDirectoryCredentials activeDirectoryCredentials = new ActiveDirectoryCredentials();
        activeDirectoryCredentials.setPassword(password);
        activeDirectoryCredentials.setUserIdentifier(normalizedDomain.getLeft());
        activeDirectoryCredentials.setDomain(normalizedDomain.getRight());

        return activeDirectoryCredentials;
    }
}
