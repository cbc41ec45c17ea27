/*
 * Serves GET /acs/test-login/tokens/{token}, which returns a test login token of the current
 * tenant together with its validation steps. The request first confirms the tenant exists, then
 * looks the token up by tenant and token string. An absent token becomes
 * TestLoginTokenNotFoundException. The validation steps for the token's id are then loaded, and
 * the token plus its steps are mapped into a details media written with status 200. Both the
 * missing-tenant and missing-token cases map to 404.
 */
package com.vmware.vidm.accesscontrol.resource.testlogin;

import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.TestLoginTokenNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.testlogin.TestLoginTokenMapper;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenDetailsMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenService;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * PermitAll lets this endpoint through without a role check. The SecurityRequirement annotation
 * only shapes the generated OpenAPI description.
 */
@Component
@Validated
@Path("/acs/test-login/tokens/{token}")
@Tag(name = "testLoginTokens", description = "Test login token lifecycle operations for IDP creation validation.")
@PermitAll
@SecurityRequirement(name = "admin")
public class TestLoginTokenResource extends AbstractBaseResource {

    /**
     * Only the tenant id is logged; the token string from the path is never written to the log.
     */
    private static final Logger log = LoggerFactory.getLogger(TestLoginTokenResource.class);

    private final TestLoginTokenService testLoginTokenService;

    /**
     * Supplies the validation steps recorded for a token, looked up by the token's id.
     */
    private final TestLoginValidationService testLoginValidationService;

    /**
     * Builds the details media from a token, its validation steps and the request context.
     */
    private final TestLoginTokenMapper testLoginTokenMapper;

    private final TenantManagementService tenantManagementService;

    /**
     * Spring injects all four collaborators through this constructor, and each is stored in a
     * final field.
     */
    @Autowired
    public TestLoginTokenResource(final TestLoginTokenService testLoginTokenService,
                                  final TestLoginValidationService testLoginValidationService,
                                  final TestLoginTokenMapper testLoginTokenMapper,
                                  final TenantManagementService tenantManagementService) {
        this.testLoginTokenService = testLoginTokenService;
        this.testLoginValidationService = testLoginValidationService;
        this.testLoginTokenMapper = testLoginTokenMapper;
        this.tenantManagementService = tenantManagementService;
    }

    /**
     * The token lookup is scoped by both tenant and token string, so a valid token of another
     * tenant resolves to an empty result and then to 404.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.accesscontrol.test.login.token.details+json")
    @Operation(summary = "Fetches a test login token for the tenant with debug information.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Successfully fetched tenant test login token.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.accesscontrol.test.login.token.details+json",
                            schema = @Schema(implementation = TestLoginTokenDetailsMedia.class)
                    )
            ),
            @ApiResponse(responseCode = "403",
                    description = "Forbidden to fetch token for tenant."),
            @ApiResponse(responseCode = "404",
                    description = "Test login token for tenant is missing.")
    })
    public CompletableFuture<Void> getTestLoginToken(@Parameter(hidden = true) final RoutingContext routingContext,
                                                     @Parameter(hidden = true) @TenantId final String tenantId,
                                                     @Parameter(required = true) @PathParam("token") final String token) {
        log.info("Fetching test login token details for tenant {}", tenantId);
        // The whole token pipeline is nested inside the first thenCompose, so none of it runs
        // unless the tenant exists. The exception thrown by orElseThrow fails that nested future,
        // and the failure then propagates to exceptionally.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored ->
                        testLoginTokenService.getTestLoginTokenByTenantAndToken(tenantId, token)
                                .thenApply(optionalTestLoginToken -> optionalTestLoginToken
                                        .orElseThrow(()-> TestLoginTokenNotFoundException.withToken(token)))
                                .thenCompose(testLoginToken -> {
                                    // join waits synchronously for the validation steps on
                                    // whichever thread runs this stage. If that lookup fails, join
                                    // throws a CompletionException, which fails this stage and
                                    // reaches exceptionally.
                                    List<TestLoginValidationStep> validationSteps = testLoginValidationService
                                                    .getTestLoginValidationStepsByTokenId(testLoginToken.getId())
                                                    .join();
                                    // The mapping runs in supplyAsync on the default async
                                    // executor, and the result is flattened back into the chain by
                                    // thenCompose.
                                    return CompletableFuture.supplyAsync(() -> testLoginTokenMapper
                                            .toTestLoginTokenDetailsMedia(testLoginToken, validationSteps, routingContext));
                                }))
                .thenAccept(testLoginTokenMedia ->
                        com.vmware.vidm.common.vertx.Response.ok()
                                .status(Response.Status.OK)
                                .type("application/vnd.vmware.vidm.accesscontrol.test.login.token.details+json")
                                .entity(testLoginTokenMedia)
                                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(TestLoginTokenNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

}
