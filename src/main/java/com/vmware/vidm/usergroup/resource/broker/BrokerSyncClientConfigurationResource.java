/*
 * Exposes a directory's sync client configuration over REST under one path, with a POST that
 * issues new credentials and a GET that reads the current configuration. Both handlers return a
 * future that finishes by writing the HTTP response to the Vert.x routing context, so neither
 * returns a body itself. Each request flows the same way: the request media is converted by the
 * mapper to a domain object, passed to the service with the tenant and directory ID, and the
 * service result is mapped back to media with the routing context. Failures are turned into status
 * codes by an exception-to-status mapping at the end of each chain.
 */
package com.vmware.vidm.usergroup.resource.broker;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.BrokerSyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.BrokerSyncClientConfigurationMapper;
import com.vmware.vidm.usergroup.model.exceptions.acs.InvalidOAuth2TokenMediaException;
import com.vmware.vidm.usergroup.model.exceptions.acs.OAuth2ClientNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationMoreThanOneFoundException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.exception.InvalidBrokerSyncClientActionException;
import com.vmware.vidm.usergroup.service.broker.BrokerSyncClientConfigurationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The API Resource for managing the broker sync client generation
 **/
@Component
@Path("/usergroup/broker/directories/{id}/sync-client")
@RolesAllowed("admin")
@Validated
@Tags({
        // These three tags group both endpoints in the generated OpenAPI documentation. The
        // class-level admin role and validation apply to both the POST and the GET handler.
        @Tag(name = "administration", description = "Identity Broker API management endpoints"),
        @Tag(name = "directories", description = "Endpoints for managing directory configurations"),
        @Tag(name = "sync-client", description = "Endpoints for directory sync client operations")
})
public class BrokerSyncClientConfigurationResource extends AbstractBaseResource implements BrokerSecuritySchemes {

    // The only accepted value of the action query parameter on the POST; any other value,
    // including an absent one, is rejected with 400.
    private static final String ACTION_GENERATE_CREDENTIALS = "generate_credentials";

    // Converts request media into the domain object the service expects, and converts the service
    // result back into media. The media conversion also takes the routing context.
    @Autowired
    private BrokerSyncClientConfigurationMapper brokerSyncClientConfigurationMapper;

    // Performs credential generation and configuration lookup. Both return futures, which the
    // handlers chain instead of blocking on.
    @Autowired
    private BrokerSyncClientConfigurationService brokerSyncClientConfigurationService;


    /**
     * Generates a token or client credentials for directory sync client.
     * <p>
     * http request: POST
     * resource: /usergroup/broker/directories/{id}/sync-client
     * request input: BrokerSyncClientConfigurationMedia
     * request output: BrokerSyncClientConfigurationMedia
     * return status success: 200
     * return status failure: 400, 404, 409
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json")
    @Produces("application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json")
    @Operation(
            summary = "Generate credentials for a sync client",
            description = "This endpoint is responsible for generating credentials for a sync client, "
                    + "returning the new credentials and invalidating the previous ones. "
                    + "The sync client credentials are either a long-lived access token when generate_token is set to true"
                    + " or a client id and secret when generate_token is set to false.",
            security = {
                    @SecurityRequirement(name = "admin")
            }
    )
    @ProtectedApi(resource = "vrn:dm:*", actions = "dm:manageEnterpriseDirectory")
    @RequestBody(content = @Content(
            mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json",
            schema = @Schema(implementation = BrokerSyncClientConfigurationMedia.class),
            examples = @ExampleObject(
                    name = "token_flow",
                    value = "{\n"
                            + "    \"generate_token\": true,"
                            + "    \"token_ttl\": 1800}")
    ))
    @ApiResponses({
            // These documented codes cover 200, 400, 404 and 409. The failure mapping in the
            // handler also sends two OAuth2-related exceptions to 500, which are not listed here.
            @ApiResponse(responseCode = "200",
                    description = "Sync client's credentials were successfully generated.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json",
                            schema = @Schema(implementation = BrokerSyncClientConfigurationMedia.class))
            ),
            @ApiResponse(responseCode = "400",
                    description = "Invalid parameters for the generate credentials request."),
            @ApiResponse(responseCode = "404",
                    description = "The sync client configuration was not found."),
            @ApiResponse(responseCode = "409",
                    description = "More than one sync client configuration for the directory were found.")
    })
    public CompletableFuture<Void> generateCredentialsForSyncClient(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "The ID of the directory")
            @PathParam("id")
            UUID directoryId,
            @Parameter(required = true, description = "Requested action. Allowed values are [\"generate_credentials\"]")
            @QueryParam("action")
            String action,
            @Valid
            BrokerSyncClientConfigurationMedia brokerSyncClientConfigurationMedia
    ) {
        // The action check runs inside runAsync on executor rather than directly in the method. A
        // bad action therefore surfaces as a failed future handled by the exceptionally stage,
        // instead of as an exception thrown out of the handler. Because the check is the first
        // stage, a rejected request never reaches the mapper or the service. The chain is:
        // validate, map media to domain, generate through the service, map back with the routing
        // context, then write 200 with the vendor media type.
        return CompletableFuture.runAsync(() -> {
                    // Calling equals on the constant, not on action, lets a missing query
                    // parameter (null) take the same rejection path without a
                    // NullPointerException. For example, action=generate_token fails here, while
                    // action=generate_credentials passes.
                    if (!ACTION_GENERATE_CREDENTIALS.equals(action)) {
                        // This exception is mapped to BAD_REQUEST in the failure handler below, so
                        // the client gets 400 naming the expected action.
                        throw InvalidBrokerSyncClientActionException.withExpectedAction(ACTION_GENERATE_CREDENTIALS);
                    }
                }, executor)
                .thenApply(ignored -> brokerSyncClientConfigurationMapper
                        .fromBrokerSyncClientConfigurationMedia(brokerSyncClientConfigurationMedia))
                .thenCompose(brokerGenerateSyncClient -> brokerSyncClientConfigurationService.generateCredentialsForSyncClient(
                                routingContext,
                                tenantId,
                                directoryId,
                                brokerGenerateSyncClient))
                .thenApply(brokerDirectory -> brokerSyncClientConfigurationMapper.toBrokerSyncClientConfigurationMedia(
                        routingContext,
                        brokerDirectory))
                .thenAccept(brokerGenerateSyncClientMediaResult -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json")
                        .entity(brokerGenerateSyncClientMediaResult).end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(InvalidBrokerSyncClientActionException.class, Response.Status.BAD_REQUEST)
                        .withMapping(SyncClientConfigurationNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(SyncClientConfigurationMoreThanOneFoundException.class, Response.Status.CONFLICT)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(InvalidOAuth2TokenMediaException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    // Same path as the POST, but read-only. It requires the dm:read action rather than
    // dm:manageEnterpriseDirectory, while still falling under the class-level admin role.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json")
    @Operation(
            summary = "Get a directory sync client configuration",
            description = "This endpoint is responsible retrieving the configuration of the directory sync client.",
            security = {
                    @SecurityRequirement(name = "admin")
            }
    )
    @ProtectedApi(resource = "vrn:dm:*", actions = "dm:read")
    @ApiResponses({
            // The example shows the shape of a combined response, with links, token fields, client
            // ID and the generate_token and token_ttl settings. Its values are illustrative
            // documentation only.
            @ApiResponse(responseCode = "200",
                    description = "Successfully fetched directory sync client configuration.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json",
                            schema = @Schema(implementation = BrokerSyncClientConfigurationMedia.class),
                            examples = @ExampleObject(
                                    name = "combined_response",
                                    value = "{\n"
                                            + "    \"_links\": {\n"
                                            + "        \"self\": {\n"
                                            + "            \"href\": \"https://example.com/path-to-self\"\n"
                                            + "        }\n"
                                            + "    },\n"
                                            + "    \"access_token\": \"eyL2rZYkByKGF4ZdTFWwiKueWyQRRiM5QvE9ojcgNZtB00xcfPD1a\","
                                            + "    \"access_token_expire_in\": 21599,"
                                            + "    \"client_id\": \"UhYRj1PAqbYz15qrzam7G1W8rOm8kkPi\",\n"
                                            + "    \"generate_token\": true,\n"
                                            + "    \"token_ttl\": 1800\n"
                                            + "}")
                    )),
            @ApiResponse(responseCode = "404",
                    description = "The sync client configuration for the directory was not found."),
            @ApiResponse(responseCode = "409",
                    description = "More than one sync client configuration were found for the directory.")
    })
    public CompletableFuture<Void> getDirectorySyncClientById(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "The ID of the directory")
            @PathParam("id")
            UUID directoryId
    ) {
        // Unlike the POST, nothing is validated before the service call, so the chain starts
        // directly from the service future and does no executor hop. Only the not-found and
        // more-than-one-found exceptions are mapped, to 404 and 409.
        return brokerSyncClientConfigurationService.getSyncClient(tenantId, directoryId)
                .thenApply(brokerSyncClientConfiguration -> brokerSyncClientConfigurationMapper.toBrokerSyncClientConfigurationMedia(
                        routingContext,
                        brokerSyncClientConfiguration))
                .thenAccept(brokerRenewSyncClientMediaResult -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json")
                        .entity(brokerRenewSyncClientMediaResult).end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(SyncClientConfigurationMoreThanOneFoundException.class, Response.Status.CONFLICT)
                        .withMapping(SyncClientConfigurationNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }
}
