/*
 * Works out which access-policy rule, and so which login outcome, applies to a login or
 * ruleset-resolution request. Every registered RulesetCondition resolves its data at the same
 * time; the present values become single-valued headers on a ResourceRequest, which the rule
 * decision engine checks under a chosen strategy. The matched rule's advice is then evaluated
 * against the resolved SAML force-auth types and any token auth context. Some outcomes trigger
 * another run: an allow action on a specific resource falls back to the default resource, and a
 * continue-on-failure result with a deny reason excludes the matched rule and runs the engine
 * again. Access-denied and missing-attribute failures are turned into results or forwarded to the
 * conditions, and async steps run on the injected executor.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.auth.common.user.NoMatchingUserFoundException;
import com.vmware.vidm.common.accesscontrol.decision.RuleDecisionEngine;
import com.vmware.vidm.common.accesscontrol.decision.exception.RequestAccessDeniedException;
import com.vmware.vidm.common.accesscontrol.decision.matcher.exception.MissingConditionAttributesException;
import com.vmware.vidm.common.accesscontrol.decision.strategy.RuleDecisionStrategy;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.login.AuthTypeResolver;
import com.vmware.vidm.federation.login.InvalidUserIdentifierException;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.RulesetResolutionContext;
import com.vmware.vidm.federation.login.context.RulesetResolutionResult;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;
import com.vmware.vidm.federation.token.TokenContext;
import com.vmware.vidm.federation.user.UserIdentifier;
import com.vmware.vidm.federation.user.UserIdentifierSource;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RulesetResolver {

    private static final Logger log = LoggerFactory.getLogger(RulesetResolver.class);

    private final TenantConfigProvider tenantConfigProvider;
    /**
     * Every condition in this list is asked to resolve for every request. The list order also
     * decides which condition handles a missing attribute in handleExceptions, because that step
     * takes the first name match.
     */
    private final List<RulesetCondition> rulesetConditions;
    private final RuleAdviceEvaluator ruleAdviceEvaluator;
    private final RuleDecisionEngine ruleDecisionEngine;
    private final AuthTypeResolver authTypeResolver;
    /**
     * Runs the async stages of resolveInternal and runRuleDecisionEngineAndEvaluateAdvice, so
     * those steps do not run on the threads of the futures they follow.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public RulesetResolver(List<RulesetCondition> rulesetConditions,
                           TenantConfigProvider tenantConfigProvider,
                           RuleAdviceEvaluator ruleAdviceEvaluator,
                           @Qualifier("ruleDecisionEngineFederation") RuleDecisionEngine ruleDecisionEngine,
                           AuthTypeResolver authTypeResolver,
                           @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.rulesetConditions = rulesetConditions;
        this.tenantConfigProvider = tenantConfigProvider;
        this.ruleAdviceEvaluator = ruleAdviceEvaluator;
        this.ruleDecisionEngine = ruleDecisionEngine;
        this.authTypeResolver = authTypeResolver;
        this.executor = executor;
    }

    public CompletableFuture<RulesetResolutionContext> resolve(String tenantId,
                                                               LoginContext loginContext) {
        // True only when the identifier came from user input and no user context was found. For
        // example, if an INPUT identifier is present but getUserContext is empty, this is true. A
        // missing identifier, or one from any other source, gives false.
        final boolean userCannotBeIdentified = loginContext.getUserIdentifier()
                .map(UserIdentifier::getIdentifierSource)
                .filter(UserIdentifierSource.INPUT::equals)
                .isPresent() && !loginContext.getUserContext().isPresent();
        // The same flag is used twice. It picks the decision strategy, and it decides below
        // whether a GroupInfoRequiredException is reported to the caller as a bad identifier.
        return resolve(tenantId, fromLoginContext(loginContext), userCannotBeIdentified)
                .exceptionally(e -> {
                    Throwable cause = ExceptionUtils.cleanseTop(e);
                    // If group info is required but no user could be determined from the input identifier,
                    // report it as an invalid user identifier.
                    if (cause instanceof GroupInfoRequiredException && userCannotBeIdentified) {
                        throw new InvalidUserIdentifierException(loginContext,
                                new NoMatchingUserFoundException());
                    }
                    // Any other failure is rethrown as a CompletionException around the cleansed
                    // cause, so callers of the returned future still see it fail.
                    throw new CompletionException(cause);
                });
    }

    /**
     * Entry point for callers that have no LoginContext. Passing false always gives
     * INORDER_WITH_STRICT_MATCH, and GroupInfoRequiredException is never remapped here.
     */
    public CompletableFuture<RulesetResolutionContext> resolve(String tenantId,
                                                               RulesetResolveRequest rulesetResolveRequest) {
        return resolve(tenantId, rulesetResolveRequest, false);
    }

    private CompletableFuture<RulesetResolutionContext> resolve(String tenantId,
                                                               RulesetResolveRequest rulesetResolveRequest,
                                                               boolean userCannotBeIdentified) {
        // All condition futures are started before any of them is awaited, so the conditions
        // resolve concurrently.
        List<CompletableFuture<Optional<RulesetConditionData>>> conditionResolutionsFuture = rulesetConditions.stream()
                .map(conditionResolver -> conditionResolver.resolve(tenantId, rulesetResolveRequest))
                .collect(Collectors.toList());

        // Conditions that return an empty Optional add no data and so no header. The exceptionally
        // handler is attached inside thenCompose, so it covers failures of strategy lookup and
        // rule evaluation. A failure in one of the condition futures themselves skips
        // handleExceptions and reaches the caller directly.
        return CompletableFutures.allOf(conditionResolutionsFuture)
                .thenApply(optionals -> optionals.stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()))
                .thenCompose(rulesetConditionDataList -> getRuleDecisionStrategy(tenantId, userCannotBeIdentified)
                        .thenCompose(ruleDecisionStrategy -> resolveInternal(tenantId, ruleDecisionStrategy,
                                rulesetResolveRequest, rulesetConditionDataList))
                        .exceptionally(e -> handleExceptions(rulesetResolveRequest, e, tenantId, rulesetConditionDataList)));
    }

    @SuppressWarnings ("deprecation")
    private static RulesetResolveRequest fromLoginContext(LoginContext loginContext) {
        return new RulesetResolveRequest(loginContext.getRequestContext().getRequestIP(),
                                         loginContext.getRequestContext().getUserAgent())
                .withUserContext(loginContext.getUserContext())
                .withResourceUuid(loginContext.getResourceUuid())
                .withIsForceAuth(loginContext.isForceAuth())
                .withForceAuthRequestContext(loginContext.getForceAuthRequestContext())
                .withSuccessfulAuthContextList(loginContext.getSuccessfulAuthContextList())
                .withFailedAuthContextList(loginContext.getFailedAuthContextList())
                .withTokenContext(loginContext.getTokenContext())
                .withIsWindows10Enrollment(loginContext.isWindows10Enrollment())
                .withRequestParameters(loginContext.getRequestParameters())
                .withIsLocalAdminLogin(loginContext.isLocalAdminLogin())
                .withRequestParameterKeys(loginContext.getRequestParameters().keySet())
                //propatage deviceType if present
                .withDeviceType(loginContext.getDeviceType())
                .withAuthTypeChoice(loginContext.getAuthTypeChoice())
                .withEnrollmentStatus(loginContext.getEnrollmentStatus());
    }

    private CompletableFuture<RulesetResolutionContext> resolveInternal(String tenantId,
                                                             RuleDecisionStrategy ruleDecisionStrategy,
                                                             RulesetResolveRequest rulesetResolveRequest,
                                                             List<RulesetConditionData> rulesetConditionData) {
        // First builds the headers on the executor and wraps them in a ResourceRequest for the
        // requested resource, then runs the engine and advice evaluation. If that run ends in an
        // allow action on a specific resource, handleAllowAction gives an empty Optional. The
        // engine then runs again against the default resource, reusing the same headers. The
        // result, from either run, is paired with the condition data in a
        // RulesetResolutionContext.
        return CompletableFuture
                   // Return all request headers from the conditions
                   .supplyAsync(() -> this.asRequestHeaders(rulesetConditionData, rulesetResolveRequest), executor)
                   // Return a resource request built from the request headers
                   .thenApply(headers -> this.asResourceRequest(tenantId,  rulesetResolveRequest.getResourceUuid(), headers))
                   .thenComposeAsync(resourceRequest -> runRuleDecisionEngineAndEvaluateAdvice(
                                                            resourceRequest, rulesetResolveRequest, ruleDecisionStrategy)
                                   .thenApply(Optional::of)
                                   // Catching AllowActionOnRuleException here for proceeding with default login page resolution
                                   .exceptionally(ex -> handleAllowAction(rulesetResolveRequest.getResourceUuid(), ex))
                                   .thenComposeAsync(optionalResolutionResultOpt -> (optionalResolutionResultOpt.map(CompletableFuture::completedFuture))
                                                   // If allow action is triggered on default login page, then optional is empty
                                                   .orElseGet(() -> runRuleDecisionEngineAndEvaluateAdvice(
                                                            asResourceRequest(tenantId, Optional.empty(), resourceRequest.getHeaders()),
                                                            rulesetResolveRequest, ruleDecisionStrategy)), executor)
                                   // Return a ruleset resolution context based on both rule Advice and ruleset condition data
                                   .thenApply(rulesetResolutionResult -> new RulesetResolutionContext(rulesetConditionData, rulesetResolutionResult)), executor);
    }

    /**
     * Returns an empty Optional only for an AllowActionOnRuleException on a request that names a
     * resource. That empty value is the signal that starts the default-resource retry in
     * resolveInternal. Every other case throws.
     */
    private Optional<RulesetResolutionResult> handleAllowAction(final Optional<UUID> resourceUuid, final Throwable ex) {
        final Throwable cleanedException = ExceptionUtils.cleanseTop(ex);

        if(cleanedException instanceof AllowActionOnRuleException) {
            if(resourceUuid.isPresent()) {
                return Optional.empty();
            }
            // The same allow action on the default policy has nowhere left to fall back to. It is
            // treated as a configuration error rather than retried.
            log.warn("Allow action on the matched rule in default login policy, access denied");
            throw InvalidRuleConfigurationException.forAllowActionOnDefaultPolicy();
        }

        // Failures that are not allow actions are wrapped again so they travel on through the
        // future chain. They then reach handleExceptions.
        throw new CompletionException(cleanedException);
    }

    /**
     * Use the default resource ID when the Optional is empty
     */
    private ResourceRequest asResourceRequest(final String tenantId, final Optional<UUID> resourceUuid,
                                 final Map<String, List<String>> headers) {
        // The provider id must match the id registered in RulesetResolverConfiguration. The
        // decision engine uses that id to find the auth resource information provider.
        return new ResourceRequest(tenantId,
                resourceUuid.orElse(ServiceConstants.DEFAULT_RESOURCE_ID))
                .withResourceInfoProviderId("authRuleProviderId")
                .withHeaders(headers);
    }

    private Map<String, List<String>> asRequestHeaders(List<RulesetConditionData> rulesetConditionData,
                                                       RulesetResolveRequest rulesetResolveRequest) {
        // Each condition adds its attribute name with a one-element value list. If two conditions
        // share a name, the one later in the list overwrites the earlier. The two flags are put
        // last, so they override any condition with the same name. For example, a local admin
        // login on a non-catalog policy adds IS_LOCAL_ADMIN_LOGIN=["true"] and
        // IS_APP_CATALOG_POLICY=["false"].
        HashMap<String, List<String>> attributes = new HashMap<>();

        rulesetConditionData.forEach(conditionResolution -> attributes.put(
                conditionResolution.getAttributeName(), Collections.singletonList(conditionResolution.getAttributeValue()))
        );
        attributes.put("IS_LOCAL_ADMIN_LOGIN",
                Collections.singletonList(Boolean.toString(rulesetResolveRequest.isLocalAdminLogin())));
        attributes.put("IS_APP_CATALOG_POLICY", Collections
                .singletonList(Boolean.toString(rulesetResolveRequest.isAppCatalogPolicyResolution())));
        return attributes;
    }

    private CompletableFuture<RulesetResolutionResult> runRuleDecisionEngineAndEvaluateAdvice(
            ResourceRequest resourceRequest,
            RulesetResolveRequest rulesetResolveRequest,
            RuleDecisionStrategy ruleDecisionStrategy) {

        // The engine skips any rule that matches the exclusion predicate built from the request's
        // excluded rules. The first call has no exclusions added here; each recursive call adds
        // one more.
        return ruleDecisionEngine.isRequestAllowedGivenExcludedRulesAsync(resourceRequest,
                                                                          ruleDecisionStrategy,
                                                                          excludeRulesFilter(rulesetResolveRequest))
                // Resolve the finalized SAML auth context
                .thenComposeAsync(matchedRuleTO -> authTypeResolver.resolveSamlAuthnContext(resourceRequest.getTenantId(),
                                                                              rulesetResolveRequest.getForceAuthRequestContext())
                        // Evaluate the rule advice based on resolved SAML auth context
                        .thenComposeAsync(forceAuthTypes -> ruleAdviceEvaluator.evaluateRuleAdvice(resourceRequest.getTenantId(),
                                matchedRuleTO.map(RuleTO::getAdvice), rulesetResolveRequest,
                                forceAuthTypes,
                                rulesetResolveRequest.getTokenContext()
                                        .map(TokenContext::getTokenAuthContext)
                                        .orElse(Collections.emptyList())), executor)
                        .thenCompose(rulesetResolutionResult -> {
                            // Example: rule A matches, and its advice returns
                            // AUTH_CONTINUE_ON_FAILURE with a deny reason. The call recurses with
                            // a request that excludes A and carries this result, so the next rule
                            // in order can match. Recursion stops when the engine matches nothing
                            // or an advice returns any other action or no deny reason. If the
                            // engine then denies access, handleExceptions builds the answer from
                            // the last result that was carried.
                            if (matchedRuleTO.isPresent()
                                    && rulesetResolutionResult.getResolutionAction() == ResolutionAction.AUTH_CONTINUE_ON_FAILURE
                                    && rulesetResolutionResult.getDenyReasonCode().isPresent()) {
                                return runRuleDecisionEngineAndEvaluateAdvice(resourceRequest,
                                                                              rulesetResolveRequest.withExcludedRule(
                                                                                      matchedRuleTO.get(),
                                                                                      rulesetResolutionResult),
                                                                              ruleDecisionStrategy);
                            } else {
                                return CompletableFuture.completedFuture(rulesetResolutionResult);
                            }
                        }), executor);
    }

    /**
     * Non-strict matching is used only when the user cannot be identified and the tenant has it
     * enabled. Boolean.TRUE.equals makes a null setting count as disabled. Every other path,
     * including the public RulesetResolveRequest overload, uses strict in-order matching.
     */
    private CompletableFuture<RuleDecisionStrategy> getRuleDecisionStrategy(String tenantId, boolean userCannotBeIdentified) {
        if(userCannotBeIdentified) {
            return tenantConfigProvider.isNonStrictStrategyEnabled(tenantId)
                                       .thenApply(nonStrictStrategyEnabled -> {
                                           log.debug("Non strict strategy enabled ? : {}", nonStrictStrategyEnabled);
                                           return Boolean.TRUE.equals(nonStrictStrategyEnabled)
                                                      ? RuleDecisionStrategy.INORDER_WITH_NON_STRICT_MATCH
                                                      : RuleDecisionStrategy.INORDER_WITH_STRICT_MATCH;
                                       });
        }
        return CompletableFuture.completedFuture(RuleDecisionStrategy.INORDER_WITH_STRICT_MATCH);
    }

    /**
     * Receives any failure from strategy lookup or rule evaluation, along with the condition data
     * already collected. It either turns the failure into a resolution context or rethrows it.
     */
    protected RulesetResolutionContext handleExceptions(RulesetResolveRequest rulesetResolveRequest,
                                                     Throwable t,
                                                     String tenantId,
                                                     List<RulesetConditionData> rulesetConditionData) {
        String requestIp = rulesetResolveRequest.getRequestIp();
        Throwable cleanTop = ExceptionUtils.cleanseTop(t);
        if (cleanTop instanceof MissingConditionAttributesException) {
            MissingConditionAttributesException mce = (MissingConditionAttributesException) cleanTop;
            if (log.isDebugEnabled()) {
                log.debug("Missing condition attributes for ruleset with tenantId {}, " +
                                "conditions {} for request IP {} - {}",
                        tenantId, getConditionResolutionsAsString(rulesetConditionData), requestIp, mce.getMissingKeys()
                                .map(keys -> StringUtils.join(keys, ", ")));
            }
            // For each missing key, only the first condition whose metadata attribute name matches
            // it, ignoring case, is given the exception. Keys with no matching condition are
            // ignored. The exception then continues to the checks below rather than returning
            // here.
            mce.getMissingKeys().map(Collection::stream)
               .ifPresent(keyStream -> keyStream.forEach(missingKey ->
                                    rulesetConditions.stream().filter(rulesetCondition ->
                                        rulesetCondition.getMetadataAttributeName().equalsIgnoreCase(missingKey))
                                        .findFirst().ifPresent(rulesetCondition -> rulesetCondition.handleMissingConditionException(mce))));
        }

        if (cleanTop instanceof RequestAccessDeniedException) {
            if (log.isDebugEnabled()) {
                log.debug("Ruleset does not match with tenantId {}, " +
                                "conditions {} for request IP {}",
                        tenantId, getConditionResolutionsAsString(rulesetConditionData), requestIp);
            }
            // A last result on the request means this denial came after rules were excluded on
            // continue-on-failure. A step-up-only evaluation then needs authentication. Otherwise
            // the request is denied with AUTH_FAILED, keeping the custom error UUID from that last
            // result. Without a previous result, no rule matched at all.
            if(rulesetResolveRequest.getLastRulesetResolutionResult() != null) {
                if(rulesetResolveRequest.isStepUpEvaluationOnly()) {
                    return new RulesetResolutionContext(rulesetConditionData,
                            RulesetResolutionResult.requiresAuthResult(null));
                }
                return new RulesetResolutionContext(rulesetConditionData,
                        RulesetResolutionResult.denyResult(DenyReasonCode.AUTH_FAILED, rulesetResolveRequest.getLastRulesetResolutionResult().getCustomErrorUuid()));
            }
            return new RulesetResolutionContext(rulesetConditionData,
                    RulesetResolutionResult.denyResult(DenyReasonCode.NO_MATCHING_RULE, Optional.empty()));
        }

        log.error("Failed to resolve ruleset with tenantId {}, " +
                        "conditions {} for request IP {}",
                tenantId, getConditionResolutionsAsString(rulesetConditionData), requestIp);

        // Runtime exceptions are rethrown unchanged. Checked ones are wrapped in
        // UnexpectedRuntimeException, because the lambda in exceptionally cannot throw them.
        if (cleanTop instanceof RuntimeException) {
            throw (RuntimeException)cleanTop;
        } else {
            throw new UnexpectedRuntimeException(cleanTop);
        }

    }

    private String getConditionResolutionsAsString(List<RulesetConditionData> rulesetConditionData) {
        // Used only for log messages. An empty list gives an empty string.
        return rulesetConditionData.stream().map(RulesetConditionData::toString).collect(Collectors.joining(","));
    }

    /**
     * The predicate returns true for a rule that should be skipped. The excluded list is read from
     * the request each time the predicate runs.
     */
    private Predicate<RuleTO> excludeRulesFilter(RulesetResolveRequest rulesetResolveRequest) {
        return ruleTO -> ruleListContains(rulesetResolveRequest.getExcludedRules(), ruleTO);
    }

    private boolean ruleListContains(List<RuleTO> excludedRules, RuleTO rule) {
        // Linear scan using ruleEquals, so a rule counts as excluded if it matches any listed rule
        // by equals or by field comparison.
        for (RuleTO excludedRule : excludedRules) {
            if (ruleEquals(rule, excludedRule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * rule1 must not be null, since equals is called on it. Two distinct objects with equal
     * resources, conditions, actions and advice still count as the same rule, even if equals
     * returns false for them.
     */
    public boolean ruleEquals(final RuleTO rule1, @Nullable final RuleTO rule2) {
        // Rules that are equal by equals() match directly
        if (rule1.equals(rule2)) {
            return true;
        }

        // A null rule never matches
        if (rule2 == null) {
            return false;
        }

        // Otherwise compare the rules property by property
        return (Objects.equals(rule1.getResources(), rule2.getResources()) &&
                Objects.equals(rule1.getConditions(), rule2.getConditions()) &&
                Objects.equals(rule1.getActions(), rule2.getActions()) &&
                Objects.equals(rule1.getAdvice(), rule2.getAdvice()));
    }

}
