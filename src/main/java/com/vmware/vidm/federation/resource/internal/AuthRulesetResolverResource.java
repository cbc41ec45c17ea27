/*
 * Exposes an internal POST endpoint that builds an AuthRulesetResolveRequest from the request body
 * and the tenant id, runs it through AuthRulesetResolutionService, and writes the result as
 * resolution response media. Request building, resolution and response writing each run on the
 * inherited executor. The token parse and the tenant check come first, so a bad or invalid token
 * fails as BadAuthTokenException and is reported as 400 before the service is called. The response
 * turns date-times into epoch seconds at the UTC offset.
 */
package com.vmware.vidm.federation.resource.internal;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.internal.AuthResolutionRequestMedia;
import com.vmware.vidm.federation.internal.AuthResolutionResponseMedia;
import com.vmware.vidm.federation.internal.CustomErrorTO;
import com.vmware.vidm.federation.internal.ResolutionActionTO;
import com.vmware.vidm.federation.internal.TokenAuthContextTO;
import com.vmware.vidm.federation.login.AuthRulesetResolveRequest;
import com.vmware.vidm.federation.login.AuthRulesetResolveResponse;
import com.vmware.vidm.federation.login.InvalidUserTokenStateException;
import com.vmware.vidm.federation.resource.AbstractBaseResource;
import com.vmware.vidm.federation.resource.util.ValidationUtil;
import com.vmware.vidm.federation.ruleset.AuthRulesetResolutionService;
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

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.time.ZoneOffset;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST resource for rule-set resolution
 */
@Component
@Path("/federation/internal/rulesetresolver")
@ServiceToken
@Tag(name = "authRuleSet", description = "Endpoint to resolve login/app ruleset")
public class AuthRulesetResolverResource extends AbstractBaseResource {

    /**
     * Field-injected service that performs the ruleset evaluation; only resolveRuleSet uses it.
     */
    @Autowired
    private AuthRulesetResolutionService authRulesetResolutionService;

    private static final Logger log = LoggerFactory.getLogger(AuthRulesetResolverResource.class);

    @POST
    @ResponseTimeMonitored(apiUseCase = "login")
    @Operation(summary = "Endpoint to resolve ruleset")
    @Consumes("application/vnd.vmware.vidm.federation.resolution.request+json")
    @Produces("application/vnd.vmware.vidm.federation.resolution.response+json")
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = AuthResolutionRequestMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Evaluates Rule Set and return a resolution.",
                content = @Content(schema = @Schema(implementation = AuthResolutionResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information or misses " +
                      "minimum information for ruleset resolution")
    })
    @Trace
    public CompletableFuture<Void> resolveRuleSet(@Parameter(hidden = true) final RoutingContext routingContext,
                                        @Parameter(hidden = true) @TenantId final String tenantId,
                                        final AuthResolutionRequestMedia resolutionRequestMedia) {

        // thenCompose(Function.identity()) unwraps the future that asRequest returns, and
        // resolution is then composed asynchronously on the executor. The content type is set
        // explicitly on the 200 response to match the declared produced type. Any failure goes to
        // the fail handler, which maps BadAuthTokenException to 400.
        return CompletableFuture.supplyAsync(() -> asRequest(resolutionRequestMedia, tenantId), executor)
                .thenCompose(Function.identity())
                .thenComposeAsync(authResolutionRequest -> authRulesetResolutionService.resolveAuthRuleset(tenantId,
                        authResolutionRequest), executor)
                .thenAcceptAsync(authResolutionResponse -> Response.ok()
                        .entity(asResponseMedia(authResolutionResponse))
                        .type("application/vnd.vmware.vidm.federation.resolution.response+json")
                        .end(routingContext), executor)
                .exceptionally(Response
                        .failure(routingContext)
                        .withMapping(BadAuthTokenException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                        ::fail);
    }

    /**
     * Parses the user token, checks it against the tenant and fills in the optional request
     * fields; the exceptionally stage below translates any failures.
     */
    private CompletableFuture<AuthRulesetResolveRequest>  asRequest(AuthResolutionRequestMedia resolutionRequestMedia,
                                                                    String tenantId) {
        return CompletableFuture.supplyAsync(() -> {
            final AuthToken token = new AuthToken(resolutionRequestMedia.getUserToken());
            ValidationUtil.validateTenantFromToken(tenantId, token);

            // A missing resource UUID becomes an empty Optional. The forced authn context goes
            // through blankAsNull before Optional.ofNullable, so a null from that helper also
            // becomes empty. The enrollment flags and the enrollment status are copied from the
            // media as they are.
            return new AuthRulesetResolveRequest(token)
                    .withResourceUuid(Optional.ofNullable(resolutionRequestMedia.getResourceUuid()))
                    .withIsWindows10Enrollment(resolutionRequestMedia.isWindows10Enrollment())
                    .withForceAuthRequestedAuthnContext(Optional.ofNullable(ParamUtils.blankAsNull(resolutionRequestMedia.getForceAuthRequestedAuthnContext())))
                    .withIsDeviceEnrollmentFlow(resolutionRequestMedia.isDeviceEnrollmentFlow())
                    .withFido2Enrollment(resolutionRequestMedia.isFido2Enrollment())
                    .withHubEnrollment(resolutionRequestMedia.isHubEnrollment())
                    .withEnrollmentStatus(resolutionRequestMedia.getEnrollmentStatus());
        }, executor).exceptionally(ex -> {
            // Exceptions thrown in the async stage arrive here wrapped in a CompletionException,
            // which is why the checks test the cleansed cause.
            final Throwable cause = ExceptionUtils.cleanseTop(ex);

            if(cause instanceof AuthTokenException) {
                log.warn("The auth token provided in the request could not be converted into a valid AuthToken object");
                // Throwing from exceptionally fails the future, so the endpoint's failure mapping
                // yields 400; the invalid-state case below uses the same message string.
                throw new BadAuthTokenException("auth.ruleset.resolution.bad.token");

            } else if (cause instanceof InvalidUserTokenStateException) {
                throw new BadAuthTokenException("auth.ruleset.resolution.bad.token");
            } else {
                // Unrelated failures are rewrapped so that their original cause reaches the
                // generic failure handling rather than the 400 mapping.
                throw new CompletionException(cause);
            }
        });
    }

    private AuthResolutionResponseMedia asResponseMedia(AuthRulesetResolveResponse authResolutionResponse) {
        // Date-times are read at the UTC offset, so 1970-01-01T00:01 becomes 60 seconds. A null
        // auth time gives null. Each token auth context's time is converted without a null guard,
        // so a null there throws inside the async stage and reaches the failure handler. An empty
        // custom error gives null, and a present one is copied as message, link text and link URL.
        return new AuthResolutionResponseMedia(
                    ResolutionActionTO.fromValue(authResolutionResponse.getResolutionAction().name()),
                    Optional.ofNullable(authResolutionResponse.getAuthTime())
                            .map(authTime -> authTime.toEpochSecond(ZoneOffset.UTC)).orElse(null),
                    authResolutionResponse.getTokenAuthContext().stream()
                        .map(authContext -> new TokenAuthContextTO(authContext.getSamlAuthNContext(),
                                authContext.getAuthTime().toEpochSecond(ZoneOffset.UTC)))
                        .collect(Collectors.toList()),
                    authResolutionResponse.getCustomError()
                            .map(customError -> new CustomErrorTO(customError.getMessage(), customError.getLinkText(),
                                        customError.getLinkUrl())
        )
                            .orElse(null));

    }

}
