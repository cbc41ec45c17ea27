/*
 * Exposes HTTP GET, POST and DELETE on a single ruleset-to-subject association, addressed by a
 * ruleset id, a subject type and a subject id taken from the request path. Each handler logs the
 * call and passes the tenant id and the path values to RuleSetAssociationService. Then, on the
 * inherited executor, it writes a 200 JSON response whose body is a small media object holding
 * only a self URI. Failures from the service future, or from writing that response, fall through
 * to exceptionally, where a failure responder built for this request maps specific exception
 * classes to HTTP statuses. The handlers share no mutable state; each request works only with its
 * own RoutingContext.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AcsRoot;
import com.vmware.vidm.accesscontrol.RuleSetAssociationMedia;
import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationChangeNotAllowed;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAssociationNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesMapper;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class-level path template supplies ruleset_id, subject_type and subject_id to every handler,
 * so all three methods act on the same URI and differ only by HTTP verb; executor is not declared
 * here and comes from AbstractRuleSetResource.
 */
@Component
@Path("/acs/associations/rulesets/{ruleset_id}/{subject_type}/{subject_id}")
@Tag(name = "associations", description = "Manages the association of RuleSet to "
        + "User, Group, OAuthClient, or Resource.")
public class RuleSetAssociationResource extends AbstractRuleSetResource {
    private final static Logger log = LoggerFactory.getLogger(RuleSetAssociationResource.class);

    /**
     * Spring fills this field after construction, so it is still null inside any constructor and
     * must only be used from the handlers.
     */
    @Autowired
    private RuleSetAssociationService ruleSetAssociationService;

    /**
     * Turns the API-facing SubjectTypeTO from the path into the model SubjectType the service
     * takes; the get and add handlers use it, while delete converts its String path value itself.
     */
    @Autowired
    private EffectiveRulesMapper effectiveRulesMapper;

    /**
     * Get the association to a ruleSet
     */
    @GET
    @Produces({ "application/vnd.vmware.vidm.accesscontrol.ruleset.association+json" })
    @ApiResponses({
            // The documented 200 body is a RuleSetAssociationMedia, and the handler sets only its
            // self URI, so a success tells the client that the association exists and where it
            // lives.
            @ApiResponse(
                    responseCode = "200",
                    description = "Association exists",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.association+json",
                                    schema = @Schema(implementation = RuleSetAssociationMedia.class))
                    }),
            @ApiResponse(responseCode = "403", description = "Forbidden to get RuleSet Association"),
            @ApiResponse(responseCode = "409", description = "Ruleset Association cannot be deleted as a similar operation is being performed"),
            @ApiResponse(responseCode = "404",description = "RuleSet or Association does not exist")
    })
    @Operation(summary = "Get association for a user, group, or OAuthClient")
    @ProtectedApi(resource = "vrn:acs:ruleSets",
                    actions = "acs:readRuleSets")
    public CompletableFuture<Void> getAssociation(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The id of the ruleSet", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                    required = true) @PathParam("ruleset_id") final UUID rulesetId,
            @Parameter(description = "Type of the subject. Either user, group, & OAuthClient.",
                    schema = @Schema(allowableValues = { "user", "group", "client", "resource"},
                            implementation = SubjectTypeTO.class),
                    example = "user", required = true) @PathParam("subject_type") final SubjectTypeTO type,
            @Parameter(description = "The id of the subject", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                    required =true) @PathParam("subject_id") final UUID resourceId){
        // type.name() logs the enum constant name, while the self URI below uses type.toString();
        // the two match unless SubjectTypeTO overrides toString.
        log.debug("Getting the ruleSet association for rule with id {} for subject {} with id {} from tenant {}.",
                rulesetId, type.name(), resourceId, tenantId);
        // The service result is ignored: normal completion of the future is what signals that the
        // association exists, and the body is built only from the path values, e.g. ruleset R,
        // subject S gives /acs/associations/rulesets/R/T/S where T is type.toString(). The failure
        // responder and its mappings are built as soon as this method runs, because the ::fail
        // method reference evaluates its receiver immediately; only fail itself runs, and only
        // when a stage fails.
        return ruleSetAssociationService.getAssociation(tenantId, rulesetId,
                effectiveRulesMapper.toSubjectType(type), resourceId)
                .thenAcceptAsync(ignored -> {
                    // A new media object is made for each request; nothing from the stored
                    // association is copied into it.
                    RuleSetAssociationMedia media = new RuleSetAssociationMedia();
                    // This runs on the executor thread that finishes the stage, and
                    // end(routingContext) writes and closes the HTTP response for this request.
                    com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.ruleset.association+json")
                            .entity(media.withSelfUri(String.format("/acs/associations/rulesets/%s/%s/%s", rulesetId,
                                    type.toString(), resourceId)))
                            .end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(RuleSetAssociationNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Add association for a ruleset
     */
    @POST
    @Produces({ "application/vnd.vmware.vidm.accesscontrol.ruleset.association+json" })
    @ApiResponses({
            // The documented statuses line up with the mappings at the end of the method: 404 for
            // a missing ruleset, 400 for RuleSetAssociationException or
            // RuleSetAssociationChangeNotAllowed, and 409 for an association that already exists.
            @ApiResponse(
                    responseCode = "200",
                    description = "Association created successfully",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.association+json",
                                    schema = @Schema(implementation = RuleSetAssociationMedia.class))
                    }),
            @ApiResponse(responseCode = "400", description = "RuleSet Association cannot be added for self"),
            @ApiResponse(responseCode = "403", description = "Forbidden to create RuleSet Association"),
            @ApiResponse(responseCode = "404", description = "Ruleset is not found"),
            @ApiResponse(responseCode = "409", description = "Ruleset Association already exists")
    })
    @Operation(summary = "Add association for a user, a group, or OAuthClient")
    @ProtectedApi(resource = "vrn:acs:ruleSets",
                    actions = "acs:manageRuleSets")
    public CompletableFuture<Void> addAssociation(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The id of the ruleSet", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                    required = true) @PathParam("ruleset_id") final UUID rulesetId,
            @Parameter(description = "Type of the subject being associated. Either user, group, OAuthClient, or Resource.",
                    schema = @Schema(implementation = SubjectTypeTO.class,
                            allowableValues = {"user", "group", "client"}),
                    required = true) @PathParam("subject_type") final SubjectTypeTO type,
            @Parameter(description = "The id of the subject", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                    required =true) @PathParam("subject_id") final UUID resourceId){
        log.debug("Adding an association to ruleSet with id {} for subject {} with id {} from tenant {}.",
                rulesetId, type, resourceId, tenantId);
        // As in get, the value returned by the service is discarded; success is signalled only by
        // normal completion, and the body repeats the path as a self URI.
        return ruleSetAssociationService.addAssociation(tenantId, rulesetId,
                effectiveRulesMapper.toSubjectType(type), resourceId)
                .thenAcceptAsync(ignored -> {
                    RuleSetAssociationMedia media = new RuleSetAssociationMedia();
                    com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.ruleset.association+json")
                            .entity(media.withSelfUri(String.format("/acs/associations/rulesets/%s/%s/%s", rulesetId,
                                    type.toString(), resourceId)))
                            .end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(RuleSetAssociationException.class, Response.Status.BAD_REQUEST)
                .withMapping(RuleSetAssociationChangeNotAllowed.class, Response.Status.BAD_REQUEST)
                .withMapping(RuleSetAssociationAlreadyExistsException.class, Response.Status.CONFLICT)::fail);
    }

    /**
     * Delete association for user, group, or OAuthClient
     */
    @DELETE
    @Produces({ "application/vnd.vmware.vidm.accesscontrol.ruleset.association+json" })
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Association deleted",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.association+json",
                                    schema = @Schema(implementation = com.vmware.vidm.common.vertx.Response.class))
                    }),
            @ApiResponse(responseCode = "400", description = "RuleSet Association cannot be removed for " +
                    "given subject or ruleset"),
            @ApiResponse(responseCode = "403", description = "Forbidden to remove RuleSet Associations"),
            @ApiResponse(responseCode = "404", description = "RuleSet or RuleSet Association does not exist")
    })
    @Operation(summary = "Remove association for a user, group, or OAuthClient")
    @ProtectedApi(resource = "vrn:acs:ruleSets",
                    actions = "acs:manageRuleSets")
    public CompletableFuture<Void> removeAssociation(@Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true)  @TenantId final String tenantId,
            @Parameter(description = "The id of the ruleSet", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                    required = true) @PathParam("ruleset_id") final UUID rulesetId,
            @Parameter(description = "Type of the subject whose association is being deleted. Either user, group, OAuthClient, or Resource.",
                    schema = @Schema(allowableValues = {"user", "group", "client"}),
                    example = "user", required = true) @PathParam("subject_type") final String type,
            @Parameter(description = "The id of the subject", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
                    required =true) @PathParam("subject_id") final UUID resourceId) {
        // Here type is the raw String path segment, so the log shows exactly what the client sent.
        log.debug("Deleting an association to ruleSet with id {} for subject {} with id {} from tenant {}.",
                rulesetId, type, resourceId, tenantId);
        // Unlike get and add, the String goes straight through SubjectType.valueOf, so it must
        // equal a SubjectType constant name exactly, case included. A value that matches no
        // constant makes valueOf throw IllegalArgumentException synchronously, before any future
        // exists, so the exceptionally mappings below never see it and the exception leaves this
        // method directly.
        return ruleSetAssociationService.deleteAssociation(tenantId, rulesetId,
                SubjectType.valueOf(type), resourceId)
                .thenAcceptAsync(ignored -> {
                    // On success the body points at the associations root, /acs/associations,
                    // rather than at the removed association's URI.
                    AcsRoot rootMedia = new AcsRoot();
                    // Beyond get's two 404 mappings, delete maps OptimisticLockingException,
                    // raised when the stored data changed concurrently, to 409, and
                    // RuleSetAssociationChangeNotAllowed to 400.
                    com.vmware.vidm.common.vertx.Response.ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.ruleset.association+json")
                            .entity(rootMedia.withSelfUri("/acs/associations"))
                            .end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(RuleSetNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(RuleSetAssociationNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                .withMapping(RuleSetAssociationChangeNotAllowed.class, Response.Status.BAD_REQUEST)::fail);
    }
}
