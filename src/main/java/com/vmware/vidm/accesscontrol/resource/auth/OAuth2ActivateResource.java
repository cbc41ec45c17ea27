/*
 * Serves two POST endpoints under /acs for OAuth2 clients: one turns an activation code into
 * client credentials, and the other issues a new activation token for a named client. Both first
 * turn the request tenant id into a tenant name with tenantAliasService. Both then run a chain of
 * CompletableFuture stages on the inherited executor: call the activation service, call
 * deleteFromCache with the client's cache key, and write a 200 response. The response is written
 * straight to the RoutingContext inside the chain, so each endpoint returns a Void future.
 * Exceptions are caught in exceptionally and mapped to HTTP statuses per exception type.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.OAuth2ClientActivationService;
import com.vmware.vidm.accesscontrol.TenantAliasService;
import com.vmware.vidm.accesscontrol.auth.OAuth2ActivationTokenMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientActivationMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ActivationTokenException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ActivationMapper;
import com.vmware.vidm.accesscontrol.model.ActivationToken;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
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

import jakarta.annotation.security.PermitAll;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Resource implementing OAuth2 client activation endpoints.
 */
@Profile("authz")
@Component
@Path("/acs")
@Trace(useCase = "oauth2_activate")
@Tags(
        value = {
            @Tag(name = "oauth2Admin",  description = "Endpoints for managing OAuth 2.0 clients."),
            @Tag(name = "mobile",  description = "OAuth2 client activation endpoint.")
        }
)
@Validated
public class OAuth2ActivateResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(OAuth2ActivateResource.class);

    // Package-private, unlike the other injected fields, so it stays reachable from the same
    // package.
    @Autowired
    OAuth2ActivationMapper oAuth2ActivationMapper;

    @Autowired
    private OAuth2ClientActivationService oAuth2ClientActivationService;

    @Autowired
    private AccessControlUriHelper uriHelper;

    @Autowired
    private TenantAliasService tenantAliasService;

    /**
     * API to perform an activation of a given OAuth2 client using the activation token.
     * The activation token is exchanged for the client ID and client secret.
     */
    @POST
    @Path("/activate")
    @Consumes({"text/plain", "*/*"})
    @Produces({"*/*"})
    @Operation(
            description = "Activate an OAuth2 client by exchanging an activation code for a client ID and client secret.")
    @RequestBody(
            required = true,
            content = {@Content(
                    mediaType = "text/plain",
                    schema = @Schema(type = "string")
            ), @Content(
                    mediaType = "*/*",
                    schema = @Schema(type = "string")
            )})
        @ApiResponses(
            value = {@ApiResponse(
                    responseCode = "200",
                    description = "Returns the client_id and client_secret for the OAuth2 Client.",
                    content = @Content(mediaType = "*/*", schema = @Schema(implementation = OAuth2ClientActivationMedia.class))
            ),@ApiResponse(
                    responseCode = "400",
                    description = "Activation code is invalid or not specified."
            )}
    )

    @PermitAll
    public CompletableFuture<Void> activateOAuth2Client(@Parameter(hidden = true) final RoutingContext routingContext,
                      @Parameter(hidden = true) @TenantId final String requestTenantId,
                      @Parameter(description = "the activation code",
                            required = true) @Valid @NotBlank(message = "activation.code.invalid")
                      @Size(max = 1024,
                             message = "activation.code.invalid")
                              String activationCode) {
        // Every later step uses the resolved name, not the raw request value: the tenant check
        // against the token, the service call and the cache key.
        final String tenantId  =tenantAliasService.fetchTenantName(requestTenantId);
        log.info("Activate Endpoint : Tenant ID : {}", tenantId);

        // Validation is the first stage, so a code that is malformed or belongs to another tenant
        // throws before the service is called. ActivationTokenException is mapped to 400 and
        // OAuth2ClientNotFoundException to 404. Only the OTA fragment, not the full code, reaches
        // the activation service.
        return CompletableFuture.supplyAsync(() -> validateActivationToken(tenantId, activationCode), executor)
                .thenComposeAsync(otaFragment -> oAuth2ClientActivationService.activateOAuth2Client(tenantId, otaFragment), executor)
                .thenApplyAsync(oAuth2Client -> {
                    // The client id is only known once activation returns, so the cache key is
                    // built from the returned client. deleteFromCache runs before mapping, so it
                    // has been called before the 200 is written.
                    deleteFromCache(tenantId, OAuth2InternalClientResource.buildCacheKey(tenantId, oAuth2Client.getClientId()));
                    // The mapped media is the entity of the client-activation-details response
                    // sent in the next stage.
                    return oAuth2ActivationMapper.toMedia(oAuth2Client);
                }, executor)
                .thenAccept(oAuth2ActivationMedia -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.clientactivationdetails+json")
                        .entity(oAuth2ActivationMedia).end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ActivationTokenException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * API to create an oauth2 activation token for an existing oauth2 client.
     */
    @POST
    @Path("/generateActivationToken/{id}")
    @Produces("application/vnd.vmware.horizon.manager.oauth2activationToken+json")
    @Operation(summary = "Generate and update activation token for an existing oauth2 client")
    @ApiResponses(
        value = {@ApiResponse(
            responseCode = "200",
            description = "Returns the client_id and client_secret for the OAuth2 Client.",
            content = @Content(mediaType = "application/vnd.vmware.horizon.manager.oauth2activationToken+json",
                          schema = @Schema(implementation = OAuth2ActivationTokenMedia.class))
        ),@ApiResponse(
            responseCode = "400",
            description = "Activation code is invalid or not specified."
        ),@ApiResponse(
            responseCode = "404",
            description = "OAuth 2 client not Found."
        ), @ApiResponse(
            responseCode = "409",
            description =  "OAuth2 client exists."
        )}
    )
    @ServiceToken
    public CompletableFuture<Void> generateActivationToken(@Parameter(hidden = true) final RoutingContext routingContext,
                                              @Parameter(hidden = true) @TenantId final String requestTenantId,
                                              @Parameter(description = "OAuth 2.0 Client identifier", example =
                                                        "\"my-auth-grant-client1\"",
                                                        required = true) @PathParam("id") final String clientId) {

        // Resolved as in activateOAuth2Client, so the service call and the cache key use the
        // tenant name rather than the request value.
        final String tenantId  =tenantAliasService.fetchTenantName(requestTenantId);

        // The activation URL is built from the incoming request by uriHelper and handed to the
        // service along with the client id and tenant. The service then returns the generated
        // token that this endpoint sends back.
        return CompletableFuture.supplyAsync(() -> uriHelper.getOauth2ClientActivationUri(routingContext), executor)
                .thenComposeAsync(activationUrl -> oAuth2ClientActivationService.generateOAuth2ActivationSecretForOAuth2Client(clientId, tenantId, activationUrl), executor)
                .thenAcceptAsync(activationToken -> {
                    // The cache key here comes straight from the path client id, since the service
                    // result is only the token.
                    deleteFromCache(tenantId, OAuth2InternalClientResource.buildCacheKey(tenantId, clientId));
                    // The token is wrapped in OAuth2ActivationTokenMedia so it matches the
                    // oauth2activationToken media type declared by @Produces.
                    OAuth2ActivationTokenMedia oAuth2ActivationMedia = new OAuth2ActivationTokenMedia(activationToken);
                    com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.horizon.manager.oauth2activationToken+json")
                            .entity(oAuth2ActivationMedia).end((routingContext));

                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ActivationTokenException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)::fail);

    }

    // Parses the raw activation code into an ActivationToken and checks that the token's tenant id
    // matches the resolved tenant, ignoring case. It returns the OTA fragment the activation
    // service needs. It runs inside supplyAsync, so its exception completes the future
    // exceptionally instead of escaping the endpoint method.
    private String validateActivationToken(@TenantId String tenantId, String activationCode) {
        ActivationToken activationToken = TokenUtil.getActivationTokenFromString(activationCode);
        // StringUtils.equalsIgnoreCase treats "acme" and "ACME" as equal. It treats two nulls as
        // equal and a single null as unequal. So a token for tenant "other" presented to tenant
        // "acme" is rejected.
        if (!StringUtils.equalsIgnoreCase(tenantId, activationToken.getTenantId())) {
            log.error("Tenant ID in the activation token : {}, does not match the current tenant : {}.", activationToken.getTenantId(), tenantId);
            // Both ids are logged before throwing, so a mismatch can be traced while the caller
            // gets only the invalid-code error.
            throw ActivationTokenException.forInvalidActivationCode();
        }
        // Only the OTA part of the token goes on; the tenant id has already served its purpose
        // here.
        return activationToken.getOta();
    }
}
