/*
 * Serves one GET endpoint that returns the rule sets in effect for a subject, named by a subject
 * type and UUID in the query string. The handler first converts the transfer-object subject type
 * to the model type through the mapper and asks the service for the rule sets, which arrive as a
 * future. On the inherited executor it then turns each model rule set into a transfer object,
 * wraps the list in a list media with a self URI, and writes the response. If the service future
 * fails, the failure is mapped to an HTTP status according to the exception type.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.EffectiveRuleSetListMedia;
import com.vmware.vidm.accesscontrol.EffectiveRuleSetTO;
import com.vmware.vidm.accesscontrol.EffectiveRuleSetsService;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.exceptions.InvalidUserException;
import com.vmware.vidm.accesscontrol.exceptions.UserMembershipDetectionException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRuleSetsMapper;
import com.vmware.vidm.accesscontrol.model.EffectiveRuleSet;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/effectiverulesets")
@Tag(name = "effectiverulesets", description = "Retrieving effective rule sets associated to user.")
@Validated
public class EffectiveRuleSetsResource extends AbstractRuleSetResource {
    private static final Logger log = LoggerFactory.getLogger(EffectiveRuleSetsResource.class);

    /**
     * Supplies the effective rule sets for a tenant and subject as a future; the handler never
     * blocks on it.
     */
    @Autowired
    private EffectiveRuleSetsService effectiveRuleSetsService;
    /**
     * Used in both directions: it maps the incoming transfer-object subject type to the model
     * type, and it maps each model rule set back to a transfer object for the response.
     */
    @Autowired
    private EffectiveRuleSetsMapper effectiveRuleSetsMapper;

    /**
     * Gets the effective ruleSets that are associated with a subject.
     *
     * @param routingContext the vertx routing context
     * @param tenantId the tenant id
     * @param subjectTypeTO the subject type
     * @param subjectId the subject id
     */
    @GET
    @Produces("application/vnd.vmware.vidm.accesscontrol.effective.ruleset.list+json")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Return successfully the effective rule sets.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.accesscontrol.effective.ruleset.list+json",
                            schema = @Schema(implementation = EffectiveRuleSetListMedia.class)
                    )
            ),
            @ApiResponse(responseCode = "403", description = "Do not have the permission to read effective ruleSets."),
            @ApiResponse(responseCode = "400", description = "When the subject does not exist"),
            @ApiResponse(responseCode = "500", description = "Update config item failed.")
    })
    @Operation(
            summary = "Gets the effective ruleSets that are associated to a subject."
    )
    @ProtectedApi(resource ="vrn:acs:ruleSets",
            actions = "acs:readRuleSets")
    public CompletableFuture<Void> getEffectiveRuleSets(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The type of the subject.", required = true)
            @QueryParam("subject_type") @Valid @NotNull(message = "subject.type.invalid") SubjectTypeTO subjectTypeTO,
            @Parameter(description = "The UUID of the subject.", required = true)
            @QueryParam("subject_id") @Valid @NotNull(message = "subject.id.null") UUID subjectId) {
        // The guard skips building the log arguments when debug is off; calling name() relies on
        // the @NotNull validation having rejected a missing subject_type.
        if (log.isDebugEnabled()) {
            log.debug("Looking for effective ruleSets for {} with id {}.", subjectTypeTO.name(), subjectId);
        }
        // After the service future completes, mapping and writing run on the inherited executor
        // rather than on the thread that completed it. Failures are routed to the failure
        // responder: persistence and membership-detection errors map to 500 and an invalid user to
        // 400.
        return effectiveRuleSetsService.getRuleSets(tenantId,
                                effectiveRuleSetsMapper.toSubjectType(subjectTypeTO),
                                subjectId)
                        .thenAcceptAsync(effectiveRuleSets -> {
                            // The requested subject type and id are copied into every transfer
                            // object, so each entry records which subject it was resolved for.
                            EffectiveRuleSetListMedia media = fromEffectiveRuleSet(effectiveRuleSets, subjectTypeTO, subjectId);
                            // The self URI repeats the query that produced this list, so a client
                            // can fetch the same result again.
                            media.withSelfUri(createSelfUri(subjectTypeTO, subjectId));
                            Response.ok()
                                    .type("application/vnd.vmware.vidm.accesscontrol.effective.ruleset.list+json")
                                    .entity(media)
                                    .end(routingContext);
                        }, executor)
                        .exceptionally(Response.failure(routingContext)
                                .withMapping(PersistenceException.class, jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)
                                .withMapping(InvalidUserException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                                .withMapping(UserMembershipDetectionException.class,
                                                jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Example: subject type resource and id d24afa39-05a1-433f-8aa9-ad41c9a3d394 give
     * /acs/effectiverulesets?subject_type=resource&subject_id=d24afa39-05a1-433f-8aa9-ad41c9a3d394;
     * the UUID text is only hex digits and dashes, so it is appended without encoding.
     */
    private String createSelfUri(SubjectTypeTO subjectTypeTO, UUID subjectId) {
        return "/acs/effectiverulesets?subject_type=" + subjectTypeTO.name() + "&subject_id=" + subjectId.toString();
    }

    /**
     * Keeps the service's order of rule sets; an empty input list yields a media wrapping an empty
     * list, not an error.
     */
    private EffectiveRuleSetListMedia fromEffectiveRuleSet(List<EffectiveRuleSet> effectiveRuleSets,
            SubjectTypeTO subjectTypeTO, UUID subjectId) {
        List<EffectiveRuleSetTO> effectiveRuleSetTOS = effectiveRuleSets.stream()
                .map(effectiveRuleSet -> this.effectiveRuleSetsMapper.fromEffectiveRuleSet(effectiveRuleSet,
                                subjectTypeTO,
                                subjectId))
                .collect(Collectors.toList());
        return new EffectiveRuleSetListMedia(effectiveRuleSetTOS);
    }

}
