/*
 * Serves the tenant's OAuth2 app templates under /acs/oauth2templates with a paged listing and a
 * create call. Both handlers build a CompletableFuture chain on the inherited executor and hand
 * the lookup or save to OAuth2AppTemplateService. They convert between model and media through
 * OAuth2AppTemplateMapper and write the response straight to the Vert.x RoutingContext instead of
 * returning a value. A failure in any stage skips to one closing exceptionally stage, which maps
 * known exception types to HTTP statuses. The listing handler hands response building to a private
 * helper that turns a Page of models into list media.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.OAuth2AppTemplateService;
import com.vmware.vidm.accesscontrol.auth.template.OAuth2AppTemplateListMedia;
import com.vmware.vidm.accesscontrol.auth.template.OAuth2AppTemplateMedia;
import com.vmware.vidm.accesscontrol.exceptions.BuiltInOAuth2TemplateTenantNotEditable;
import com.vmware.vidm.accesscontrol.exceptions.InvalidOAuth2TemplateException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2AppTemplateNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2TemplateAlreadyExistsException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2AppTemplateMapper;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.tracing.annotation.Trace;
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

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Profile("authz")
@Component
@Path("/acs/oauth2templates")
@Tag(name = "oauth2Admin", description = "Endpoints for managing OAuth 2.0 clients.")
@Trace(useCase = "oauth2_template")
@Validated
public class OAuth2AppTemplatesResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(OAuth2AppTemplatesResource.class);

    /**
     * Names the query parameter that switches built-in templates on or off. JAX-RS matches query
     * parameter names exactly, so callers must send this all-lower-case spelling.
     */
    private static final String RETURN_BUILTIN_TEMPLATES =  "returnbuiltintemplates";

    /**
     * Maps single templates between model and media in both directions, and maps whole lists for
     * the listing response.
     */
    @Autowired
    OAuth2AppTemplateMapper oAuth2AppTemplateMapper;

    /**
     * Does the tenant-scoped lookup and the save; both calls made here return futures that the
     * handlers compose into their chains.
     */
    @Autowired
    OAuth2AppTemplateService oAuth2AppTemplateService;

    /**
     * Lists the tenant's templates one page at a time; with no query parameters the request gets
     * page 1 of 20 with built-in templates included. The returned future completes once the
     * response has been ended or the failure has been handled.
     */
    @GET
    @Produces("application/vnd.vmware.horizon.manager.oauth2apptemplate.list+json")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Return successfully the OAuth2 Templates.",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.oauth2apptemplate.list+json",
                            schema = @Schema(implementation = OAuth2AppTemplateListMedia.class))),
            @ApiResponse(responseCode = "403", description = "Do not have the permission to read the OAuth2 Templates")})
    @Operation(summary = "Gets the list of OAuth2 Templates for the tenant.")
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
    public CompletableFuture<Void> getOAuth2Templates(@Parameter(hidden = true) final RoutingContext routingContext,
                                                      @Parameter(hidden = true) @TenantId final String tenantId,
                                                      @Parameter(description = "The index of the page. Pages start with index 1.",
                                                              example = "1", schema = @Schema(defaultValue = "1"))
                                                 @QueryParam("startIndex") @DefaultValue("1")
                                                 final Integer startIndex,
                                                      @Parameter(description = "Number of results per page.", example = "20",
                                                              schema = @Schema(defaultValue = "20"))
                                                 @QueryParam("pageSize") @DefaultValue("20")
                                                 final Integer pageSize,
                                                      @Parameter(description = "Flag to indicate whether built-in templates should be returned",
                                                              schema = @Schema(type = "boolean",
                                                                      defaultValue = "true",
                                                                      allowableValues = {"true", "false"}))
                                                 @QueryParam(RETURN_BUILTIN_TEMPLATES)
                                                 @DefaultValue("true")
                                                 final Boolean returnBuiltInTemplates) {
        log.debug("Getting all oauth2AppTemplates for tenant {}.", tenantId);
        // Every stage runs on the executor. The Optional is always present, so the service always
        // receives explicit paging. An InvalidPageInfoException from any stage becomes 400 and
        // OAuth2AppTemplateNotFoundException becomes 404; other exceptions get the failure
        // builder's default handling.
        return CompletableFuture.supplyAsync(() -> new PageInfo().withStart(startIndex).withSize(pageSize), executor)
                .thenComposeAsync(pageInfo ->
                        oAuth2AppTemplateService.getOAuth2AppTemplates(tenantId, returnBuiltInTemplates,
                                Optional.of(pageInfo)), executor)
                .thenAcceptAsync(appTemplatesPage -> asOAuth2TemplateListPage(appTemplatesPage, pageSize, routingContext),
                        executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2AppTemplateNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)::fail);
    }

    @POST
    @Produces("application/vnd.vmware.horizon.manager.oauth2apptemplate+json")
    @Consumes("application/vnd.vmware.horizon.manager.oauth2apptemplate+json")
    @RequestBody(content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.oauth2apptemplate+json",
            schema = @Schema(implementation = OAuth2AppTemplateMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "OAuth2 Template created successfully",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2apptemplate+json",
                            schema = @Schema(implementation = OAuth2AppTemplateMedia.class))),
            @ApiResponse(responseCode = "409", description = "If an OAuth2 Template with the same appProductId already exists."),
            @ApiResponse(responseCode = "400", description = "When the Application Template name, or Grant types, or redirect URI are invalid.")
    })
    @Operation(summary = "Create an OAuth2 Template for the tenant.")
    @ProtectedApi(providerId = "acs:OAuth2AppTemplateResource", provideRequestBody = true)
    public CompletableFuture<Void> createOAuth2Template(@Parameter(hidden = true) final RoutingContext routingContext,
                                                        @Parameter(hidden = true) @TenantId final String tenantId,
                                                        @Parameter(description = "The OAuth2 Template information", required = true)
                                                        @Valid OAuth2AppTemplateMedia oAuth2AppTemplateMedia) {
        log.debug("Creating a new oauth2AppTemplate {} for tenant {}.", oAuth2AppTemplateMedia, tenantId);
        // Mapping runs inside supplyAsync, so an exception thrown by fromMedia completes the
        // future exceptionally and still reaches the status mapping.
        return CompletableFuture.supplyAsync(() -> oAuth2AppTemplateMapper.fromMedia(oAuth2AppTemplateMedia)
                        .withTenantId(tenantId), executor)
                .thenApply(provided -> {
                    // This runs on the thread that completed the mapping stage. A throw here skips
                    // the service call, so nothing is stored.
                    OAuth2Util.disallowSpecialScopes(provided.getScopes());
                    return provided;
                })
                .thenComposeAsync(provided -> oAuth2AppTemplateService.addOAuth2AppTemplate(provided), executor)
                .thenAcceptAsync(appTemplate -> {
                    // The media is built from the template the service returned, not from the
                    // request body, so the response shows the service's result.
                    OAuth2AppTemplateMedia media = oAuth2AppTemplateMapper.toMedia(appTemplate);
                    // end writes status 201 and the body to the routing context, so this stage
                    // itself produces no value.
                    com.vmware.vidm.common.vertx.Response.create()
                            .status(Response.Status.CREATED)
                            .type("application/vnd.vmware.horizon.manager.oauth2apptemplate+json")
                            .entity(media)
                            .end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2TemplateAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(BuiltInOAuth2TemplateTenantNotEditable.class, Response.Status.FORBIDDEN)
                        .withMapping(InvalidOAuth2TemplateException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2AppTemplateNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Sends the 200 list response. pageSize is the value the caller asked for and is echoed back
     * rather than read from the page: a request for 20 that finds only 7 templates still reports a
     * page size of 20.
     */
    private void asOAuth2TemplateListPage(final Page<OAuth2AppTemplate> appTemplatePage, final int pageSize,
                                         RoutingContext routingContext) {
        // Only the current page's elements are converted; the totals come from the Page itself.
        List<OAuth2AppTemplateMedia> mediaList = oAuth2AppTemplateMapper.toMedia(appTemplatePage.getElements());

        // The total element count is cast to int for the media, and buildUris is given the
        // oauth2templates segment for its URIs.
        com.vmware.vidm.common.vertx.Response.ok()
                .type("application/vnd.vmware.horizon.manager.oauth2apptemplate.list+json")
                .entity(new OAuth2AppTemplateListMedia()
                        .withTotalCount((int) appTemplatePage.getTotalElements())
                        .withTotalPages(appTemplatePage.getTotalPages())
                        .withPageNumber(appTemplatePage.getPageNumber())
                        .withPageSize(pageSize)
                        .buildUris("oauth2templates")
                        .withItems(mediaList))
                .end(routingContext);
    }
}
