/*
 * Exposes an internal POST endpoint that turns the request body and the tenant id into an
 * AppRulesetResolveRequest, passes it to AppRulesetResolutionService, and maps the resulting
 * resolutions into response media. The request is built on the inherited executor, where the user
 * token is parsed and checked against the tenant. A token parse failure or an invalid token state
 * becomes BadAuthTokenException, which the endpoint's failure handler maps to 400. Converting back
 * to transfer objects goes from the resolution list to each resolution, and then to its action and
 * auth requirements.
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
import com.vmware.vidm.federation.internal.AppPolicyResolutionActionTO;
import com.vmware.vidm.federation.internal.AppRuleSetResolutionRequestMedia;
import com.vmware.vidm.federation.internal.AppRuleSetResolutionResponseMedia;
import com.vmware.vidm.federation.internal.AppRuleSetResolutionTO;
import com.vmware.vidm.federation.internal.AuthRequirementTO;
import com.vmware.vidm.federation.login.AppRuleSetResolution;
import com.vmware.vidm.federation.login.AppRulesetResolveRequest;
import com.vmware.vidm.federation.login.AppRulesetResolveResponse;
import com.vmware.vidm.federation.login.InvalidUserTokenStateException;
import com.vmware.vidm.federation.resource.AbstractBaseResource;
import com.vmware.vidm.federation.resource.util.ValidationUtil;
import com.vmware.vidm.federation.ruleset.AppRulesetResolutionService;
import com.vmware.vidm.federation.ruleset.AuthRequirement;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * REST resource for rule-set resolution
 */
@Component
@Path("/federation/internal/apprulesetresolver")
@ServiceToken
@Tag(name = "appRuleSet", description = "Endpoint to resolve ruleset for collection of apps")
@Validated
public class AppRulesetResolverResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(AppRulesetResolverResource.class);

    /**
     * Set once through the constructor and used only by resolveAppRuleSet to run the ruleset
     * evaluation.
     */
    private final AppRulesetResolutionService appRulesetResolutionService;

    @Autowired
    public AppRulesetResolverResource(final AppRulesetResolutionService appRulesetResolutionService) {
        this.appRulesetResolutionService = appRulesetResolutionService;
    }

    @POST
    @ResponseTimeMonitored(apiUseCase = "appRuleSetResolution")
    @Operation(summary = "Endpoint to resolve ruleset for a collection of resources. Uses the information from the " +
            "request context (e.g. HTTP headers to identify the User Agent, client IP address) to evaluate " +
            "the ruleset")
    @Consumes("application/vnd.vmware.vidm.federation.apps.ruleset.resolution.request+json")
    @Produces("application/vnd.vmware.vidm.federation.apps.ruleset.resolution.response+json")
    @RequestBody(required = true,
            content = @Content(schema = @Schema(implementation = AppRuleSetResolutionRequestMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Evaluates Rule Set and return a resolution.",
                    content = @Content(schema = @Schema(implementation = AppRuleSetResolutionResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information or misses " +
                    "minimum information for ruleset resolution"),
            @ApiResponse(responseCode = "403", description = "Not allowed to get App RuleSet resolution")
    })
    @Trace
    public CompletableFuture<Void> resolveAppRuleSet(@Parameter(hidden = true) final RoutingContext routingContext,
                                                     @Parameter(hidden = true) @TenantId final String tenantId,
                                                     @Valid final AppRuleSetResolutionRequestMedia resolutionRequestMedia) {
        // asRequest already returns a future, so supplyAsync yields a future of a future, and
        // thenCompose(Function.identity()) flattens it before the service call. The response is
        // written on the executor after resolution. Any failure in the chain reaches
        // exceptionally, where BadAuthTokenException maps to 400 and other exceptions go to the
        // same fail handler without that mapping.
        return CompletableFuture.supplyAsync(() -> asRequest(resolutionRequestMedia, tenantId), executor)
                .thenCompose(Function.identity())
                .thenCompose(request -> appRulesetResolutionService.resolve(tenantId, request))
                .thenAcceptAsync(result -> Response.ok().entity(asResponseMedia(result)).end(routingContext), executor)
                .exceptionally(Response
                        .failure(routingContext)
                        .withMapping(BadAuthTokenException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                        ::fail);
    }

    private AppRuleSetResolutionResponseMedia asResponseMedia(AppRulesetResolveResponse result) {
        return new AppRuleSetResolutionResponseMedia()
                .withRuleSetResolutions(toAppRuleSetResolutionTOList(result.getResolutions()));
    }

    /**
     * Keeps the order of the service's resolutions; an empty list gives an empty list in the
     * media.
     */
    private List<AppRuleSetResolutionTO> toAppRuleSetResolutionTOList(List<AppRuleSetResolution> resolutions) {
        return resolutions.stream()
                .map(this::asAppRuleSetResolutionTO)
                .collect(Collectors.toList());
    }

    /**
     * Resource UUIDs are passed through as the resolution returns them, while the action and the
     * auth requirements are translated into their transfer-object enums.
     */
    private AppRuleSetResolutionTO asAppRuleSetResolutionTO(AppRuleSetResolution appRuleSetResolution) {
        return new AppRuleSetResolutionTO()
                .withResolutionActionTO(translateResolutionAction(appRuleSetResolution))
                .withResources(appRuleSetResolution.getResourceUuids())
                .withAuthRequirement(asAuthenticationRequirement(appRuleSetResolution.getAuthRequirements()));
    }

    /**
     * Maps by constant name, so each AuthRequirement needs an AuthRequirementTO constant with the
     * same name. Otherwise valueOf throws IllegalArgumentException during response building, and
     * the chain ends in the failure handler.
     */
    private List<AuthRequirementTO> asAuthenticationRequirement(List<AuthRequirement> authRequirements) {
        return authRequirements.stream()
                .map(authRequirement -> AuthRequirementTO.valueOf(authRequirement.name()))
                .collect(Collectors.toList());
    }

    private AppPolicyResolutionActionTO translateResolutionAction(AppRuleSetResolution appRuleSetResolution) {
        // Only DENY maps to DENY. Every other action maps to ALLOW, and so does a null action,
        // because the comparison is by reference.
        return appRuleSetResolution.getResolutionAction() == ResolutionAction.DENY ?
                AppPolicyResolutionActionTO.DENY : AppPolicyResolutionActionTO.ALLOW;
    }

    /**
     * Runs its own supplyAsync on the executor, so token parsing and tenant validation happen off
     * the calling thread. Token-related failures are recast as BadAuthTokenException so that the
     * caller can report them as 400.
     */
    private CompletableFuture<AppRulesetResolveRequest> asRequest(AppRuleSetResolutionRequestMedia resolutionRequestMedia,
                                                                String tenantId) {
        return CompletableFuture.supplyAsync(() -> {
            final AuthToken authToken = new AuthToken(resolutionRequestMedia.getUserToken());
            // If this throws, the request object is never built and the resolution service is
            // never called.
            ValidationUtil.validateTenantFromToken(tenantId, authToken);

            return new AppRulesetResolveRequest(authToken, resolutionRequestMedia.getResourceUuids(),
                    resolutionRequestMedia.getEnrollmentStatus());
        }, executor).exceptionally(ex -> {
            // An exception thrown inside the async stage reaches this handler wrapped in a
            // CompletionException, so the type checks below test the result of cleanseTop rather
            // than the raw exception.
            final Throwable cause = ExceptionUtils.cleanseTop(ex);

            if (cause instanceof AuthTokenException) {
                log.warn("The auth token provided in the request could not be converted into a valid AuthToken object");
                // Throwing inside exceptionally fails the returned future with this exception
                // wrapped in a CompletionException, so the outer chain sees BadAuthTokenException
                // as the cause.
                throw new BadAuthTokenException("app.ruleset.resolution.bad.token");

            } else if (cause instanceof InvalidUserTokenStateException) {
                // An invalid token state is handled like an unparseable token, with the same
                // message string but without the warning log.
                throw new BadAuthTokenException("app.ruleset.resolution.bad.token");
            } else {
                // Any other cause is rethrown wrapped in a CompletionException, so it reaches the
                // outer failure handler unchanged and is not mapped to 400.
                throw new CompletionException(cause);
            }
        });
    }
}
