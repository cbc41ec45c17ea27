/*
 * Serves POST /acs/test-login/tokens for callers holding the admin, operator or system role, and
 * creates a test login token for the current tenant. Once the tenant is confirmed to exist, a
 * redirect URI is built from the request with the tenant path segment removed. That URI and the
 * tenant id go to TestLoginTokenService, and the created token is mapped to media and written with
 * status 201. An OAuth client creation failure maps to 500, and a missing tenant maps to 404.
 */
package com.vmware.vidm.accesscontrol.resource.testlogin;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.TestLoginTokenOAuthClientCreationFailureException;
import com.vmware.vidm.accesscontrol.mapper.testlogin.TestLoginTokenMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenService;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
@Path("/acs/test-login/tokens")
@Tag(name = "testLoginTokens", description = "Test login token lifecycle operations for IDP creation validation.")
@RolesAllowed({"admin", "operator", "system"})
public class TestLoginTokensResource extends AbstractBaseResource {

    // The log records the tenant id at the start of each creation request.
    private static final Logger log = LoggerFactory.getLogger(TestLoginTokensResource.class);

    private final TestLoginTokenService testLoginTokenService;

    private final TestLoginTokenMapper testLoginTokenMapper;

    private final TenantManagementService tenantManagementService;

    // Provides the tenant URI normalizer, which turns the callback path into a URI derived from
    // the current request.
    private final AccessControlUriHelper uriHelper;

    // Spring injects all four collaborators through this constructor, and each is stored in a
    // final field.
    @Autowired
    public TestLoginTokensResource(final TestLoginTokenService testLoginTokenService,
                                   final TestLoginTokenMapper testLoginTokenMapper,
                                   final TenantManagementService tenantManagementService,
                                   final AccessControlUriHelper uriHelper) {
        this.testLoginTokenService = testLoginTokenService;
        this.testLoginTokenMapper = testLoginTokenMapper;
        this.tenantManagementService = tenantManagementService;
        this.uriHelper = uriHelper;
    }

    // SkipReadOnly marks this endpoint, which writes state, for the project's read-only handling.
    // The request takes no body; everything it needs comes from the tenant and the request URI.
    @POST
    @SkipReadOnly
    @Produces("application/vnd.vmware.vidm.accesscontrol.test.login.token+json")
    @Operation(summary = "Creates a test login token for the tenant. Also, " +
            "creates a new PKCE client for the tenant for test login.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201",
                    description = "Successfully created tenant test login token.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.accesscontrol.test.login.token+json",
                            schema = @Schema(implementation = TestLoginTokenMedia.class)
                    )
            ),
            @ApiResponse(responseCode = "403",
                    description = "Forbidden to create test login token for tenant."),
            @ApiResponse(responseCode = "404",
                    description = "Test login token for tenant is missing.")
    })
    public CompletableFuture<Void> createTestLoginToken(@Parameter(hidden = true) final RoutingContext routingContext,
                                                        @Parameter(hidden = true) @TenantId final String tenantId) {
        log.info("Creating test login token for tenant {}", tenantId);
        // The redirect URI is computed inside thenCompose, so it is built only after the tenant
        // check passes. The service result is mapped to media in the same nested chain before the
        // response stage runs.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> testLoginTokenService.createTestLoginToken(
                                        normalizeOauth2ClientRedirectUri(routingContext, tenantId), tenantId)
                                .thenApply(testLoginToken -> testLoginTokenMapper
                                        .toTestLoginTokenMedia(testLoginToken, routingContext)))
                .thenAccept(testLoginTokenMedia ->
                        com.vmware.vidm.common.vertx.Response.create()
                                .status(Response.Status.CREATED)
                                .type("application/vnd.vmware.vidm.accesscontrol.test.login.token+json")
                                .entity(testLoginTokenMedia)
                                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TestLoginTokenOAuthClientCreationFailureException.class,
                                Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Builds the test login callback URI without the tenant path segment.
    private String normalizeOauth2ClientRedirectUri(final RoutingContext routingContext, final String tenantId) {
        return uriHelper.aTenantUriNormalizer(routingContext).normalize("/acs/vidb/ui/test-login/callback")
                .replace("/acs/t/" + tenantId, "");
    }

}
