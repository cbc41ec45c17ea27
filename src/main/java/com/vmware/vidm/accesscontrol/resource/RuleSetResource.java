/*
 * Serves HTTP read, update and delete requests for one rule set, addressed by the UUID in the path
 * and scoped to the caller's tenant. Read and update each have two handlers on the same path,
 * picked by the request's media type: one uses the v1 media shape and one the v2 shape. Every
 * handler starts an asynchronous chain that calls RuleSetService, converts between wire media and
 * domain objects with RuleSetMapper, and writes the response to the Vert.x RoutingContext in a
 * stage run on the inherited executor. Failures are turned into HTTP statuses by a failure handler
 * built from a per-exception mapping, so the returned future completes normally once a response
 * has been sent.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.RuleSetV2Media;
import com.vmware.vidm.accesscontrol.exceptions.BuiltInRuleSetNotEditable;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetDeleteFailedException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.RuleSetMapper;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.vertx.annotations.TenantId;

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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/acs/rulesets/{id}")
@Tag(name = "rulesets", description = "Handles the requests for an individual RuleSet resource: update, read and delete.")
public class RuleSetResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(RuleSetResource.class);

    /**
     * Name of the delete endpoint's query parameter; because it is used inside an annotation it
     * must stay a compile-time constant.
     */
    private static final String SHOULD_DELETE_RULE_SET = "deleteAssociations";

    /**
     * Converts request bodies into domain rule sets and domain rule sets back into v1 or v2
     * response media.
     */
    @Autowired
    private RuleSetMapper ruleSetMapper;

    /**
     * Does the lookup, update and delete work; each call used here returns a CompletableFuture
     * that the handlers chain onto.
     */
    @Autowired
    private RuleSetService ruleSetService;

    /**
     * Handles reads that negotiate the v1 media type; the documented response also lists the v2
     * type, which getRuleSetV2 below produces.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.accesscontrol.ruleset+json")
    @Operation(summary = "Get RuleSet by id")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "RuleSet with given id returned",
                content = {
                        @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset+json", schema = @Schema(implementation = RuleSetMedia.class)),
                        @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json", schema = @Schema(implementation = RuleSetV2Media.class))
                }),
        @ApiResponse(responseCode = "403", description = "Forbidden to get ruleSets"),
        @ApiResponse(responseCode = "404", description = "RuleSet not found with this id")
    })
    @ProtectedApi(resource = "vrn:acs:ruleSets", actions = {"acs:readRuleSets"})
    public CompletableFuture<Void> getRuleSet(@Parameter(hidden = true) final RoutingContext routingContext,
                                              @Parameter(hidden = true) @TenantId final String tenantId,
                                              @Parameter(description = "The id of the ruleSet to retrieve",
                                                      example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                                                      required = true) @PathParam("id") final UUID id) {
        log.debug("Getting the ruleSet with id {} from tenant {}.", id, tenantId);
        // The service future feeds a stage that maps and writes the 200 response; a missing rule
        // set becomes 404 through the failure mapping, and since fail returns Void the overall
        // future ends with null instead of an exception.
        return ruleSetService
                .getRuleSet(tenantId, id)
                .thenAcceptAsync(ruleSet -> {
                    RuleSetMedia media = ruleSetMapper.toMedia(ruleSet);
                    // The response is written inside the executor stage, so nothing is sent until
                    // the service lookup has completed successfully.
                    com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.accesscontrol.ruleset+json").entity(media).end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Same lookup as getRuleSet but renders the v2 media; it is hidden from the generated API docs
     * and shares the path, permission and 404 mapping.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json")
    @Operation(summary = "Get RuleSet by id version 2", hidden = true)
    @ProtectedApi(resource = "vrn:acs:ruleSets", actions = {"acs:readRuleSets"})
    public CompletableFuture<Void> getRuleSetV2(@Parameter(hidden = true) final RoutingContext routingContext,
                                                @Parameter(hidden = true) @TenantId final String tenantId,
                                                @Parameter(description = "The id of the ruleSet to retrieve",
                                                        example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                                                        required = true) @PathParam("id") final UUID id) {
        log.debug("Getting the ruleSet V2 with id {} from tenant {}.", id, tenantId);
        return ruleSetService
                .getRuleSet(tenantId, id)
                .thenAcceptAsync(ruleSet -> {
                    RuleSetV2Media media = ruleSetMapper.toMediaV2(ruleSet);
                    com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json").entity(media).end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    @PUT
    @Consumes("application/vnd.vmware.vidm.accesscontrol.ruleset+json")
    @Produces("application/vnd.vmware.vidm.accesscontrol.ruleset+json")
    @RequestBody(required = true,
            content = {
                    @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset+json", schema = @Schema(implementation = RuleSetMedia.class)),
                    @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json", schema = @Schema(implementation = RuleSetV2Media.class))
            })
    @Operation(summary = "Updates RuleSet found by id")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "RuleSet updated successfully",
                content = {
                        @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset+json", schema = @Schema(implementation = RuleSetMedia.class)),
                        @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json", schema = @Schema(implementation = RuleSetV2Media.class))
                }),
        @ApiResponse(responseCode = "404", description = "RuleSet not found with this id"),
        @ApiResponse(responseCode = "400", description = "The supplied JSON is incorrect"),
        @ApiResponse(responseCode = "403", description = "Forbidden to update ruleSets"),
        @ApiResponse(responseCode = "409", description = "RuleSet with same name already exists")
    })
    @ProtectedApi(resource = "vrn:acs:ruleSets", actions = {"acs:manageRuleSets"}, providerId = "vrn:acs:RuleSet", provideRequestBody = true)
    public CompletableFuture<Void> updateRuleSet(@Parameter(hidden = true) final RoutingContext routingContext,
                                                 @Parameter(hidden = true) @TenantId final String tenantId,
                                                 @Parameter(description = "the id of the ruleSet to update",
                                                         example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                                                         required = true) @PathParam("id") final UUID id,
                                                                           RuleSetMedia ruleSetMedia) {
        log.debug("Updating the ruleSet with id {} from tenant {}.", id, tenantId);
        // Mapping runs inside supplyAsync, so an exception from fromMedia lands in
        // handlePutException instead of escaping the method; tenant and id come from the request
        // context and the path, applied after mapping the body.
        return CompletableFuture.supplyAsync(() -> ruleSetMapper.fromMedia(ruleSetMedia)
                .withTenantId(tenantId)
                .withId(id), executor)
                .thenComposeAsync(
                        provided -> ruleSetService.updateRuleSet(provided), executor)
                .thenAcceptAsync(
                        ruleSet -> {
                            // The response is built from the rule set returned by the service, not
                            // from the request body, so it shows whatever the service stored.
                            RuleSetMedia media = ruleSetMapper.toMedia(ruleSet);
                            com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.accesscontrol.ruleset+json").entity(media).end(routingContext);
                        }, executor)
                .exceptionally(handlePutException(routingContext));
    }

    /**
     * Java overload of updateRuleSet that takes a v2 body; the two methods differ only in body
     * type and are chosen by the Consumes media type. This one is hidden from the docs.
     */
    @PUT
    @Consumes("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json")
    @Produces("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json")
    @Operation(summary = "Updates RuleSet found by id version 2", hidden = true)
    @ProtectedApi(resource = "vrn:acs:ruleSets", actions = {"acs:manageRuleSets"}, providerId = "vrn:acs:RuleSet", provideRequestBody = true)
    public CompletableFuture<Void> updateRuleSet(final RoutingContext routingContext,
                                                 @TenantId final String tenantId,
                                                 @PathParam("id") final UUID id,
                                                 RuleSetV2Media ruleSetMedia) {
        log.debug("Updating the ruleSet V2 with id {} from tenant {}.", id, tenantId);
        // Same pipeline as the v1 update but with the v2 mapper in both directions, so a v2
        // request always gets a v2 response.
        return CompletableFuture.supplyAsync(() -> ruleSetMapper.fromMediaV2(ruleSetMedia)
                .withTenantId(tenantId)
                .withId(id), executor)
                .thenComposeAsync(
                        provided -> ruleSetService.updateRuleSet(provided), executor)
                .thenAcceptAsync(
                        ruleSet -> {
                            RuleSetV2Media media = ruleSetMapper.toMediaV2(ruleSet);
                            com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json").entity(media).end(routingContext);
                        }, executor)
                .exceptionally(handlePutException(routingContext));
    }

    /**
     * Deletes the rule set. The deleteAssociations query flag defaults to true when omitted and is
     * passed straight to the service, which decides what happens to associated rule sets.
     */
    @DELETE
    @Operation(summary = "Updates RuleSet found by id")
    @ApiResponses({
        @ApiResponse(responseCode = "204", description = "RuleSet with given id deleted successfully"),
        @ApiResponse(responseCode = "400", description = "RuleSet cannot be deleted"),
        @ApiResponse(responseCode = "403", description = "Forbidden to delete ruleSet"),
        @ApiResponse(responseCode = "404", description = "RuleSet not found with this id"),
        @ApiResponse(responseCode = "409", description = "Failed to Delete RuleSet as it has associations")
    })

    @ProtectedApi(resource = "vrn:acs:ruleSets", actions = {"acs:manageRuleSets"})
    public CompletableFuture<Void> deleteRuleSet(@Parameter(hidden = true) final RoutingContext routingContext,
                                                 @Parameter(hidden = true) @TenantId final String tenantId,
                                                 @Parameter(description = "the id of the ruleSet to delete") @PathParam("id") final UUID id,
                                                 @Parameter(description = "should ruleset association be deleted as well.") @QueryParam(SHOULD_DELETE_RULE_SET) @DefaultValue("true") boolean shouldDeleteIfAssociated) {
        log.debug("Deleting the ruleSet with id {} from tenant {}.", id, tenantId);
        // On success the reply is 204 with no entity; the failure mapping sends delete-refused
        // errors to 409, built-in rule sets to 400 and unknown ids to 404.
        return ruleSetService
                .deleteRuleSet(tenantId, id, shouldDeleteIfAssociated)
                .thenAcceptAsync(result -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.NO_CONTENT).type("application/vnd.vmware.horizon.manager.root+json").end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RuleSetDeleteFailedException.class, Response.Status.CONFLICT)
                        .withMapping(BuiltInRuleSetNotEditable.class, Response.Status.BAD_REQUEST)
                        .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Maps failures of both update variants to their HTTP status codes.
    private Function<Throwable,? extends Void> handlePutException(RoutingContext routingContext) {
        // A new handler bound to the given context is built on each call. Duplicate names and
        // optimistic-locking conflicts from a concurrent change both give 409, invalid or built-in
        // rule sets give 400, and a missing id gives 404.
        return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(RuleSetAlreadyExistsException.class, Response.Status.CONFLICT)
                .withMapping(BuiltInRuleSetNotEditable.class, Response.Status.BAD_REQUEST)
                .withMapping(RuleSetInvalidException.class, Response.Status.BAD_REQUEST)
                .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)::fail;
    }
}
