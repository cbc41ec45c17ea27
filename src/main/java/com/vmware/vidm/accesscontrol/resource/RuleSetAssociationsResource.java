/*
 * Exposes the whole set of associations for one ruleset: GET lists them and POST applies a batch
 * of association operations. Both handlers pass the tenant and ruleset id to
 * RuleSetAssociationService and convert between service objects and media with
 * RuleSetAssociationsMapper, running each stage on the inherited executor. The bulk path chains
 * request mapping, the service call and response building as async stages. It then rewrites each
 * failed operation's reason into a localized message before sending a 200 whose body lists the
 * result of each operation. In both handlers, only RuleSetNotFoundException is mapped to a
 * specific status (404).
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AssociationOperationResponseTO;
import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.RuleSetAssociationsBulkRequestMedia;
import com.vmware.vidm.accesscontrol.RuleSetAssociationsBulkResponseMedia;
import com.vmware.vidm.accesscontrol.RuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.RuleSetAssociationsMapper;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.exception.FormattableException;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The path holds only ruleset_id, one level above the single-association paths, so both handlers
 * here cover every subject associated with the ruleset.
 */
@Component
@Path("/acs/associations/rulesets/{ruleset_id}")
@Tag(name = "associations", description = "Bulk associations of RuleSets to Users, Groups, OAuthClients.")
public class RuleSetAssociationsResource extends AbstractRuleSetResource {

    private final static Logger log = LoggerFactory.getLogger(RuleSetAssociationsResource.class);

    /**
     * The same service type the single-association resource uses; Spring injects it into the field
     * after construction.
     */
    @Autowired
    private RuleSetAssociationService ruleSetAssociationService;

    /**
     * Works in both directions: request operations into service objects, and service results back
     * into media or per-operation TOs.
     */
    @Autowired
    private RuleSetAssociationsMapper ruleSetAssociationsMapper;
    
    /**
     * Gets the associations to a ruleset
     */
    @GET
    @Produces({ "application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk+json" })
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Associations exist",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk+json",
                                    schema = @Schema(implementation = RuleSetAssociationsMedia.class))
                    }),
            @ApiResponse(responseCode = "403", description = "Forbidden to add ruleSet associations"),
            @ApiResponse(responseCode = "404", description = "RuleSet does not exist")
    })
    @Operation(summary = "Gets RuleSets to users, groups or OAuthClients association")
    @ProtectedApi(resource = "vrn:acs:ruleSets",
            actions = "acs:readRuleSets")
    public CompletableFuture<Void> getAssociations(@Parameter(hidden = true) final RoutingContext routingContext,
                                                   @Parameter(hidden = true)  @TenantId final String tenantId,
                                                   @Parameter(description = "The id of the ruleSet",
                                                           example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                                                           required = true)
                                                   @PathParam("ruleset_id") final UUID rulesetId) {
        log.debug("Getting the ruleSet associations for ruleSet with id {} from tenant {}.",rulesetId, tenantId);
        // Unlike the single-association GET, the body here is built from what the service returns
        // rather than from the path alone.
        return ruleSetAssociationService.getAssociations(tenantId, rulesetId)
                .thenAcceptAsync(rulesetAssociations -> {
                    // toMedia is overloaded by argument type: here it yields
                    // RuleSetAssociationsMedia, while in the bulk handler it yields a list of
                    // AssociationOperationResponseTO.
                    RuleSetAssociationsMedia media = this.ruleSetAssociationsMapper.toMedia(rulesetAssociations);
                    com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk+json")
                            .entity(media)
                            .end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Sets the supplied associations to a ruleset
     */
    @POST
    @Consumes({"application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk.request+json"})
    @Produces({"application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk.response+json"})
    @RequestBody(
            content = @Content(
            mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk.request+json",
                    schema = @Schema(implementation = RuleSetAssociationsBulkRequestMedia.class))
    )
    @ApiResponses({
            // The whole request answers 200 even when individual operations fail, because each
            // operation's own code and reason travel in the body; only a missing ruleset fails the
            // request as a whole, with 404.
            @ApiResponse(
                    responseCode = "200",
                    description = "ResultSet Associations updated",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk.response+json",
                                    schema = @Schema(implementation = RuleSetAssociationsBulkResponseMedia.class))
                    }),
            @ApiResponse(responseCode = "400", description = "The supplied JSON is incorrect"),
            @ApiResponse(responseCode = "403", description = "Forbidden to create/remove ruleSet associations"),
            @ApiResponse(responseCode = "404", description = "RuleSet does not exist")
    })
    @Operation(summary = "Set RuleSets to users and groups association")
    @ProtectedApi(resource = "vrn:acs:ruleSets",
            actions = "acs:manageRuleSets")
    public CompletableFuture<Void> setAssociations(@Parameter(hidden = true) final RoutingContext routingContext,
                                                   @Parameter(hidden = true)  @TenantId final String tenantId,
                                                   @Parameter(description = "The id of the ruleSet",
                                                           example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                                                           required = true)
                                                   @PathParam("ruleset_id") final UUID rulesetId,
                                                   @Parameter(description = "RuleSet association bulk request",
                                                           required = true)
                                                           RuleSetAssociationsBulkRequestMedia
                                                                    ruleSetAssociationsBulkRequestMedia)
    {
        log.debug("Adding the ruleSet associations in bulk to ruleSet with id {} from tenant {}.",rulesetId, tenantId);
        // Mapping the body inside supplyAsync means any exception it throws, such as a
        // NullPointerException from a null body, completes the chain exceptionally and reaches the
        // failure responder instead of escaping this method; thenComposeAsync then unwraps the
        // service's own future so the next stage gets its result, not a nested future.
        return CompletableFuture.supplyAsync(() ->
                        ruleSetAssociationsMapper.fromMedia(ruleSetAssociationsBulkRequestMedia
                        .getOperations()), executor)
                .thenComposeAsync(ruleSetAssociations ->
                        this.ruleSetAssociationService.processBulkAssociations(tenantId, rulesetId,
                                ruleSetAssociations),
                        executor)
                .thenAcceptAsync(ruleSetAssociationOperationsResponse -> {
                    // These TOs carry each operation's code and reason key and are changed in
                    // place by the localization step.
                    List<AssociationOperationResponseTO> responseOperations =
                            ruleSetAssociationsMapper.toMedia(ruleSetAssociationOperationsResponse);
                    // Runs before the list is put into the media, so the response carries the
                    // localized reasons.
                    localizeBulkOperationErrorMessages(routingContext, responseOperations);
                    RuleSetAssociationsBulkResponseMedia media = new RuleSetAssociationsBulkResponseMedia()
                            .withOperations(responseOperations);
                    // The self URI is the ruleset's collection path, e.g.
                    // /acs/associations/rulesets/R for ruleset R, with no subject segment.
                    media.withSelfUri(String.format("/acs/associations/rulesets/%s", rulesetId));
                    com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk.response+json")
                            .entity(media)
                            .end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Replaces the reason of each failed operation with a localized message derived from its
     * reason key, changing the TOs in place and returning nothing.
     */
    private void localizeBulkOperationErrorMessages(RoutingContext routingContext, List<AssociationOperationResponseTO> responseTOs) {
        responseTOs.forEach(responseTO -> {
            // Skips successful operations and any with a null, empty or whitespace-only key; e.g.
            // code 404 with a key is localized, while code 200, or code 409 with a blank key, is
            // left untouched.
            if ((responseTO.getCode() != HttpResponseStatus.OK.code()) &&
                    !StringUtils.isBlank(responseTO.getReasonKey())) {
                // The FormattableException is never thrown; it only carries the key into the
                // inherited toErrorMessage, which builds Errors using this request's
                // RoutingContext.
                Errors errors = toErrorMessage(new FormattableException(responseTO.getReasonKey()), routingContext);
                // Only the first error's message is used; if the Errors list is empty, the
                // operation keeps whatever reason it already had.
                errors.getErrors().stream().findFirst().ifPresent(error -> responseTO.setReason(error.getMessage()));
            }
        });
    }
}
