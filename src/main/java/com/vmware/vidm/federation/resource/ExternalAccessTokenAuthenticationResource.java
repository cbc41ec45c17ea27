/*
 * Logs a user in with an access token issued elsewhere and answers with a session token from this
 * service as JSON. First the tenant alias is resolved and the tenant validated. The bundleId,
 * mdmUdid and external token from the body are then packed into an attribute map and passed, with
 * the request context, to the login event service. Only a success result carrying a session token
 * is accepted, and its token string is written as a 200 response. Failures are logged and turned
 * into HTTP statuses: access-denied reasons are mapped first, then tenant and runtime errors by
 * class mappings.
 */
package com.vmware.vidm.federation.resource;

import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.federation.ExternalAccessTokenAuthRequestMedia;
import com.vmware.vidm.federation.ExternalAccessTokenAuthResponseMedia;
import com.vmware.vidm.federation.exception.InvalidTenantException;
import com.vmware.vidm.federation.login.AccessDeniedException;
import com.vmware.vidm.federation.login.LoginSuccessResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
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
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * No role is needed to call this endpoint and CSRF checks are off; the login method itself is rate
 * limited under the login use case.
 */
@Component
@CsrfProtectionDisabled
@Tag(name = "login", description = "Login endpoints")
@Path("/federation/api/login/externalaccesstoken")
@PermitAll
@Validated
public class ExternalAccessTokenAuthenticationResource extends AbstractLoginResource {

    private static final Logger log = LoggerFactory.getLogger(ExternalAccessTokenAuthenticationResource.class);

    @POST
    @Consumes("application/vnd.vmware.horizon.manager.external.access.token.auth.request+json")
    @Produces("application/vnd.vmware.horizon.manager.external.access.token.auth.response+json")
    @Operation(summary = "Login user with external access token")
    @RateLimited(useCase = "login")
    @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true,
            content = @Content(schema = @Schema(implementation = ExternalAccessTokenAuthRequestMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success reponse with session token issued by this service.",
                    content = @Content(schema = @Schema(implementation = ExternalAccessTokenAuthResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "If request is for invalid tenant or has invalid input"),
            @ApiResponse(responseCode = "409", description = "If authentication is successful but user can not be resolved"),
            @ApiResponse(responseCode = "401", description = "If authentication fails due to invalid external access token in request" +
                    " or auth method configuration error") })
    public CompletableFuture<Void> loginWithExternalAccessToken(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Valid ExternalAccessTokenAuthRequestMedia request) {
        final String resolvedTenantId = getTenantIdByAlias(tenantId);
        // Defaults to an empty string so both log lines print a value; the external token is left
        // out of both log lines.
        String clientIp = Optional.ofNullable(request.getClientIp()).orElse("");
        log.info("Request received for externalaccesstoken clientIP: {}, mdmUdid: {}, bundleId: {}",
                clientIp, request.getMdmUdid(), request.getBundleId());
        // Guava's ImmutableMap rejects null values, so each attribute falls back to an empty
        // string. A request without a token therefore reaches the login service with an empty
        // externalAccessToken instead of failing here. The token extraction and response writing
        // are not async stages, so they run on whichever thread completed the login stage. A login
        // response without a success result, or without a session token, throws
        // IllegalStateException, which reaches the failure handler like any other error.
        return
                tenantValidationService.validateTenant(resolvedTenantId)
                        .thenApplyAsync(n ->
                                new ImmutableMap.Builder<String, String>()
                                        .put("bundleId", Optional.ofNullable(request.getBundleId()).orElse(""))
                                        .put("mdmUdid", Optional.ofNullable(request.getMdmUdid()).orElse(""))
                                        .put("externalAccessToken", Optional.ofNullable(request.getExternalAccessToken()).orElse(""))
                                        .build()
                            , executor)
                        .thenComposeAsync(attributes ->
                                loginEventService.loginWithExternalAccessToken(
                                        resolvedTenantId,
                                        requestContextHelper.getRequestContext(routingContext),
                                        attributes), executor)
                        .thenApply((loginResponse) -> loginResponse.getLoginSuccessResult()
                                .flatMap(LoginSuccessResult::getSessionToken)
                                .orElseThrow(
                                    () -> new IllegalStateException("Only success result including token is expected from Api request")
                                )
                        )
                        .thenAccept((sessionToken)
                                -> com.vmware.vidm.common.vertx.Response.ok().entity(new ExternalAccessTokenAuthResponseMedia(sessionToken.getToken().getToken()))
                                    .header(HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.horizon.manager.external.access.token.auth.response+json")
                                    .end(routingContext))
                        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .converter((exception) -> {
                                    // Every failure is logged with the request's identifiers
                                    // before a status is chosen. The exception is cleansed first,
                                    // and only an AccessDeniedException yields a status here,
                                    // wrapped in a WebApplicationException with the original
                                    // exception as its cause. Any other exception leaves the
                                    // Optional empty, and so does a null deny reason code, because
                                    // Optional.map turns a null result into empty.
                                    log.warn("Authentication failed for externalaccesstoken, clientIP: {}, mdmUdid: {}, bundleId: {}",
                                            clientIp, request.getMdmUdid(), request.getBundleId(), exception);
                                    // Map access-denied reasons to HTTP statuses; other failures fall through to the mappings below
                                    return Optional.of(exception)
                                        .map(ExceptionUtils::cleanse)
                                        .filter(AccessDeniedException.class::isInstance)
                                        .map(AccessDeniedException.class::cast)
                                        .map(AccessDeniedException::getDenyReasonCode)
                                        .map(code -> {
                                            // Example: a token that validates but matches two
                                            // users arrives as MULTIPLE_USERS_FOUND and becomes
                                            // 409, whereas AUTH_FAILED becomes 401.
                                            switch(code) {
                                                // These are reasons where authentication worked but
                                                // no single enabled user could be resolved; the API
                                                // responses above document 409 for this case.
                                                case USER_NOT_FOUND:
                                                case USER_IS_DISABLED:
                                                case MULTIPLE_USERS_FOUND:
                                                    return Response.Status.CONFLICT;
                                                // A configuration error is reported the same way as
                                                // a failed authentication, as 401, which matches the
                                                // documented response.
                                                case CONFIG_ERROR:
                                                case AUTH_FAILED:
                                                    return Response.Status.UNAUTHORIZED;
                                                // Any other deny reason still produces a status, so
                                                // such failures become 500 here and do not fall
                                                // through to the class mappings.
                                                default:
                                                    return Response.Status.INTERNAL_SERVER_ERROR;
                                            }
                                        })
                                        .map(status ->
                                            new WebApplicationException(status, exception));
                                })
                                .withMapping(InvalidTenantException.class, Response.Status.BAD_REQUEST)
                                .withMapping(RuntimeException.class, Response.Status.INTERNAL_SERVER_ERROR)
                                ::fail);
    }

}
