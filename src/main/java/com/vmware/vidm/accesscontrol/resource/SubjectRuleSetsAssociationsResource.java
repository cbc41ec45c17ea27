/*
 * Answers a single read-only query: the rule sets directly associated with one subject, identified
 * by type and UUID, within the caller's tenant. Collaborators are injected through the
 * constructor. The request's subject type is converted by the mapper into the model type before
 * the association service is called. The service's result is mapped to media and written as a 200
 * response. Constraint violations raised during the lookup become 400.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.mapper.SubjectRuleSetAssociationMapper;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociations;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * ServiceToken at class level applies it to every endpoint in this resource, on top of the
 * ProtectedApi check on the method.
 */
@Component
@Path("/acs/associations/rulesets")
@Tag(name = "associations", description = "Queries the RuleSets associations")
@ServiceToken
public class SubjectRuleSetsAssociationsResource extends AbstractRuleSetResource {

    private final RuleSetAssociationService ruleSetAssociationService;
    private final SubjectRuleSetAssociationMapper mapper;

    /**
     * Constructor injection keeps both collaborators final. They are assigned once and never
     * replaced.
     */
    public SubjectRuleSetsAssociationsResource(final RuleSetAssociationService ruleSetAssociationService,
            final SubjectRuleSetAssociationMapper mapper) {
        this.ruleSetAssociationService = ruleSetAssociationService;
        this.mapper = mapper;
    }

    /**
     * Both query parameters are documented as required, and ProtectedApi guards the call with the
     * acs:readRuleSets action on vrn:acs:ruleSets.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.accesscontrol.subject.ruleset.associations+json")
    @Operation(summary = "Get all direct RuleSet Associations by Subject Type and Subject Id")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "RuleSet Associations returned successfully",
            content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.subject.ruleset.associations+json",
                schema = @Schema(implementation = SubjectRuleSetAssociationsMedia.class))
        ),
        @ApiResponse(responseCode = "400", description = "The subject_id or subject_type parameter is invalid"),
        @ApiResponse(responseCode = "401", description = "Unauthorized access to the tenant")
    })
    @ProtectedApi(resource = "vrn:acs:ruleSets", actions = "acs:readRuleSets")
    public CompletableFuture<Void> getRuleSetsAssociations(
        @Parameter(hidden = true) final RoutingContext routingContext,
        @Parameter(hidden = true) @TenantId final String tenantId,
        @Parameter(description = "The type of the subject.", required = true)
        @QueryParam("subject_type") SubjectTypeTO subjectType,
        @Parameter(description = "The UUID of the subject.", required = true) @QueryParam("subject_id") final UUID subjectId
    ) {
        // The transfer enum is mapped to the model subject type before the service call. Only
        // ConstraintViolationException is mapped, to 400; other failures take the default failure
        // response.
        return ruleSetAssociationService.getRuleSetsAssociations(tenantId, mapper.toSubjectType(subjectType), subjectId)
            .thenAccept(subjectRuleSetsAssociations -> sendOkResponse(routingContext, subjectRuleSetsAssociations))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(ConstraintViolationException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Runs on the thread that completes the association future. It converts the model to media and
     * ends the routing context with 200.
     */
    private void sendOkResponse(RoutingContext routingContext,
        SubjectRuleSetAssociations subjectRuleSetAssociations) {
        com.vmware.vidm.common.vertx.Response.ok()
            .entity(mapper.toMedia(subjectRuleSetAssociations))
            .end(routingContext);
    }

}
