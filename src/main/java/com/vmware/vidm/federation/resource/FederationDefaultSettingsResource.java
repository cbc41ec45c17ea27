/*
 * Serves operator-only HTTP endpoints under /federation/settings/default that read and write
 * default settings: the login disclaimer text and the iPad detection, audit-disabled and REST
 * token publishing flags. Every handler gets its value from one of the three injected providers.
 * It then writes that value on executor as a plain-text 200 body with
 * Response.ok().data(...).end(routingContext). The three Boolean PUT handlers answer a missing
 * body with badRequest before touching a provider. Each handler returns a CompletableFuture<Void>
 * that completes once the response has been written; the future never carries the setting itself.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.federation.cds.GlobalFeatureProvider;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.cds.TenantFeatureProvider;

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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Path("/federation/settings/default")
@RolesAllowed({"operator"})
@Tag(name = "settings", description = "Endpoints to fetch and update default settings by operators")
@Validated
@Component
public class FederationDefaultSettingsResource extends AbstractBaseResource {

    // Supplies the default login disclaimer for both the GET and the PUT on logindisclaimer.
    @Autowired
    private TenantConfigProvider      tenantConfigProvider;
    // Backs the two default iPad detection endpoints.
    @Autowired
    private TenantFeatureProvider     tenantFeatureProvider;
    // Backs the audit-disabled and REST token publishing endpoints.
    @Autowired
    private GlobalFeatureProvider     globalFeatureProvider;

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Gets default login disclaimer text configured")
    @ApiResponse(responseCode = "200", description = "login disclaimer default text",
            content = @Content(schema = @Schema(implementation = String.class)))
    @Path("logindisclaimer")
    public CompletableFuture<Void> getLoginDisclaimerText(@Parameter(hidden = true) RoutingContext routingContext) {

        // The response is written on executor rather than on the provider's completion thread. If
        // the provider future fails, exceptionally hands the throwable to Response.failure so the
        // error is still written to routingContext.
        return tenantConfigProvider.getDefaultLoginDisclaimerContent()
                .thenAcceptAsync(disclaimerContent -> {
                    // The provider's content is sent as the body without conversion.
                    Response.ok().data(disclaimerContent).end(routingContext);
                }, executor)
                .exceptionally(ex -> Response.failure(routingContext).fail(ex));
    }

    @PUT
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Sets default login disclaimer text")
    @RequestBody(required = true,
            content = @Content(schema = @Schema(implementation = String.class)))
    @ApiResponse(responseCode = "200", description = "returns updated default login disclaimer",
            content = @Content(schema = @Schema(implementation = String.class)))
    @Path("logindisclaimer")
    public CompletableFuture<Void> setLoginDisclaimerText(@Parameter(hidden = true) RoutingContext routingContext,
            String defaultLoginDisclaimerText) {

        // The body sent back is the value the provider's future completes with, not the request
        // text echoed directly.
        return tenantConfigProvider.setDefaultLoginDisclaimerContent(defaultLoginDisclaimerText)
                .thenAcceptAsync(disclaimerContent -> {
                    Response.ok().data(disclaimerContent).end(routingContext);
                }, executor)
                .exceptionally(ex -> Response.failure(routingContext).fail(ex));
    }

    @PUT
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Sets default IPad detection feature flag")
    @RequestBody(required = true,
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "returns updated default IPad detection feature flag",
                    content = @Content(schema = @Schema(implementation = Boolean.class))),
            @ApiResponse(responseCode = "400", description = "if feature flag is missing") })
    @Path("ipaddetection")
    public CompletableFuture<Void> setDefaultIPadDetectionFlag(@Parameter(hidden = true) RoutingContext routingContext,
            Boolean isIPadDetectionEnabled) {

        // A null flag means no value was bound from the request. It is rejected with badRequest so
        // the provider never receives null.
        if (isIPadDetectionEnabled == null) {
            return badRequest(routingContext);
        }

        // String.valueOf turns the completed Boolean into the text body; for example, TRUE is sent
        // as "true". Failures are written through Response.failure, as in the disclaimer handlers.
        return tenantFeatureProvider.setDefaultIPadDetectionFlag(isIPadDetectionEnabled)
                .thenAcceptAsync(
                        ipadDetectionEnabled -> Response.ok().data(String.valueOf(ipadDetectionEnabled)).end(routingContext),
                        executor)
                .exceptionally(ex -> Response.failure(routingContext).fail(ex));
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Get default IPad detection feature flag")
    @ApiResponse(responseCode = "200", description = "returns default IPad detection feature flag",
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @Path("ipaddetection")
    public CompletableFuture<Void> getDefaultIPadDetectionFlag(@Parameter(hidden = true) RoutingContext routingContext) {

        // Reads the default flag with no input and renders it the same way, so a false default is
        // sent as "false".
        return tenantFeatureProvider.isDefaultIPadDetectionEnabled()
                .thenAcceptAsync(
                        ipadDetection -> Response.ok().data(String.valueOf(ipadDetection)).end(routingContext),
                        executor)
                .exceptionally(ex -> Response.failure(routingContext).fail(ex));
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Get Is Audit disabled flag")
    @ApiResponse(responseCode = "200", description = "returns true, if Audit is disabled. Else false",
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @Path("isauditdisabled")
    public CompletableFuture<Void> getIsAuditDisabled(@Parameter(hidden = true) RoutingContext routingContext) {

        // isAuditDisabled is used as a plain Supplier, so it returns its value directly.
        // supplyAsync moves that call onto executor instead of the request thread, and the second
        // async stage then writes the result; true becomes the body "true".
        return CompletableFuture.supplyAsync(globalFeatureProvider::isAuditDisabled, executor)
                .thenAcceptAsync(isAuditDisabled -> Response.ok().data(String.valueOf(isAuditDisabled)).end(routingContext),
                        executor);
    }

    @PUT
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Sets is Audit disabled flag")
    @RequestBody(required = true,
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Returned when flag is successfully updated and current value set.",
                content = @Content(schema = @Schema(implementation = Boolean.class))),
        @ApiResponse(responseCode = "400", description = "if feature flag is missing in request") })
    @Path("isauditdisabled")
    public CompletableFuture<Void> setIsAuditDisabled(@Parameter(hidden = true) RoutingContext routingContext,
            Boolean isAuditDisabled) {

        // Same null guard as the iPad setter: a missing flag gets badRequest before
        // setAuditDisabled is invoked.
        if (isAuditDisabled == null) {
            return badRequest(routingContext);
        }

        // Responds with the value the provider's future completes with, converted by
        // String.valueOf.
        return globalFeatureProvider.setAuditDisabled(isAuditDisabled)
                .thenAcceptAsync(auditDisabled -> Response.ok().data(String.valueOf(auditDisabled)).end(routingContext),
                        executor);
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Get flag for enabling token publishing via REST")
    @ApiResponse(responseCode = "200", description = "Returns global feature flag restTokenPublishingEnabled",
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @Path("rest-token-publishing")
    public CompletableFuture<Void> getRestTokenPublishingEnabled(@Parameter(hidden = true) RoutingContext routingContext) {

        // getRestTokenPublishingEnabled already returns a future, so unlike the audit read no
        // supplyAsync hop is needed. The flag is rendered through String.valueOf.
        return globalFeatureProvider.getRestTokenPublishingEnabled()
                .thenAcceptAsync(
                        isRestTokenPublishingEnabled -> Response.ok().data(String.valueOf(isRestTokenPublishingEnabled)).end(routingContext),
                        executor);
    }

    @PUT
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Enables/disables token publishing via REST")
    @RequestBody(required = true,
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Returned when successfully set global feature flag RestTokenPublishingEnabled with current value.",
                content = @Content(schema = @Schema(implementation = Boolean.class))),
        @ApiResponse(responseCode = "400", description = "if request is invalid") })
    @Path("rest-token-publishing")
    public CompletableFuture<Void> setRestTokenPublishingEnabled(@Parameter(hidden = true) RoutingContext routingContext,
            @Valid Boolean restTokenPublishingEnabled) {

        // The explicit null check turns a missing body into badRequest before the provider is
        // called.
        if (restTokenPublishingEnabled == null) {
            return badRequest(routingContext);
        }

        // Echoes the provider's completed value as text, not the request argument.
        return globalFeatureProvider.setRestTokenPublishingEnabled(restTokenPublishingEnabled)
                .thenAcceptAsync(
                        isRestTokenPublishingEnabled -> Response.ok().data(String.valueOf(isRestTokenPublishingEnabled)).end(routingContext),
                        executor);
    }
}
