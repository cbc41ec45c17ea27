/*
 * Returns the effective rules for one subject through two URL forms, path parameters under
 * /acs/rules/{subject_type}/{subject_id} and query parameters on /acs/rules, and both feed one
 * private pipeline. The two forms differ only in the status sent when the subject type is
 * unsupported: 404 for the path form and 400 for the query form. The pipeline maps the subject
 * type and asks the service for the rules, passing a refresh flag that decides between
 * re-evaluating and using cached values. It then builds the media, and from there the path splits:
 * non-resource subjects get a rules-me link on their auth token rule, while resource subjects have
 * the cache replenished under a key built from tenant, type and id. Every step runs on the
 * inherited executor.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.cache.CacheUtils;
import com.vmware.vidm.accesscontrol.exceptions.RulesUnsupportedSubjectType;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesMapper;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An endpoint to get the {@link EffectiveRules} of a subject.
 */
@Component
@Tag(name = "rules")
@Path("/acs/rules")
public class EffectiveRulesResource extends AbstractBaseResource {
    /**
     * The query parameter name is shared by both handlers so that they read the refresh flag from
     * the same key.
     */
    private static final String REFRESH_QUERY_PARAM = "refresh";
    private static final String DO_NOT_REFRESH = "false";

    private final Logger log = LoggerFactory.getLogger(EffectiveRulesResource.class);

    /**
     * Returns the effective rules as a future, re-evaluating them when the refresh flag is true.
     */
    @Autowired
    private EffectiveRulesService effectiveRulesService;

    /**
     * Converts the transfer-object subject type to the model type, and the model rules to the
     * response media.
     */
    @Autowired
    private EffectiveRulesMapper mapper;

    /**
     * Builds the rules-me link from the current request's routing context, and is used only for
     * non-resource subjects.
     */
    @Autowired
    AccessControlUriHelper uriHelper;

    /**
     * Returns the effective {@link EffectiveRules} for a subject, given the subject's subjectTypeTO
     * and subjectId.
     *
     * @param routingContext the vertx routing context
     * @param tenantId the tenant id
     * @param subjectTypeTO the subject type
     * @param subjectId the subject id
     * @param refresh read new values if set to true, otherwise use cached values.
     */
    @GET
    @Operation(summary = "Get effective rules for a subject (User, OAuthClient, Resource etc)",
            extensions = @Extension(name = "x-vidm-eecache", properties = {
                    @ExtensionProperty(name = "key-pattern", value = "RULES--{x-tenant-id}--{subject_type}--{subject_id}--{refresh}") }))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Effective rules for subject returned successfully",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.accesscontrol.effective.rules+json",
                            schema = @Schema(implementation = EffectiveRulesMedia.class)
                    )
            ),
            @ApiResponse(responseCode = "403", description = "Forbidden to get effective rules for given subject"),
            @ApiResponse(responseCode = "404", description = "When trying to get the effective rules for a group"),
            @ApiResponse(responseCode = "500", description = "Update config item failed.")
    })
    @Produces("application/vnd.vmware.vidm.accesscontrol.effective.rules+json")
    @Path("{subject_type}/{subject_id}")
    @ProtectedApi(resource ="vrn:acs:ruleSets",
            actions = "acs:manageRuleSets")
    public CompletableFuture<Void> getRulesForSubject(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The subject type", example = "user", schema = @Schema(allowableValues = {"user", "client", "resource"}), required = true)
            @PathParam("subject_type") final SubjectTypeTO subjectTypeTO,
            @Parameter(description = "The id of the subject", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394", required = true)
            @PathParam("subject_id") final UUID subjectId,
            @Parameter(description = "Indicates if rules must be re-evaluated. If set, cached rules will be discarded", example = DO_NOT_REFRESH, schema = @Schema(type = "boolean", defaultValue = DO_NOT_REFRESH, allowableValues = {"true", "false"}))
            @QueryParam(REFRESH_QUERY_PARAM) @DefaultValue(DO_NOT_REFRESH) final boolean refresh,
            @Parameter(hidden = true) @HeaderParam("x-vidm-eecache-enabled") final boolean isEecacheEnabled) {
        // No validation annotation guards subject_type here, so it may be null; the ternary keeps
        // logging from throwing in that case. The arguments are evaluated even when debug is off.
        log.debug("Getting the effective rules for subject type {} with id {} from tenant {}.",
                    subjectTypeTO == null ? "noSubject" : subjectTypeTO.name(), subjectId, tenantId);
        // With the path form, an unsupported subject type is reported as 404 Not Found.
        return getEffectiveRulesForSubject(routingContext, tenantId, subjectTypeTO, subjectId, refresh, jakarta.ws.rs.core.Response.Status.NOT_FOUND, isEecacheEnabled);
    }

    /**
     * Returns the effective {@link EffectiveRules} for a subject, given the subject's subjectTypeTO
     * and subjectId.
     *
     * @param routingContext the vertx routing context
     * @param tenantId the tenant id
     * @param subjectTypeTO the subject type
     * @param subjectId the subject id
     * @param refresh read new values if set to true, otherwise use cached values.
     */
    @GET
    @Operation(summary = "Get effective rules for a subject (User, OAuthClient, Resource etc)",
            extensions = @Extension(name = "x-vidm-eecache", properties = {
                    @ExtensionProperty(name = "key-pattern", value = "RULES--{x-tenant-id}--{subject_type}--{subject_id}--{refresh}") }))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Effective rules for subject returned successfully",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.accesscontrol.effective.rules+json",
                            schema = @Schema(implementation = EffectiveRulesMedia.class)
                    )
            ),
            @ApiResponse(responseCode = "403", description = "Forbidden to get effective rules for given subject"),
            @ApiResponse(responseCode = "400", description = "When trying to get the effective rules for a group"),
            @ApiResponse(responseCode = "500", description = "Update config item failed.")
    })
    @Produces("application/vnd.vmware.vidm.accesscontrol.effective.rules+json")
    @ProtectedApi(resource ="vrn:acs:ruleSets",
            actions = "acs:manageRuleSets")
    public CompletableFuture<Void> getRules(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The subject type", example = "user", schema = @Schema(allowableValues = {"user", "client", "resource"}), required = true)
            @QueryParam("subject_type") final SubjectTypeTO subjectTypeTO,
            @Parameter(description = "The id of the subject", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394", required = true)
            @QueryParam("subject_id") final UUID subjectId,
            @Parameter(description = "Indicates if rules must be re-evaluated. If set, cached rules will be discarded", example = DO_NOT_REFRESH, schema = @Schema(type = "boolean", defaultValue = DO_NOT_REFRESH, allowableValues = {"true", "false"}))
            @QueryParam(REFRESH_QUERY_PARAM) @DefaultValue(DO_NOT_REFRESH) final boolean refresh,
            @Parameter(hidden = true) @HeaderParam("x-vidm-eecache-enabled") final boolean isEecacheEnabled) {
        log.debug("Getting the effective rules for subject type {} with id {} from tenant {} (refreshing the rules {}).",
                    subjectTypeTO == null ? "noSubject" : subjectTypeTO.name(), subjectId, tenantId, refresh);
        // With the query form, the same unsupported subject type is reported as 400 Bad Request
        // instead.
        return getEffectiveRulesForSubject(routingContext, tenantId, subjectTypeTO, subjectId, refresh, jakarta.ws.rs.core.Response.Status.BAD_REQUEST, isEecacheEnabled);
    }

    /**
     * invalidStatus is the only difference between the two public handlers; it is the status
     * applied when a RulesUnsupportedSubjectType failure reaches the handler at the end.
     */
    private CompletableFuture<Void> getEffectiveRulesForSubject(final RoutingContext routingContext, final String tenantId,
            final SubjectTypeTO subjectTypeTO, final UUID subjectId, boolean refresh,
            jakarta.ws.rs.core.Response.Status invalidStatus, boolean isEecacheEnabled) {
        // The mapper call is placed inside supplyAsync, so an exception it throws completes the
        // future exceptionally and reaches the exceptionally handler, rather than escaping the
        // handler method synchronously. Only RulesUnsupportedSubjectType is given an explicit
        // status here; any other failure type gets no mapping from this class and is left to the
        // failure responder.
        return CompletableFuture.supplyAsync(() -> mapper.toSubjectType(subjectTypeTO), executor)
                .thenComposeAsync((subjectType) -> effectiveRulesService.getEffectiveRules(tenantId, subjectType, subjectId, refresh), executor)
                .thenAcceptAsync(effectiveRules -> createSuccessfulResponseAndEndContext(tenantId, routingContext, effectiveRules, subjectId, subjectTypeTO, isEecacheEnabled), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(RulesUnsupportedSubjectType.class, invalidStatus)::fail);
    }

    /**
     * Runs after the rules are resolved. It converts them to media, applies the subject-specific
     * extra step (link or cache), logs, and finally ends the routing context with the 200
     * response.
     */
    private void createSuccessfulResponseAndEndContext(String tenantId, RoutingContext routingContext, EffectiveRules effectiveRules, UUID subjectId,
            SubjectTypeTO subjectTypeTO, boolean isEecacheEnabled) {
        final EffectiveRulesMedia effectiveRulesMedia = mapper.toMedia(effectiveRules);
        // The comparison is by enum identity, so user, client and any other non-resource type,
        // including null, take the link branch.
        if (subjectTypeTO != SubjectTypeTO.resource) {
            addRulesMeLink(routingContext, effectiveRulesMedia);
        } else {
            // The key comes from tenant, subjectTypeTO.toString() and subjectId, and the header
            // flag isEecacheEnabled is passed through unchanged to the inherited replenishCache.
            replenishCache(CacheUtils.buildEECacheKeyForEffectiveRules(tenantId, subjectTypeTO.toString(), subjectId), effectiveRulesMedia, isEecacheEnabled);
        }

        // The guard skips the getAuthTokenRule and getExpiry calls entirely when debug logging is
        // off.
        if(log.isDebugEnabled()) {
            log.debug("Returning rules {} for subjectType:{}, subjectId:{}, expiresAt: {}",
                    effectiveRulesMedia.getAuthTokenRule(), subjectTypeTO, subjectId, effectiveRulesMedia.getAuthTokenRule().getExpiry());
        }
        // The content type matches the @Produces value of both handlers.
        Response.ok()
                .type("application/vnd.vmware.vidm.accesscontrol.effective.rules+json")
                .entity(effectiveRulesMedia)
                .end(routingContext);
    }

    /**
     * The link is derived from the incoming request, then set on the auth token rule through
     * refetchLink before the media is serialized.
     */
    private void addRulesMeLink(RoutingContext routingContext, final EffectiveRulesMedia effectiveRulesMedia) {
        final String rulesMeLink = uriHelper.getRulesMeLink(routingContext);
        effectiveRulesMedia.getAuthTokenRule().refetchLink(rulesMeLink);
    }
}
