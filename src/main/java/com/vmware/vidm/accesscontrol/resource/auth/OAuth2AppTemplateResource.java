/*
 * Reads, updates and deletes one tenant's OAuth2 application template, named by the {id} path
 * segment. Every lookup includes built-in templates. GET maps the template to media and calls
 * replenishCache with it. PUT and DELETE call deleteFromCache with the same key. The key comes
 * from buildCacheKey, whose pattern string matches the key-pattern declared on GET's
 * x-vidm-eecache extension, so the two must change together. Each endpoint writes its response to
 * the RoutingContext and maps known exceptions to HTTP statuses in exceptionally.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.OAuth2AppTemplateService;
import com.vmware.vidm.accesscontrol.auth.template.OAuth2AppTemplateMedia;
import com.vmware.vidm.accesscontrol.exceptions.BuiltInOAuth2TemplateTenantNotEditable;
import com.vmware.vidm.accesscontrol.exceptions.InvalidOAuth2TemplateException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2AppTemplateNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2TemplateAlreadyExistsException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2AppTemplateMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.eecache.KeyBuilder;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * REST end points to manage oauth2 application templates.
 */
@Profile("authz")
@Component
@Path("/acs/oauth2templates/{id}")
@Tag(
        name = "oauth2Admin",
        description = "Endpoints for managing OAuth 2.0 clients."
)
@Trace(useCase = "oauth2_template")
@Validated
public class OAuth2AppTemplateResource extends AbstractBaseResource {
    private static final Logger log = LoggerFactory.getLogger(OAuth2AppTemplateResource.class);

    /**
     * Passed to both GET and DELETE lookups, so a built-in template is found by its id as well as
     * tenant ones. DELETE maps BuiltInOAuth2TemplateTenantNotEditable to 403.
     */
    private static final boolean INCLUDE_BUILT_IN_TEMPLATES = true;

    @Autowired
    OAuth2AppTemplateService oAuth2AppTemplateService;

    @Autowired
    OAuth2AppTemplateMapper oAuth2AppTemplateMapper;

    /**
     * Fetches a template by id for the tenant, requiring tnts:read on any tenant resource. The
     * x-vidm-eecache-enabled header becomes isEecacheEnabled and is passed to replenishCache,
     * together with the same media that is sent in the response.
     */
    @GET
    @Produces({"application/vnd.vmware.horizon.manager.oauth2apptemplate+json"})
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
    @Operation(summary = "Get OAuth2 Template for the tenant by Name.", extensions = {
        @Extension(
            name = "x-vidm-eecache",
            properties = {@ExtensionProperty(name = "key-pattern",
                value = "OAT--ACS--{x-tenant-id}--{id}")}
        )
    })
    @ApiResponses(value = {@ApiResponse(
            responseCode = "200",
            description = "Return successfully the OAuth2 Template",
            content = @Content(mediaType = "application/vnd.vmware.horizon.manager.oauth2apptemplate+json", schema = @Schema(implementation = OAuth2AppTemplateMedia.class))),
            @ApiResponse(responseCode = "404", description = "OAuth2 Template is not found")})
    public CompletableFuture<Void> getOAuth2AppTemplate(@Parameter(hidden = true) final RoutingContext routingContext,
                               @Parameter(hidden = true) @TenantId final String tenantId,
                               @Parameter(description = "Name of the OAuth2 Template to fetch",
                                          example = "example-app-template",
                                          required = true) @PathParam("id") final String templateId,
                               @Parameter(hidden = true) @HeaderParam("x-vidm-eecache-enabled") final boolean isEecacheEnabled) {
        log.debug("Getting the oauth2AppTemplate with appProductId {} from tenant {}.", templateId, tenantId);
        // The service call starts on the calling thread without a supplyAsync wrapper; only
        // mapping, the cache call and the response run on the executor.
        // OAuth2AppTemplateNotFoundException becomes 404.
        return oAuth2AppTemplateService.getOAuth2AppTemplate(tenantId, templateId, INCLUDE_BUILT_IN_TEMPLATES)
                .thenAcceptAsync(oAuth2AppTemplate -> {
                    OAuth2AppTemplateMedia media = oAuth2AppTemplateMapper.toMedia(oAuth2AppTemplate);
                    // The key is built from the request tenant and path id, not from fields of the
                    // fetched template.
                    replenishCache(buildCacheKey(tenantId, templateId), media, isEecacheEnabled);
                    com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.horizon.manager.oauth2apptemplate+json")
                            .entity(media).end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2AppTemplateNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Replaces the template named by the path with the body. Access is checked by the
     * acs:OAuth2AppTemplateResource provider, which also receives the request body.
     */
    @PUT
    @Consumes({"application/vnd.vmware.horizon.manager.oauth2apptemplate+json"})
    @Produces({"application/vnd.vmware.horizon.manager.oauth2apptemplate+json"})
    @Operation(summary = "Update the OAuth2 Templates for the tenant")
    @ProtectedApi(providerId = "acs:OAuth2AppTemplateResource", provideRequestBody = true)
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.oauth2apptemplate+json",
                                                     schema = @Schema(implementation = OAuth2AppTemplateMedia.class)))
    @ApiResponses(value ={@ApiResponse(responseCode = "200",
                                       description = "Return successfully the OAuth2 Template",
                                       content = @Content(mediaType = "application/vnd.vmware.horizon.manager.oauth2apptemplate+json",
                                                            schema = @Schema(implementation = OAuth2AppTemplateMedia.class))),
        @ApiResponse(responseCode = "404",
                     description = "OAuth2 Template is not found"),
        @ApiResponse(responseCode = "400",
                     description = "When the Application Template name, or Grant types, or redirect URI are invalid."),
        @ApiResponse(responseCode = "409",
                     description = "If an OAuth2 Template with the same appProductId already exists.")})
    public CompletableFuture<Void> updateOAuth2Template(@Parameter(hidden = true) final RoutingContext routingContext,
                                         @Parameter(hidden = true) @TenantId final String tenantId,
                                         @Parameter(description = "Name of the OAuth2 Template to fetch",
                                                    example = "example-app-template",
                                                    required = true) @PathParam("id") final String appProductId,
                                         @Parameter(description = "The OAuth2 Template information", required = true) @Valid
                                           OAuth2AppTemplateMedia oAuth2AppTemplateMedia) {
        // The mapped template is stamped with the request tenant id through withTenantId before
        // any check, so the update is made under the caller's tenant.
        return CompletableFuture.supplyAsync(() -> oAuth2AppTemplateMapper.fromMedia(oAuth2AppTemplateMedia)
                .withTenantId(tenantId), executor)
                .thenApply(provided -> {
                    OAuth2Util.disallowSpecialScopes(provided.getScopes());
                    return provided;
                })
                .thenComposeAsync(providedTemplate -> oAuth2AppTemplateService
                                .updateOAuth2AppTemplate(appProductId, providedTemplate), executor)
                .thenAcceptAsync(updatedTemplate -> {
                    // The key uses the path appProductId, not a name from the updated template.
                    deleteFromCache(tenantId, buildCacheKey(tenantId, appProductId));
                    OAuth2AppTemplateMedia media = oAuth2AppTemplateMapper.toMedia(updatedTemplate);
                    com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.horizon.manager.oauth2apptemplate+json").entity(media).end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2TemplateAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(BuiltInOAuth2TemplateTenantNotEditable.class, Response.Status.FORBIDDEN)
                        .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                        .withMapping(InvalidOAuth2TemplateException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2AppTemplateNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Deletes a template by id. Access is checked by the same provider as the update endpoint,
     * without the request body.
     */
    @DELETE
    @Operation(summary = "Delete OAuth2 Templates for the tenant by Name.")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "204", description = "OAuth2 Template deleted successfully"),
        @ApiResponse(responseCode = "404", description = "OAuth2 Template is not found")
    })
    @ProtectedApi(providerId = "acs:OAuth2AppTemplateResource")
    public CompletableFuture<Void> deleteOAuth2Template(@Parameter(hidden = true) final RoutingContext routingContext,
                                        @Parameter(hidden = true) @TenantId final String tenantId,
                                        @Parameter(description = "Name of the OAuth2 Template to delete",
                                                   example = "example-app-template",
                                                   required = true) @PathParam("id") final String templateId) {
        // The template is fetched first, then deleted by its own tenant id and uuid rather than by
        // the path name. A missing template therefore fails in the lookup with 404 before any
        // delete is tried.
        return oAuth2AppTemplateService.getOAuth2AppTemplate(tenantId, templateId, INCLUDE_BUILT_IN_TEMPLATES)
                .thenComposeAsync(fetchedTemplate ->
                        oAuth2AppTemplateService.deleteOAuth2Template(fetchedTemplate.getTenantId(), fetchedTemplate.getUuid()), executor)
                .thenAcceptAsync(ignored -> {
                    // The key uses the request tenant and path id, the same inputs GET uses to
                    // fill the cache.
                    deleteFromCache(tenantId, buildCacheKey(tenantId, templateId));
                    com.vmware.vidm.common.vertx.Response.ok().end(routingContext);
                }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2AppTemplateNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(BuiltInOAuth2TemplateTenantNotEditable.class, Response.Status.FORBIDDEN)::fail);
    }

    /**
     * Fills the x-tenant-id and id placeholders in the OAT--ACS pattern. It is used by all three
     * endpoints, so GET and the two write paths always address the same cache entry for a given
     * tenant and template id.
     */
    private static String buildCacheKey(final String tenantId, final String appTemplateId) {
        return new KeyBuilder("OAT--ACS--{x-tenant-id}--{id}")
                .withVariable("x-tenant-id", tenantId)
                .withVariable("id", appTemplateId)
                .build();
    }
}
