/*
 * Serves a paged list of emergency OAuth2 clients for a tenant, each paired with its access token
 * details, through a single GET endpoint. The request builds page info from the query parameters,
 * asks OAuth2ClientService for that page of EMERGENCY-type clients, and turns each client into a
 * media item. It then fetches the tenant's emergency client tokens and copies token fields onto
 * the item whose client UUID matches. The stages run asynchronously on the executor, and the
 * finished list is written to the routing context. An InvalidPageInfoException anywhere in the
 * chain is answered with 400 Bad Request.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.BrokerEmergencyClientTokenList;
import com.vmware.vidm.accesscontrol.auth.BrokerEmergencyClientTokenMedia;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.model.ClientType;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.BrokerSecuritySchemes;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.token.datastore.model.Token;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * API for Broker Emergency Client tokens
 */
@Component
@Trace(useCase = "emergency_client")
@Path("/acs/broker/emergency-clients/tokens")
@Tags({ @Tag(name = "administration", description = "Identity Broker API management endpoints"),
        @Tag(name = "emergencyClientToken", description = "Endpoints for listing emergency client tokens") })
@Validated
public class BrokerEmergencyClientTokenResource extends AbstractBaseResource implements BrokerSecuritySchemes {

    // Source of both the client page and the token list, which the handler joins by client UUID.
    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    // Requires tnts:read on any tenant resource. The answer goes out through the routing context,
    // and the returned future completes with no value once the response has been ended or the
    // failure handled. The defaults ask for page 1 with 20 items.
    @GET
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.broker.emergency.client.token.list+json")
    @Operation(summary = "List emergency client access tokens",
        description = "This endpoint is to list existing emergency client access tokens. Returns a summary for each emergency client access token.",
        security = @SecurityRequirement(name = "admin"))
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "emergency client access tokens returned successfully.",
        content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.emergency.client.token.list+json",
                           schema = @Schema(implementation = BrokerEmergencyClientTokenList.class))),
            @ApiResponse(responseCode = "400", description = "Invalid starting index or page size.") })
    @ProtectedApi(resource = "vrn:tnts:*",
        actions = "tnts:read")
    public CompletableFuture<Void> getAllEmergencyClientAccessTokens(@Parameter(hidden = true) final RoutingContext routingContext,
                                                                     @Parameter(hidden = true) @TenantId final String tenantId,
                                                                     @Parameter(description = "The index of the page. Pages start with index 1.", example = "1",
                                                                         schema = @Schema(defaultValue = "1")) @QueryParam(
                                                                         "start_index") @DefaultValue(
                                                                             "1") Integer startIndex,
                                                                     @Parameter(description = "Number of results per page.", example = "50",
                                                                         schema = @Schema(defaultValue = "20")) @QueryParam(
                                                                             "page_size") @DefaultValue(
                                                                                 "20") Integer pageSize) {

        // Building PageInfo inside the first stage means any exception it throws completes the
        // future exceptionally and reaches the handler below instead of escaping the method.
        return CompletableFuture.supplyAsync(() -> {
            return new PageInfo().withStart(startIndex).withSize(pageSize);
        }, executor).thenComposeAsync(pageInfo -> {
            // The client type is passed as the enum's string form, and the page info limits which
            // clients come back.
            return oAuth2ClientService
                .getOAuth2ClientsByClientType(ClientType.EMERGENCY.toString(), tenantId, Optional.of(pageInfo));
        }, executor).thenComposeAsync(oAuth2ClientPage -> {
            // Each client on the page becomes one media item carrying client fields only; token
            // fields are filled in by the next stage.
            final List<BrokerEmergencyClientTokenMedia> mediaList = oAuth2ClientPage.getElements().stream().map(client -> {
                final BrokerEmergencyClientTokenMedia media = new BrokerEmergencyClientTokenMedia();
                // Seconds are converted to whole minutes with truncation, so a TTL of 5400 seconds
                // gives 90 and one of 119 seconds gives 1.
                media.setAccessTokenTtl((int) TimeUnit.SECONDS.toMinutes(client.getAccessTokenTTL()));
                media.setClientId(client.getClientId());
                media.setClientDisplayName(client.getDisplayName());
                media.setClientDescription(client.getDescription());
                media.setClientUuid(client.getUuid().toString());
                return media;
            }).toList();

            // Tokens are fetched for the whole tenant rather than for the page, so the loop below
            // keeps only tokens whose client is on this page.
            return oAuth2ClientService.fetchEmergencyClientAccessTokens(tenantId).thenApply(emergencyClientAccessTokens -> {

                // The map holds the same media objects as mediaList, so updating an entry here
                // changes the returned items. Indexing by UUID string makes each token lookup a
                // single map access.
                final Map<String, BrokerEmergencyClientTokenMedia> mediaByClientUuid = new HashMap<>();
                for (final BrokerEmergencyClientTokenMedia media : mediaList) {
                    mediaByClientUuid.put(media.getClientUuid(), media);
                }

                // A token with no client ID, or whose client is not on this page, is skipped. If
                // several tokens name the same client, the last one iterated overwrites the
                // earlier values. Clients with no token keep their token fields unset.
                for (final Token token : emergencyClientAccessTokens) {
                    if (token.getOauthClientId() == null) {
                        continue;
                    }
                    final String clientUuid = token.getOauthClientId().toString();
                    final BrokerEmergencyClientTokenMedia media = mediaByClientUuid.get(clientUuid);
                    if (media == null) {
                        continue;
                    }
                    media.setTokenId(token.getTokenId());
                    media.setExpirationDate(token.getExpires());
                    media.setCreatedDate(token.getCreatedDate());
                    // Status is computed against the current UTC time at request time. An
                    // expiry exactly equal to now counts as EXPIRED.
                    media.setTokenStatus(token.getExpires().isAfter(LocalDateTime.now(ZoneOffset.UTC)) ? "ACTIVE"
                        : "EXPIRED");
                }

                // The total count is the size of this page's item list, while the page count,
                // number and size come from the client page. The URIs are built against the
                // endpoint path.
                return new BrokerEmergencyClientTokenList().withTotalCount(mediaList.size())
                    .withTotalPages(oAuth2ClientPage.getTotalPages()).withPageNumber(oAuth2ClientPage.getPageNumber())
                    .withPageSize(oAuth2ClientPage.getPageSize())
                    .buildUris("/acs/broker/emergency-clients/tokens").withItems(mediaList);
            });

        }, executor).thenAccept(media -> {
            // Runs on the thread that completed the previous stage and ends the HTTP response with
            // the list as its entity.
            com.vmware.vidm.common.vertx.Response.ok()
                .type("application/vnd.vmware.horizon.manager.accesscontrol.broker.emergency.client.token.list+json").entity(media).end(routingContext);
        }).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)::fail);
    }
}
