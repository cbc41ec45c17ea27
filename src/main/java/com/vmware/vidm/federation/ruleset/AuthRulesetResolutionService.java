/*
 * Turns an incoming auth ruleset request into a ruleset resolution request, then runs an async
 * chain on the injected executor: resolve the token context, resolve the ruleset, look up any
 * custom error, and build the response. If the ruleset resolver signals that group data is needed,
 * the user is fetched with groups and resolution is retried once with that user context. An
 * InvalidUserTokenStateException from any stage ends in a response that requires authentication
 * and carries no token context. Any other failure is logged and rethrown. The first stage reads a
 * thread-local request context, so the executor thread must carry the caller's context.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.federation.customerror.CustomErrorService;
import com.vmware.vidm.federation.datastore.model.CustomError;
import com.vmware.vidm.federation.login.AuthRulesetResolveRequest;
import com.vmware.vidm.federation.login.AuthRulesetResolveResponse;
import com.vmware.vidm.federation.login.InvalidUserTokenStateException;
import com.vmware.vidm.federation.login.context.RulesetResolutionContext;
import com.vmware.vidm.federation.login.context.TokenContextResolver;
import com.vmware.vidm.federation.token.TokenContext;
import com.vmware.vidm.federation.user.UserFetcher;
import com.vmware.vidm.federation.utils.DeviceTypeUtils;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Resolves an authentication ruleset for a given ruleset resolution request
 */
@Service
public class AuthRulesetResolutionService {
    private static final Logger log = LoggerFactory.getLogger(AuthRulesetResolutionService.class);
    /**
     * Passed as the include-groups argument to fetchUserById in the retry path, so the re-fetched
     * user context carries the groups the resolver asked for.
     */
    private static final boolean INCLUDE_GROUPS = true;
    private final RulesetResolver rulesetResolver;
    private final UserFetcher userFetcher;
    private final TokenContextResolver tokenContextResolver;
    private final CustomErrorService customErrorService;
    /**
     * All async stages that switch threads use this executor, including the first stage, which
     * reads the request-context thread-local.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public AuthRulesetResolutionService(RulesetResolver rulesetResolver, UserFetcher userFetcher,
        TokenContextResolver tokenContextResolver, CustomErrorService customErrorService,
        @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.rulesetResolver = rulesetResolver;
        this.userFetcher = userFetcher;
        this.tokenContextResolver = tokenContextResolver;
        this.customErrorService = customErrorService;
        this.executor = executor;
    }

    public CompletableFuture<AuthRulesetResolveResponse> resolveAuthRuleset(String tenantId,
        AuthRulesetResolveRequest authRulesetResolveRequest) {

        // Building the request runs on the executor rather than the calling thread, so
        // RequestContextThreadLocal.get() inside it sees whatever context that executor thread
        // holds.
        return CompletableFuture.supplyAsync(() -> fromAuthRulesetResolveRequest(authRulesetResolveRequest),
                 executor)
            // resolve token context
            .thenComposeAsync(rulesetResolveRequest -> {
                // The guard skips the Optional mapping when debug logging is off.
                if (log.isDebugEnabled()) {
                    log.debug("Device Type from ruleset resolution request: {}",
                        rulesetResolveRequest.getDeviceType().map(Enum::name).orElse("None"));
                }
                // The token comes from the original auth request, not from the converted request,
                // which carries no token context until this stage completes.
                return tokenContextResolver.resolveTokenContext(authRulesetResolveRequest.getAuthToken())
                    .thenApply(tokenContextOptional ->
                        tokenContextOptional.orElseThrow(() -> {
                            log.warn("Token auth context could not be resolved: {}",
                                authRulesetResolveRequest.getAuthToken().getTokenId());
                            // Thrown here rather than returned empty, so the missing token context
                            // skips ruleset resolution and reaches the final handler, which
                            // answers with responseRequiringAuthAndNoTokenContext.
                            return new InvalidUserTokenStateException();
                        }))
                    .thenApply(tokenContext -> rulesetResolveRequest.withTokenContext(Optional.of(tokenContext)));
            }, executor)
            // attempt ruleset resolution
            .thenCompose(rulesetResolveRequest -> {
                // get() cannot fail here, because the previous stage either set
                // Optional.of(tokenContext) or completed exceptionally.
                TokenContext tokenContext = rulesetResolveRequest.getTokenContext().get();
                log.debug("Resolving ruleset for token: {}, user: {}, context: {}, request: {}",
                    tokenContext.getTokenId(),
                    tokenContext.getUserUuid(),
                    tokenContext.getTokenAuthContext(),
                    authRulesetResolveRequest);

                // Each success is wrapped in a completed future so that exceptionally can return
                // either that value or a whole retry future; thenCompose(Function.identity()) then
                // flattens both to a single RulesetResolutionContext. After that, a present custom
                // error UUID is loaded through the cached custom error service, and an absent one
                // yields Optional.empty() without a lookup.
                return rulesetResolver.resolve(tenantId, rulesetResolveRequest)
                    .thenApply(CompletableFuture::completedFuture)
                    // if we fail with a GroupInfoRequiredException, do the lookup of split-out user data
                    // (including groups we need) and then retry
                    .exceptionally(ex -> {
                        // The type check and the rethrow below both use the cleansed throwable,
                        // not the raw completion exception.
                        Throwable throwable = ExceptionUtils.cleanseTop(ex);
                        if (rulesetResolveRequest.getTokenContext().isPresent()
                            && throwable instanceof GroupInfoRequiredException) {
                            UUID userUuid = rulesetResolveRequest.getTokenContext().get().getUserUuid();
                            log.info("Group information is required to resolve ruleset, looking up user {}", userUuid);
                            // Only one retry happens: if the second resolve also fails, including
                            // with GroupInfoRequiredException again, the failure passes on to the
                            // final handler.
                            return userFetcher.fetchUserById(tenantId, userUuid, INCLUDE_GROUPS)
                                .exceptionally(e -> {
                                    log.warn("Unable to fetch user from token context: {}", userUuid);
                                    // A failed user fetch becomes InvalidUserTokenStateException,
                                    // so it produces the auth-required response instead of a
                                    // logged error.
                                    throw new InvalidUserTokenStateException();
                                })
                                .thenApply(userContext -> rulesetResolveRequest.withUserContext(Optional.of(userContext)))
                                .thenComposeAsync(resolutionRequestWithUserContext ->
                                    rulesetResolver.resolve(tenantId, resolutionRequestWithUserContext), executor);
                        }
                        // Rethrowing here skips the custom error lookup and sends every other
                        // failure to the final handler.
                        throw new CompletionException(throwable);
                    })
                    .thenCompose(Function.identity())
                    // now that ruleset resolution is complete, try and fetch the custom error record
                    .thenComposeAsync(rulesetResolution -> rulesetResolution.getResolutionResult().getCustomErrorUuid()
                        .map(customErrorId -> customErrorService.getCustomErrorWithCache(tenantId, customErrorId)
                            .thenApply(Optional::of))
                        .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()))
                        .thenApply((Function<Optional<CustomError>, AuthRulesetResolveResponse>) customErrorOpt -> asResponse(
                            rulesetResolution, tokenContext, customErrorOpt)), executor);
            })
            .exceptionally(ex -> {
                // Handles failures from every earlier stage, including conversion of the request
                // and token context resolution.
                Throwable throwable = ExceptionUtils.cleanseTop(ex);
                if (throwable instanceof InvalidUserTokenStateException) {
                    // A user-token failure is treated as a normal outcome, so the returned future
                    // completes normally and nothing is logged at error level.
                    return AuthRulesetResolveResponse.responseRequiringAuthAndNoTokenContext();
                }
                log.error("Unexpected error during ruleset resolution", ex);
                // Any other failure completes the returned future exceptionally with the cleansed
                // cause.
                throw new CompletionException(throwable);
            });
    }

    /**
     * An absent lastAuthTime is passed as null. The token auth context comes from the token, not
     * from the resolution result.
     */
    private AuthRulesetResolveResponse asResponse(RulesetResolutionContext rulesetResolution,
        TokenContext tokenContext, Optional<CustomError> customError) {
        log.debug("Ruleset resolution action: {}, lastAuthTime: {}",
            rulesetResolution.getResolutionResult().getResolutionAction(),
            rulesetResolution.getResolutionResult().getLastAuthTime());
        return AuthRulesetResolveResponse.response(
            rulesetResolution.getResolutionResult().getResolutionAction(),
            rulesetResolution.getResolutionResult().getLastAuthTime()
                .orElse(null),
            tokenContext.getTokenAuthContext(),
            customError);
    }

    /**
     * Step-up evaluation is always enabled, and the device type is always present because it comes
     * from DeviceTypeUtils on the auth token.
     */
    private static RulesetResolveRequest fromAuthRulesetResolveRequest
        (AuthRulesetResolveRequest authRulesetResolveRequest) {
        RequestContext requestContext = RequestContextThreadLocal.get();
        RulesetResolveRequest resolveRequest = new RulesetResolveRequest(
            requestContext.getClientAddress(),
            requestContext.getUserAgent())
            .withResourceUuid(authRulesetResolveRequest.getResourceUuid())
            .withStepUpEvaluationOnly(true)
            .withForceAuthRequestContext(authRulesetResolveRequest.getForceAuthRequestedAuthnContext())
            .withIsWindows10Enrollment(authRulesetResolveRequest.isWindows10Enrollment())
            .withDeviceType(Optional.of(DeviceTypeUtils.
                    getDeviceType(authRulesetResolveRequest.getAuthToken())))
            .withEnrollmentStatus(authRulesetResolveRequest.getEnrollmentStatus())
            ;

        // These request parameter keys are read by the ruleset conditions:
        // "isDeviceEnrollmentFlow" adds DEVICE_ENROLLMENT in DeviceTypeRulesetCondition, and
        // "fido2Enrollment" or "hubEnrollment" set the enrollment type in
        // EnrollmentTypeRulesetCondition.
        if (authRulesetResolveRequest.isDeviceEnrollmentFlow()) {
            resolveRequest = resolveRequest.withRequestParameterKey("isDeviceEnrollmentFlow");
        }
        // The flags are independent, so a request can carry both enrollment keys.
        // EnrollmentTypeRulesetCondition then reports FIDO2.
        if (authRulesetResolveRequest.isFido2Enrollment())  {
            resolveRequest = resolveRequest.withRequestParameterKey("fido2Enrollment");
        }
        if (authRulesetResolveRequest.isHubEnrollment())  {
            resolveRequest = resolveRequest.withRequestParameterKey("hubEnrollment");
        }

        return resolveRequest;
    }


}
