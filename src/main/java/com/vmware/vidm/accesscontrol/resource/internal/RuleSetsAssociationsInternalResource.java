/*
 * Serves an internal GET endpoint that returns one tenant's rule-set associations for a single
 * subject type, passing the service a fixed set of subject ids to exclude. The request runs as one
 * CompletableFuture chain. The subject_type query value is parsed to SubjectType, and
 * RuleSetAssociationService fetches the associations. cacheAndSendOkResponse then maps them to
 * media, hands them to replenishCache under a key from the service and writes a 200 response. A
 * failure at any stage is turned into an error response, with IllegalArgumentException reported as
 * 400.
 */
package com.vmware.vidm.accesscontrol.resource.internal;

import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.mapper.SubjectRuleSetAssociationMapper;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Spring component mounted at /acs/internal/rulesets/associations; the security annotation
 * documents a service auth token with system scope.
 */
@Component
@Path("/acs/internal/rulesets/associations")
@Tag(
        name = "ruleSetsAssociationsInternal",
        description = "Internal end point to retrieve all the rulesets for the tenant")
@SecurityRequirement(name = "AuthToken,service", scopes = "system")
@ServiceToken
public class RuleSetsAssociationsInternalResource extends AbstractBaseResource {

    /**
     * Subject id whose associations are left out of every response from this resource; it is the
     * only member of EXCLUSIONS.
     */
    private static final UUID DEFAULT_ACCESS_POLICY_SUBJECT_ID =
            UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Immutable one-element set passed to the service on each call; because Set.of rejects nulls
     * and duplicates, any id added here must be non-null and distinct.
     */
    private static final Set<UUID> EXCLUSIONS = Set.of(DEFAULT_ACCESS_POLICY_SUBJECT_ID);

    /**
     * Both collaborators are set once in the constructor and only read afterwards, so one instance
     * can serve concurrent requests without its own state changing.
     */
    private final RuleSetAssociationService ruleSetAssociationService;
    private final SubjectRuleSetAssociationMapper mapper;

    public RuleSetsAssociationsInternalResource(
            RuleSetAssociationService ruleSetAssociationService,
            SubjectRuleSetAssociationMapper mapper) {
        this.ruleSetAssociationService = ruleSetAssociationService;
        this.mapper = mapper;
    }

    /**
     * The HTTP result is written through routingContext, not carried by the future. The returned
     * future completes with null both after a 200 is sent and after a failure has been mapped. The
     * cache key-pattern concatenates to
     * RULESETS-ASSOCIATIONS-INTERNAL--ACS--{x-tenant-id}--{subject_type}, so tenant t1 and subject
     * type X give RULESETS-ASSOCIATIONS-INTERNAL--ACS--t1--X.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.accesscontrol.subject.ruleset.associations+json")
    @Operation(
            summary =
                    "Get all RuleSet Associations by SubjectType, excluding any associations with the default (i.e. login) ruleset",
            extensions =
                    @Extension(
                            name = "x-vidm-eecache",
                            properties =
                                    @ExtensionProperty(
                                            name = "key-pattern",
                                            value =
                                                    "RULESETS-ASSOCIATIONS-INTERNAL"
                                                            + "--ACS"
                                                            + "--"
                                                            + "{x-tenant-id}"
                                                            + "--"
                                                            + "{subject_type}")))
    @ApiResponses({
            // These response codes only document the endpoint; the 400 corresponds to the
            // IllegalArgumentException mapping in the method body.
            @ApiResponse(
                    responseCode = "200",
                    description = "RuleSet Associations returned successfully",
                    content =
                            @Content(
                                    mediaType = "application/vnd.vmware.vidm.accesscontrol.subject.ruleset.associations+json",
                                    schema =
                                            @Schema(
                                                    implementation =
                                                            SubjectRuleSetAssociationsMedia
                                                                    .class))),
            @ApiResponse(
                    responseCode = "400",
                    description =
                            "The subject_type parameter is not one of user, group, client or"
                                    + " resource"),
            @ApiResponse(responseCode = "403", description = "Forbidden to get RuleSet Associations")
    })
    public CompletableFuture<Void> getSubjectRuleSetsAssociationsInternal(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(
                            required = true,
                            description = "The type of the subject.",
                            example = "user, or resource, group, or client")
                    @QueryParam("subject_type")
                    final String subjectType,
            @Parameter(hidden = true) @HeaderParam("x-vidm-eecache-enabled")
                    final boolean isEecacheEnabled) {

        // Parsing runs on the executor so that a bad subject_type completes the future
        // exceptionally instead of throwing in the caller. The name must match an enum constant
        // exactly, case included; an unknown name throws IllegalArgumentException, which is mapped
        // to 400 below. A missing parameter is parsed as an empty name, so it is refused the same way.
        return CompletableFuture.supplyAsync(() -> SubjectType.valueOf(Objects.toString(subjectType, "")), this.executor)
                .thenCompose(
                        subject ->
                                ruleSetAssociationService.getRuleSetsAssociations(
                                        tenantId, SubjectType.valueOf(subjectType), EXCLUSIONS))
                .thenAccept(
                        subjectRuleSetsAssociations ->
                                cacheAndSendOkResponse(
                                        routingContext,
                                        tenantId,
                                        SubjectType.valueOf(subjectType),
                                        subjectRuleSetsAssociations,
                                        isEecacheEnabled))
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(
                                        IllegalArgumentException.class, Response.Status.BAD_REQUEST)
                                ::fail);
    }

    /**
     * Runs once the service future has completed. The model is mapped to media a single time, and
     * that same object is both given to the cache and written as the response body, so both carry
     * the same content. The cache is replenished before the response is ended.
     */
    private void cacheAndSendOkResponse(
            RoutingContext routingContext,
            String tenantId,
            SubjectType subjectType,
            SubjectRuleSetAssociations subjectRuleSetAssociations,
            boolean isEecacheEnabled) {
        final SubjectRuleSetAssociationsMedia response = mapper.toMedia(subjectRuleSetAssociations);

        // The key comes from the service for this tenant and subject type rather than from the
        // annotation's key-pattern string.
        final String key = buildKey(tenantId, subjectType);
        // The header flag is passed through unchanged, leaving the decision of whether to store
        // anything to replenishCache.
        replenishCache(key, response, isEecacheEnabled);

        com.vmware.vidm.common.vertx.Response.ok().entity(response).end(routingContext);
    }

    /**
     * Adds nothing to RuleSetAssociationService.buildKey; the key format is whatever that method
     * produces.
     */
    private String buildKey(String tenantId, SubjectType subjectType) {
        return ruleSetAssociationService.buildKey(tenantId, subjectType);
    }
}
