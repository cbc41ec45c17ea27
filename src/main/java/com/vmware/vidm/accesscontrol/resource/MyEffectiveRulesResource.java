/*
 * Serves the caller's own effective access rules over an async chain that runs each stage on the
 * shared executor: it reads the auth token from the routing context, rejects unsupported principal
 * types, asks EffectiveRulesService for that tenant's rules for the token, maps them to media and
 * writes the response. Any failure in the chain is turned into an error response, with two
 * exception types given specific HTTP statuses.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.RulesUnsupportedSubjectType;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesMapper;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Tag(name = "rules")
@Path("/acs/rules/me")
public class MyEffectiveRulesResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(MyEffectiveRulesResource.class);
    /**
     * Principal type the token must match; "SERVICE" is the only other type accepted, and it is
     * written inline.
     */
    public static final String USER = "USER";

    @Autowired
    private EffectiveRulesService effectiveRulesService;

    @Autowired
    private EffectiveRulesMapper mapper;

    @Autowired
    private AccessControlUriHelper uriHelper;

    @GET
    @Operation(summary = "Get effective rules for self")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Effective rules for self returned successfully.", content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.effective.rules+json",
                    schema = @Schema(implementation = EffectiveRulesMedia.class))),
            @ApiResponse(responseCode = "400", description = "Get Effective rules is not supported for authenticated subject type."),
            @ApiResponse(responseCode = "403", description = "Forbidden to get Effective Rules."),
            @ApiResponse(responseCode = "404", description = "0Auth2 client not found."),
    })
    @Produces("application/vnd.vmware.vidm.accesscontrol.effective.rules+json")
    @RolesAllowed("admin")
    public CompletableFuture<Void> getSelfRules(
            final @Parameter(hidden = true) RoutingContext routingContext,
            final @Parameter(hidden = true) @TenantId String tenantId) {
        log.debug("Getting the self rules for a user from tenant {}.", tenantId);
        // Each stage runs on the executor inherited from AbstractBaseResource; the exceptionally
        // handler at the end catches failures from any stage, including the subject-type check.
        return CompletableFuture.supplyAsync(() -> {
                    // The token is read from the "token" key of the routing context, so it must be
                    // stored there before this handler runs.
                    AuthToken token = routingContext.get("token");
                    // Only USER and SERVICE principals pass; any other type throws
                    // RulesUnsupportedSubjectType, which the failure mapping turns into 400.
                    if (!token.getPrincipalType().equals(USER) && !token.getPrincipalType().equals("SERVICE")) {
                        throw new RulesUnsupportedSubjectType(token.getPrincipalType());
                    }
                    return token;
                }, executor)
                .thenComposeAsync(token -> effectiveRulesService.getMyEffectiveRules(tenantId, token),
                        executor)
                .thenAcceptAsync(effectiveRules -> {
                    EffectiveRulesMedia media = mapper.toMedia(effectiveRules);
                    // The auth-token rule's refetch link is replaced with the link the URI helper
                    // derives from this request, so it points back at this endpoint.
                    media.getAuthTokenRule().refetchLink(uriHelper.getRulesMeLink(routingContext));
                    // The self URI is fixed to this resource's path rather than taken from the
                    // request.
                    com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.effective.rules+json")
                            .entity(media.withSelfUri("/acs/rules/me"))
                            .end(routingContext);
                }, executor).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(RulesUnsupportedSubjectType.class, Response.Status.BAD_REQUEST)::fail);
    }

}
