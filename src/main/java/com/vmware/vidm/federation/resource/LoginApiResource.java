/*
 * Handles a non-interactive login in which a local user posts a username and password and may get
 * back a session token. The handler resolves the tenant alias, validates the tenant, checks the
 * body for blank credentials, then passes the credentials, an optional domain and the issue-token
 * flag to loginEventService. The success result becomes an ApiLoginResponseMedia, written to the
 * RoutingContext as a 200 JSON reply. Failures from any stage fall through to one exceptionally
 * handler that maps known exception types to HTTP statuses.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.ApiLoginRequestMedia;
import com.vmware.vidm.federation.ApiLoginResponseMedia;
import com.vmware.vidm.federation.exception.InvalidTenantException;
import com.vmware.vidm.federation.login.InvalidLocalUserCredentialsException;
import com.vmware.vidm.federation.login.InvalidLocalUserDomainException;
import com.vmware.vidm.federation.login.LoginDisabledException;
import com.vmware.vidm.federation.token.SessionToken;
import com.vmware.vidm.federation.utils.ParamUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * PermitAll opens the endpoint to callers that are not yet signed in. The executor and services
 * used below are inherited from AbstractLoginResource.
 */
@Component
@Validated
@PermitAll
@Path("/federation/api/login")
@Tag(name = "login", description = "Login endpoints")
public class LoginApiResource extends AbstractLoginResource {

    /**
     * Requests are rate limited and timed under the "login" use case. Any content type is accepted
     * and produced, though the documented body and reply are JSON.
     */
    @POST
    @ResponseTimeMonitored(apiUseCase = "login")
    @RateLimited(useCase = "login")
    @Produces(MediaType.WILDCARD)
    @Consumes(MediaType.WILDCARD)
    @Operation(summary = "API to authenticate local user password and return a session " +
            "token with no user interaction")
    @RequestBody(required = true, content =
    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiLoginRequestMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Login successful. Returns session token if requested",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiLoginResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "If required values are not provided or domain is not " +
                    "the default local domain for tenant"),
            @ApiResponse(responseCode = "401", description = "If provided user credentials are incorrect " +
                    "or user could not be located")})
    @Trace(useCase = "login")
    public CompletableFuture<Void> loginApi(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Valid ApiLoginRequestMedia apiLoginRequestMedia) {
        // The reassignment stops tenantId being effectively final, so the lambdas below capture
        // the copy made on the next line.
        tenantId = getTenantIdByAlias(tenantId);

        final String finalTenantId = tenantId;
        // Each stage runs only if the one before completed normally, so an invalid tenant skips
        // request validation and login. The domain goes through ParamUtils.blankAsNull and
        // Optional.ofNullable, so a null there yields an empty Optional. The reply carries a token
        // string only when the success result holds a session token, and a result with no success
        // part raises IllegalStateException. The mappings send InvalidTenantException,
        // InvalidApiRequestException and InvalidLocalUserDomainException to 400,
        // LoginDisabledException to 404, and InvalidLocalUserCredentialsException to 401.
        return tenantValidationService.validateTenant(finalTenantId)
                .thenApplyAsync(param -> validateRequest(apiLoginRequestMedia), executor)
                .thenComposeAsync(param -> loginEventService.localUserApilogin(finalTenantId,
                        requestContextHelper.getRequestContext(routingContext), apiLoginRequestMedia.getUsername(),
                        apiLoginRequestMedia.getPassword(), Optional.ofNullable(ParamUtils.blankAsNull(apiLoginRequestMedia.getDomain())),
                        apiLoginRequestMedia.isIssueToken()), executor)
                .thenApply(media -> media.getLoginSuccessResult()
                        .map(loginSuccessResult ->
                                new ApiLoginResponseMedia(loginSuccessResult.getSessionToken()
                                        .map(SessionToken::getToken).map(AuthToken::getToken)))
                        .orElseThrow(() -> new IllegalStateException("Only success result is expected from Api request")))
                .thenAccept(resultMedia -> com.vmware.vidm.common.vertx.Response.ok()
                        .entity(resultMedia).type(MediaType.APPLICATION_JSON).end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidTenantException.class, Response.Status.BAD_REQUEST)
                        .withMapping(InvalidApiRequestException.class, Response.Status.BAD_REQUEST)
                        .withMapping(InvalidLocalUserDomainException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LoginDisabledException.class, Response.Status.NOT_FOUND)
                        .withMapping(InvalidLocalUserCredentialsException.class, Response.Status.UNAUTHORIZED)::fail);
    }

    /**
     * Throws InvalidApiRequestException, which the caller's chain maps to 400, for a null body or
     * for a username or password that is null, empty or whitespace-only. For example, a password
     * of "   " is rejected.
     */
    private ApiLoginRequestMedia validateRequest(ApiLoginRequestMedia
                                                         apiLoginRequestMedia) throws InvalidLocalUserDomainException {
        if (apiLoginRequestMedia == null ||
                StringUtils.isBlank(apiLoginRequestMedia.getUsername()) ||
                StringUtils.isBlank(apiLoginRequestMedia.getPassword())) {
            throw new InvalidApiRequestException();
        }
        // The body is returned unchanged. The next stage ignores it and reads the body from the
        // enclosing method instead.
        return apiLoginRequestMedia;
    }
}
