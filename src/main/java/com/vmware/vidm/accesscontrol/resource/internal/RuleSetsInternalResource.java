/*
 * Serves an internal GET endpoint that lists a tenant's rule sets, with built-in ones included and
 * an optional tag filter. RuleSetService supplies the rule sets and RuleSetMapper converts their
 * elements to media. The list is wrapped in RuleSetListMedia, given to replenishCache under a key
 * built from the tenant and tag, and written as a 200 response. Failures go to handleGetException,
 * which maps RuleSetNotFoundException to 404 and InvalidPageInfoException to 400.
 */
package com.vmware.vidm.accesscontrol.resource.internal;

import com.vmware.vidm.accesscontrol.RuleSetListMedia;
import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.RuleSetMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.eecache.KeyBuilder;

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

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
@Path("/acs/internal/rulesets")
@Tag(name = "ruleSetsInternal", description = "Internal end point to retrieve all the rulesets for the tenant")
@SecurityRequirement(name = "AuthToken,service", scopes = "system")
@ServiceToken
public class RuleSetsInternalResource extends AbstractBaseResource {
    /**
     * Name of the optional query parameter that selects rule sets by tag.
     */
    private static final String QUERY_PARAM_TAG = "tag";
    /**
     * Appears only as the documented example value of the tag parameter.
     */
    private static final String TAG_APP_ACCESS = "APP_ACCESS";
    /**
     * Passed as true to getAllRuleSets on every call, so built-in rule sets are never filtered out
     * by this endpoint.
     */
    private static final boolean INCLUDE_BUILT_IN_RULE_SETS = true;
    private final RuleSetMapper ruleSetMapper;
    private final RuleSetService ruleSetService;

    public RuleSetsInternalResource(final RuleSetMapper ruleSetMapper, final RuleSetService ruleSetService) {
        this.ruleSetMapper = ruleSetMapper;
        this.ruleSetService = ruleSetService;
    }

    @GET
    @Operation(summary = "Get all RuleSets by tags", extensions = @Extension(name = "x-vidm-eecache", properties = @ExtensionProperty(name = "key-pattern", value = "RULESETS-INTERNAL--ACS--{x-tenant-id}--{tag}")))
    @ApiResponses({@ApiResponse(
        responseCode = "200",
        description = "RuleSets returned successfully",
        content = @Content(
            mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.list+json",
            schema = @Schema(implementation = RuleSetListMedia.class)
        )
    ), @ApiResponse(responseCode = "403", description = "Forbidden to get RuleSets")})
    @Produces("application/vnd.vmware.vidm.accesscontrol.ruleset.list+json")
    @ProtectedApi(resource = "vrn:acs:ruleSets", actions = {"acs:readRuleSets"})
    public CompletableFuture<Void> getAllRuleSetsInternal(
        @Parameter(hidden = true) final RoutingContext routingContext, @Parameter(hidden = true) @TenantId final String tenantId,
        @Parameter(description = "All RuleSets with this tag will be returned. " +
                "If no parameter is provided, returns rules that has no tags", example = TAG_APP_ACCESS)
            @QueryParam(QUERY_PARAM_TAG) final String tag,
        @Parameter(hidden = true) @HeaderParam("x-vidm-eecache-enabled") final boolean isEecacheEnabled) {
        // Optional.empty() fills the last argument of getAllRuleSets. Only getElements() of the
        // returned result reaches the mapper, so any other data in that result is dropped.
        return ruleSetService.getAllRuleSets(tenantId, INCLUDE_BUILT_IN_RULE_SETS, tag, Optional.empty())
                .thenApply(ruleSets -> this.ruleSetMapper.toMedia(ruleSets.getElements()))
                .thenAccept(ruleSetMediaList -> {
                    // The cast narrows whatever withItems returns back to RuleSetListMedia so that
                    // the typed object can be cached and sent.
                    final RuleSetListMedia response = (RuleSetListMedia) new RuleSetListMedia().withItems(ruleSetMediaList);
                    // The template is the same string as the key-pattern in the @Operation
                    // extension, with its two placeholders filled from the tenant id and the tag.
                    // For tenant t1 and tag APP_ACCESS, the pattern reads
                    // RULESETS-INTERNAL--ACS--t1--APP_ACCESS.
                    replenishCache(new KeyBuilder("RULESETS-INTERNAL--ACS--{x-tenant-id}--{tag}")
                            .withVariable("x-tenant-id", tenantId)
                            .withVariable("tag", tag)
                            .build(), response, isEecacheEnabled);
                    // The media type is set explicitly on the response to match @Produces.
                    Response.ok().type("application/vnd.vmware.vidm.accesscontrol.ruleset.list+json").entity(response).end(routingContext);
                }).exceptionally(handleGetException(routingContext));
    }

    /**
     * Builds a new failure handler for each request, bound to that request's routingContext. Only
     * the two listed exception types get explicit statuses here.
     */
    private Function<Throwable, Void> handleGetException(RoutingContext routingContext) {
        return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(RuleSetNotFoundException.class, jakarta.ws.rs.core.Response.Status.NOT_FOUND)
                .withMapping(InvalidPageInfoException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)::fail;
    }
}
