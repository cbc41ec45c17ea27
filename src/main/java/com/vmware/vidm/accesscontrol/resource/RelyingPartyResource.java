/*
 * Manages relying parties over system-only REST endpoints for create, update, list and delete
 * under /acs/relying-party. The create, update and delete endpoints map the request items to
 * models, call RelyingPartyService, and turn its PartialResponse into a list with one SUCCESS or
 * FAILED entry per issuer, so a batch can partly succeed and still return 200. Create first checks
 * that the request comes from the root tenant and that no issuer uses a reserved path. Listing
 * builds page info from query parameters and wraps the returned page with totals and URIs. Every
 * chain ends in the vertx failure handler, and some endpoints add exception-to-status mappings.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.RelyingPartyListMedia;
import com.vmware.vidm.accesscontrol.RelyingPartyMedia;
import com.vmware.vidm.accesscontrol.RelyingPartyResponseListMedia;
import com.vmware.vidm.accesscontrol.RelyingPartyResponseMedia;
import com.vmware.vidm.accesscontrol.RelyingPartyService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.RelyingPartyException;
import com.vmware.vidm.accesscontrol.mapper.RelyingPartyMapper;
import com.vmware.vidm.accesscontrol.model.PartialResponse;
import com.vmware.vidm.accesscontrol.model.RelyingParty;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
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

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Path("/acs")
@Component
@Validated
@Tag(name = "relying-party", description = "Endpoints for relying party")

public class RelyingPartyResource extends AbstractBaseResource {

    /**
     * Performs the batch operations and paging; each batch call returns a future of a
     * PartialResponse.
     */
    @Autowired
    private RelyingPartyService relyingPartyService;

    /**
     * Converts between request media and RelyingParty models in both directions.
     */
    @Autowired
    private RelyingPartyMapper relyingPartyMapper;

    /**
     * Supplies the root tenant id; it is called on every create request, not cached here.
     */
    @Autowired
    @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    /**
     * Create is the only endpoint that validates tenant and issuer before calling the service.
     */
    @POST
    @Path("/relying-party")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json")
    @Operation(summary = "Establish Relying Party")
    @RequestBody(content = {
            @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json",
                    schema = @Schema(implementation = RelyingPartyListMedia.class))})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The relying party created successfully.",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json",
                            schema = @Schema(implementation = RelyingPartyResponseListMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request is invalid")
    })
    @RolesAllowed("system")
    public CompletableFuture<Void> createRelyingParty(
            final @Parameter(hidden = true) RoutingContext routingContext,
            final @Parameter(hidden = true) @TenantId String tenantId,
            @Valid RelyingPartyListMedia relyingPartyListMedia) {
        // Validation runs first on the executor; if it throws, the service is never called, and
        // RelyingPartyException is mapped to 400.
        return CompletableFuture.runAsync(() -> validateIssuerAndTenant(relyingPartyListMedia, tenantId), executor)
                .thenCompose( v -> relyingPartyService.createRelyingParties(relyingPartyMapper.fromRelyingMedia(relyingPartyListMedia.getItems())))
                .thenApply(relyingPartyPartialResponse -> convertResponse(relyingPartyPartialResponse, "Created"))
                .thenAccept(relyingPartyMedia -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.OK)
                        .entity(relyingPartyMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(RelyingPartyException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Update has no tenant or issuer validation step, and its failures use the default handler
     * with no 400 mapping.
     */
    @PATCH
    @Path("/relying-party")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json")
    @Operation(summary = "Update Relying Party")
    @RequestBody(content = {
            @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json",
                    schema = @Schema(implementation = RelyingPartyListMedia.class))})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The relying party updated successfully.",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json",
                            schema = @Schema(implementation = RelyingPartyResponseListMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request is invalid")
    })
    @RolesAllowed("system")
    public CompletableFuture<Void> updateRelyingParty(
            final @Parameter(hidden = true) RoutingContext routingContext,
            final @Parameter(hidden = true) @TenantId String tenantId,
                                                      @Valid RelyingPartyListMedia relyingPartyListMedia) {
        // Items are mapped and sent to the service directly, so an exception from the mapper is
        // thrown synchronously from this method instead of completing the future.
        return relyingPartyService.updateRelyingParties(relyingPartyMapper.fromRelyingMedia(relyingPartyListMedia.getItems()))
                .thenApply(relyingPartyPartialResponse -> convertResponse(relyingPartyPartialResponse, "Updated"))
                .thenAccept(relyingPartyMedia -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.OK)
                        .entity(relyingPartyMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)::fail);
    }

    /**
     * Paging defaults to start_index 1 and page_size 20, and the first page is index 1.
     */
    @GET
    @Path("/relying-party")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json")
    @Operation(summary = "Fetch Relying Party")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The relying party fetched successfully.",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json",
                            schema = @Schema(implementation = RelyingPartyListMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request is invalid")
    })
    @RolesAllowed("system")
    public CompletableFuture<Void> getRelyingParty(
            final @Parameter(hidden = true) RoutingContext routingContext,
            final @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "The index of the page. " +
                    "Pages start with index 1.", example = "1", schema = @Schema(defaultValue = "1"))
            @QueryParam("start_index") @DefaultValue("1") Integer startIndex,
            @Parameter(description = "Number of results per page.", example = "50", schema = @Schema(defaultValue = "20"))
            @QueryParam("page_size") @DefaultValue("20") Integer pageSize) {
        // PageInfo is built on the executor and wrapped in Optional.of, so the service always
        // receives page info; an InvalidPageInfoException anywhere in the chain becomes 400.
        return CompletableFuture.supplyAsync(() -> new PageInfo().withStart(startIndex).withSize(pageSize), executor)
                .thenCompose(pageInfo -> relyingPartyService.getRelyingParties(Optional.of(pageInfo)))
                .thenApply(relyingPartyPage -> {
                    // Page totals are copied onto the list media, with the element total narrowed
                    // to int, and buildUris gets the collection path, presumably to build paging
                    // links.
                    List<RelyingPartyMedia> relyingPartyMediaList = relyingPartyMapper.toRelyingPartyMedia(relyingPartyPage.getElements());
                    return new RelyingPartyListMedia()
                            .withTotalCount((int) relyingPartyPage.getTotalElements())
                            .withTotalPages(relyingPartyPage.getTotalPages())
                            .withPageNumber(relyingPartyPage.getPageNumber())
                            .withPageSize(relyingPartyPage.getPageSize())
                            .buildUris("/acs/relying-party")
                            .withItems(relyingPartyMediaList);
                }).thenAccept(relyingPartyMediaList -> com.vmware.vidm.common.vertx.Response.create()
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json")
                        .entity(relyingPartyMediaList)
                        .status(Response.Status.OK)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)::fail);
    }

    @DELETE
    @Path("/relying-party")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json")
    @Operation(summary = "Delete Relying Party")
    @RequestBody(content = {
            @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json",
                    schema = @Schema(implementation = RelyingPartyListMedia.class))})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The relying party deleted successfully.",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json",
                            schema = @Schema(implementation = RelyingPartyResponseListMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request is invalid")
    })
    @RolesAllowed("system")
    public CompletableFuture<Void> deleteRelyingParty(
            final @Parameter(hidden = true) RoutingContext routingContext,
            final @Parameter(hidden = true) @TenantId String tenantId, RelyingPartyListMedia relyingPartyListMedia) {
        // As with update, mapping happens before any future exists, so a mapping error is thrown
        // directly.
        return relyingPartyService.removeRelyingParties(relyingPartyMapper.fromRelyingMedia(relyingPartyListMedia.getItems()))
                .thenApply(relyingPartyPartialResponse -> convertResponse(relyingPartyPartialResponse, "Deleted"))
                .thenAccept(relyingPartyMedia -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.OK)
                        .entity(relyingPartyMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)::fail);
    }

    /**
     * Builds one response item per issuer, listing all succeeded entries before all failed ones.
     * For example, with operation "Created", two successes and one failure give three items: two
     * with status SUCCESS and message "Successfully Created", then one FAILED item carrying the
     * service's error message.
     */
    private RelyingPartyResponseListMedia convertResponse(PartialResponse<RelyingParty> relyingPartyPartialResponse,
                                                          String operation) {
        List<RelyingPartyResponseMedia> relyingPartyResponseMedia = new ArrayList<>();

        relyingPartyPartialResponse.getSucceeded().forEach(succeededRelyingParty->
                relyingPartyResponseMedia.add(generateRelyingResponseMedia(succeededRelyingParty.getIssuer(),
                        "Successfully " + operation, "SUCCESS")));
        // Failed entries wrap the original model, so the issuer comes from getObject() and the
        // message from the failure itself.
        relyingPartyPartialResponse.getFailed().forEach(failedRelyingParty-> relyingPartyResponseMedia.add(
                generateRelyingResponseMedia(failedRelyingParty.getObject().getIssuer(),
                        failedRelyingParty.getErrorMessage(), "FAILED")));
        RelyingPartyResponseListMedia relyingPartyResponseListMedia = new RelyingPartyResponseListMedia();
        relyingPartyResponseListMedia.setItems(relyingPartyResponseMedia);
        return relyingPartyResponseListMedia;
    }

    /**
     * Copies issuer, status and message into a new media object; status is either "SUCCESS" or
     * "FAILED" as passed by convertResponse.
     */
    private RelyingPartyResponseMedia generateRelyingResponseMedia(String issuer, String message, String status) {
        RelyingPartyResponseMedia responseMedia = new RelyingPartyResponseMedia();
        responseMedia.setIssuer(issuer);
        responseMedia.setStatus(status);
        responseMedia.setMessage(message);
        return responseMedia;
    }

    /**
     * Throws on the first violation, so only one error is reported per request.
     */
    private void validateIssuerAndTenant(RelyingPartyListMedia relyingPartyListMedia, String tenantId) {
        // The tenant must equal the root tenant id, ignoring case; StringUtils treats two nulls as
        // equal and a single null as unequal.
        if (!StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
            throw new RelyingPartyException().invalidTenant(tenantId);
        }
        List<RelyingPartyMedia> relyingPartyMediaList = relyingPartyListMedia.getItems();
        // Every item is checked before anything is created, so one bad issuer rejects the whole
        // batch.
        for(RelyingPartyMedia relyingPartyMedia : relyingPartyMediaList) {
            // Blank issuers skip this check. The "/HWS" test is a case-sensitive substring match,
            // while "/hws" is rejected only as the whole value: "a/HWS/b" and "/hws" throw, but
            // "a/hws/b" passes.
            if (StringUtils.isNotBlank(relyingPartyMedia.getIssuer()) &&
                    (relyingPartyMedia.getIssuer().contains("/HWS") || relyingPartyMedia.getIssuer().equals("/hws"))) {
                throw new RelyingPartyException().relyingPartyIssuerInvalid(relyingPartyMedia.getIssuer());
            }
        }
    }

}
