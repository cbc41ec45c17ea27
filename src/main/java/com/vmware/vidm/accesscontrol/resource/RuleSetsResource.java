/*
 * Exposes the rule-set collection over HTTP with two create handlers and two list handlers; each
 * pair shares a verb and path and is told apart only by media type, v1 or v2. Every handler builds
 * a CompletableFuture chain whose stages run on the executor. The chain maps or builds the input,
 * calls RuleSetService, converts the result back to media and writes it through the
 * RoutingContext. If any stage fails, the rest are skipped and the failure goes to exceptionally,
 * which turns known exception types into HTTP statuses. The mapper and service are shared injected
 * beans, and the class keeps no per-request state.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.RuleSetListMedia;
import com.vmware.vidm.accesscontrol.RuleSetListV2Media;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.RuleSetV2Media;
import com.vmware.vidm.accesscontrol.exceptions.BuiltInRuleSetNotEditable;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.RuleSetMapper;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/acs/rulesets")
@Tag(name = "rulesets", description = "Manages the collection of RuleSets and the operations related to the collection (e.g add a RuleSet to the collection or get the collection etc).")
public class RuleSetsResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(RuleSetsResource.class);

    /**
     * Converts between the v1 and v2 media classes and the RuleSet model in both directions, for
     * single rule sets and for lists.
     */
    @Autowired
    private RuleSetMapper ruleSetMapper;

    /**
     * Does the actual insert and the paged lookup; both calls return futures, which the handlers
     * compose into their chains.
     */
    @Autowired
    private RuleSetService ruleSetService;

    /**
     * Fixed to true and passed as the second argument of every getAllRuleSets call, so both list
     * endpoints issue the same service query.
     */
    private static final boolean INCLUDE_BUILTIN_RULESETS = true;
    private static final String QUERY_PARAM_TAG = "tag";

    /**
     * v1 create, selected when the request body has the v1 ruleset content type; the response is
     * written in the same v1 type.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.accesscontrol.ruleset+json")
    @Produces("application/vnd.vmware.vidm.accesscontrol.ruleset+json")
    @Operation(summary = "Creates a RuleSet")
    @RequestBody(required = true,
        content = { @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset+json", schema = @Schema(implementation = RuleSetMedia.class)),
                    @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json", schema = @Schema(implementation = RuleSetV2Media.class)) })
    @ApiResponses({
        @ApiResponse(
            responseCode = "201",
            description = "RuleSet created successfully",
            content = {@Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset+json", schema = @Schema(implementation = RuleSetMedia.class)),
                        @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json", schema = @Schema(implementation = RuleSetV2Media.class))}
        ),
        @ApiResponse(responseCode = "400", description = "The supplied JSON is incorrect"),
        @ApiResponse(responseCode = "403", description = "Forbidden to add ruleSet"),
        @ApiResponse(responseCode = "409", description = "A ruleSet with the same name already exists or the ruleSet is a built in ruleSet.")
    })
    @ProtectedApi(
            resource = "vrn:acs:ruleSets",
            actions = "acs:manageRuleSets"
    )
    public CompletableFuture<Void> addRuleSet(
            @Parameter(hidden = true)final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "the ruleSet information", required = true) RuleSetMedia ruleSetMedia) {

        log.debug("Creating a new ruleSet {} for tenant {}.", ruleSetMedia, tenantId);

        // The tenant id from @TenantId is applied to the mapped model before the service sees it,
        // so the new rule set is scoped to the tenant resolved for the request. thenComposeAsync
        // flattens the service's own future, so the next stage receives the stored RuleSet rather
        // than a nested future.
        return CompletableFuture
                .supplyAsync(
                        () -> ruleSetMapper.fromMedia(ruleSetMedia)
                                .withTenantId(tenantId),
                        executor)
                .thenComposeAsync(provided -> ruleSetService.addRuleSet(provided), executor)
                .thenAcceptAsync(ruleSet -> {
                    // Converts the RuleSet returned by the service, not the request body, so the
                    // reply reflects what the service produced.
                    RuleSetMedia media = ruleSetMapper.toMedia(ruleSet);
                    Response
                        .ok()
                        .type("application/vnd.vmware.vidm.accesscontrol.ruleset+json")
                        .entity(media)
                        .end(routingContext);
                }, executor)
                .exceptionally(handlePostException(routingContext));
    }

    /**
     * v2 overload on the same path and verb, chosen by the v2 content type and hidden from the API
     * docs. Its chain matches the v1 handler except that it calls fromMediaV2/toMediaV2 and
     * replies in the v2 type.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json")
    @Produces("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json")
    @Operation(summary = "Creates a RuleSet Version 2", hidden = true)
    @ProtectedApi(
            resource = "vrn:acs:ruleSets",
            actions = "acs:manageRuleSets"
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "201",
            description = "RuleSet created successfully",
            content = {
                @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset+json", schema = @Schema(implementation = RuleSetMedia.class)),
                @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json", schema = @Schema(implementation = RuleSetV2Media.class))
            }
        ),
        @ApiResponse(responseCode = "400", description = "The supplied JSON is incorrect"),
        @ApiResponse(responseCode = "403", description = "Forbidden to add ruleSet"),
        @ApiResponse(responseCode = "409", description = "A ruleSet with the same name already exists or the ruleSet is a built in ruleSet.")
    })
    public CompletableFuture<Void> addRuleSet(
            @Parameter(hidden = true)final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "the ruleSet information", required = true) RuleSetV2Media ruleSetMedia) {

        log.debug("Creating a new V2 ruleSet {} for tenant {}.", ruleSetMedia, tenantId);

        return CompletableFuture
                .supplyAsync(
                        () -> ruleSetMapper.fromMediaV2(ruleSetMedia)
                                .withTenantId(tenantId),
                        executor)
                .thenComposeAsync(provided -> ruleSetService.addRuleSet(provided), executor)
                .thenAcceptAsync(ruleSet -> {
                    // Answers in the v2 shape, so a v2 client gets back the same media type it
                    // sent.
                    RuleSetV2Media media = ruleSetMapper.toMediaV2(ruleSet);
                    Response
                        .ok()
                        .type("application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json")
                        .entity(media)
                        .end(routingContext);
                }, executor)
                .exceptionally(handlePostException(routingContext));

    }

    /**
     * v1 list, selected when the client accepts the v1 list type. When a query parameter is
     * absent, startIndex falls back to 1, pageSize to 20 and tag to null; the value is then passed
     * to the service unchanged.
     */
    @GET
    @Operation(summary = "Get all RuleSets")
    @ApiResponses({
        @io.swagger.v3.oas.annotations.responses.ApiResponse(
            responseCode = "200",
            description = "RuleSets returned successfully",
            content = {
                @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.list+json", schema = @Schema(implementation = RuleSetListMedia.class)),
                @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset.list+json", schema = @Schema(implementation = RuleSetListV2Media.class))
            }
        ),
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Forbidden to get RuleSets"),
        @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid pagination parameters"),
        @ApiResponse(responseCode = "409", description = "A ruleSet with the same name already exists or the ruleSet is a built in ruleSet.")
    })
    @Produces(value = {"application/vnd.vmware.vidm.accesscontrol.ruleset.list+json"})
    @ProtectedApi(
            resource = "vrn:acs:ruleSets",
            actions = "acs:readRuleSets"
    )
    public CompletableFuture<Void> getAllRuleSets(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "The index of the page. Pages start with index 1.", example = "1")
            @QueryParam("startIndex") @DefaultValue("1") Integer startIndex,
            @Parameter(description = "Number of results per page.", example = "20")
            @QueryParam("pageSize") @DefaultValue("20") Integer pageSize,
            @Parameter(description = "Ruleset tag to filter out Rulesets having the same tag. If no tag is provided then all the rulesets without tags is returned", example = "resource")
            @QueryParam("tag") String tag) {

        log.debug("Getting all ruleSets for tenant {}.", tenantId);

        // PageInfo is built inside supplyAsync rather than directly. That way, anything thrown
        // while building it completes the future exceptionally and reaches handleGetException,
        // instead of escaping the method.
        CompletableFuture<PageInfo> pageInfoFuture =
                CompletableFuture.supplyAsync(() -> new PageInfo().withStart(startIndex).withSize(pageSize), executor);

        // The raw request pageSize, not a value from the returned Page, is handed to sendResponse
        // and echoed in the reply.
        return pageInfoFuture.thenComposeAsync(
                pageInfo -> ruleSetService.getAllRuleSets(tenantId, INCLUDE_BUILTIN_RULESETS, tag, Optional.of(pageInfo)), executor)
                .thenAcceptAsync(ruleSetsPage -> sendResponse(ruleSetsPage, pageSize, routingContext), executor)
                .exceptionally(handleGetException(routingContext));
    }

    /**
     * v2 list, identical to the v1 list in parameters, service call and error mapping; only the
     * produced type and the response builder differ. It is hidden from the API docs.
     */
    @GET
    @Operation(summary = "Get all RuleSets Version 2", hidden = true)
    @Produces(value = {"application/vnd.vmware.vidm.accesscontrol.v2.ruleset.list+json"})
    @ProtectedApi(
            resource = "vrn:acs:ruleSets",
            actions = "acs:readRuleSets"
    )
    @ApiResponses({
        @ApiResponse(
            responseCode = "200",
            description = "RuleSets returned successfully",
            content = {
                @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.ruleset.list+json", schema = @Schema(implementation = RuleSetListMedia.class)),
                @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset.list+json", schema = @Schema(implementation = RuleSetListV2Media.class))
            }
        ),
        @ApiResponse(responseCode = "403", description = "Forbidden to get RuleSets"),
        @ApiResponse(responseCode = "400", description = "Invalid pagination parameters"),
        @ApiResponse(responseCode = "409", description = "A ruleSet with the same name already exists or the ruleSet is a built in ruleSet.")
    })
    public CompletableFuture<Void> getAllRuleSetsV2(
            final RoutingContext routingContext,
            @TenantId String tenantId,
            @QueryParam("startIndex") @DefaultValue("1") Integer startIndex,
            @QueryParam("pageSize") @DefaultValue("20") Integer pageSize,
            @QueryParam(QUERY_PARAM_TAG) String tag) {

        log.debug("Getting all ruleSets (v2) for tenant {}.", tenantId);

        CompletableFuture<PageInfo> pageInfoFuture =
                CompletableFuture.supplyAsync(() -> new PageInfo().withStart(startIndex).withSize(pageSize), executor);

        return pageInfoFuture.thenComposeAsync(
                pageInfo -> ruleSetService.getAllRuleSets(tenantId, INCLUDE_BUILTIN_RULESETS, tag, Optional.of(pageInfo)), executor)
                .thenAcceptAsync(ruleSetsPage -> sendResponseV2(ruleSetsPage, pageSize, routingContext), executor)
                .exceptionally(handleGetException(routingContext));
    }

    /**
     * Builds the v1 list body. The counts and page number come from the Page, while the page size
     * is echoed from the request. For example, a request with pageSize=20 whose Page reports 45
     * elements on page 2 replies with totalCount 45, pageNumber 2 and pageSize 20, plus the items
     * of that page only.
     */
    private void sendResponse(Page<RuleSet> ruleSetsPage, Integer pageSize, RoutingContext routingContext) {
        // Integer.valueOf("20") gives 20, so a null size falls back to the same value as the
        // query-parameter default.
        pageSize = pageSize == null ? Integer.valueOf("20") : pageSize;
        // Only the current page's elements are mapped, so items never holds more than one page.
        List<RuleSetMedia> mediaList = ruleSetMapper.toMedia(ruleSetsPage.getElements());
        // The links are built from "/acs/rulesets", the same base path as the class's @Path.
        Response.ok()
            .type("application/vnd.vmware.vidm.accesscontrol.ruleset.list+json")
            .entity(new RuleSetListMedia()
                        .withTotalCount((int) ruleSetsPage.getTotalElements())
                        .withTotalPages(ruleSetsPage.getTotalPages())
                        .withPageNumber(ruleSetsPage.getPageNumber())
                        .withPageSize(pageSize)
                        .buildUris("/acs/rulesets")
                        .withItems(mediaList))
                .end(routingContext);
    }

    /**
     * v2 twin of sendResponse: same counts, size fallback and links, but with v2 item media in a
     * RuleSetListV2Media body.
     */
    private void sendResponseV2(Page<RuleSet> ruleSetsPage, Integer pageSize, RoutingContext routingContext) {
        pageSize = pageSize == null ? Integer.valueOf("20") : pageSize;
        List<RuleSetV2Media> mediaList = ruleSetMapper.toMediaV2(ruleSetsPage.getElements());
        Response.ok()
            .type("application/vnd.vmware.vidm.accesscontrol.v2.ruleset.list+json")
            .entity(new RuleSetListV2Media()
                        .withTotalCount((int) ruleSetsPage.getTotalElements())
                        .withTotalPages(ruleSetsPage.getTotalPages())
                        .withPageNumber(ruleSetsPage.getPageNumber())
                        .withPageSize(pageSize)
                        .buildUris("/acs/rulesets")
                        .withItems(mediaList))
                .end(routingContext);
    }

    /**
     * Builds a failure handler bound to this request and returns its fail method for use in
     * exceptionally. An existing name and a built-in rule set both map to 409, an invalid rule set
     * to 400, and a missing one to 404.
     */
    private Function<Throwable, ? extends Void> handlePostException(final RoutingContext routingContext) {
        return Response.failure(routingContext)
                .withMapping(RuleSetAlreadyExistsException.class, Status.CONFLICT)
                .withMapping(BuiltInRuleSetNotEditable.class, Status.CONFLICT)
                .withMapping(RuleSetInvalidException.class, Status.BAD_REQUEST)
                .withMapping(RuleSetNotFoundException.class, Status.NOT_FOUND)::fail;
    }

    /**
     * Failure mapping for the list handlers: a missing rule set maps to 404 and invalid paging
     * data to 400.
     */
    private Function<Throwable, ? extends Void> handleGetException(final RoutingContext routingContext) {
        return Response.failure(routingContext)
                .withMapping(RuleSetNotFoundException.class, Status.NOT_FOUND)
                .withMapping(InvalidPageInfoException.class, Status.BAD_REQUEST)::fail;
    }
}
