/*
 * Accepts SAML single logout responses from identity providers on POST and GET and passes them to
 * LogoutService, whose result LogoutHandler writes as the HTTP response. POST reads SAMLResponse
 * from the form body. GET reads it from the query string and delegates to the POST handler, so
 * both share the blank check and the error handling. No tenant alias is resolved here and no
 * RelayState is read.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.logout.LogoutService;
import com.vmware.vidm.federation.resource.util.LogoutHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handle SAML response to SLO requests
 */
@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/auth/slo/response/saml")
@Tag(name = "samlsloresponse", description = "The resource that processes SAML SLO response from third "
        + "party identity providers")
public class SamlSloResponseResource extends AbstractBaseResource
{
    /**
     * Called with the raw logout response string only; no tenant id is passed to it.
     */
    @Autowired
    private LogoutService logoutService;

    @Autowired
    private LogoutHandler logoutHandler;

    /**
     * Accepts the SAML SLO response as URL encoded form parameters.
     * <p>
     * The endpoint expects a "SAMLResponse" field
     * and does not read any "RelayState" field
     */
    @POST
    @SkipReadOnly
    @Consumes("application/x-www-form-urlencoded")
    @Operation(summary = "Endpoint to POST SAML SLO response as URL encoded form parameters")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Logout successfully"),
            @ApiResponse(responseCode = "400", description = "If request body is empty"),
            @ApiResponse(responseCode = "302", description = "Logout and redirect to a certain url")
    })
    public CompletableFuture<Void> samlSloResponsePost(@Parameter(hidden = true) RoutingContext routingContext,
            @FormParam(SamlResponseResource.SAML_RESPONSE_PARAM_NAME)
            String samlSloResponse)
    {
        // Null, empty or whitespace-only input returns 400 without calling the logout service.
        if (StringUtils.isBlank(samlSloResponse))
        {
            return badRequest(routingContext);
        }

        // The handler runs on the executor after the logout service completes, and a failure from
        // either stage reaches handleResourceException.
        return this.logoutService.processSamlLogoutResponse(samlSloResponse)
                .thenComposeAsync(logoutResponse -> this.logoutHandler.handle(routingContext, logoutResponse), executor)
                    .exceptionally(ex -> handleResourceException(ex, routingContext));
    }

    @GET
    @Operation(summary = "Endpoint to Get SAML SLO response as URL encoded form parameters")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Logout successfully"),
            @ApiResponse(responseCode = "302", description = "Logout and redirect to a certain url")
    })
    public CompletableFuture<Void> samlSloResponseGet(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @QueryParam(SamlResponseResource.SAML_RESPONSE_PARAM_NAME)
            String samlSloResponse)
    {
        // The tenantId argument is accepted but not passed on. The query value goes through the
        // same blank check, so a GET without SAMLResponse also gets 400.
        return samlSloResponsePost(routingContext, samlSloResponse);
    }
}
