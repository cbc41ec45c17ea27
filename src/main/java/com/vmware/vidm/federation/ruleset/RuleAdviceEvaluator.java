/*
 * Decides what a matched access rule's advice means for a login or step-up request, and produces a
 * RulesetResolutionResult future: allow, deny, required auth or continue-on-failure.
 * evaluateRuleAdvice converts and validates the raw advice, and answers ALLOW and DENY at once.
 * For the other actions it merges successful and token auth times into one map, drops chains that
 * hold failed types or do not fit the forced types, and rewrites mapped internal auth types when
 * enterprise test mode is on. resolveAuthChains then walks the remaining chains in order through
 * resolveAuthChain and shouldAuthenticate, which compare each auth time against the rule TTL.
 */
package com.vmware.vidm.federation.ruleset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.RulesetResolutionResult;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.ruleset.model.AuthChain;
import com.vmware.vidm.federation.ruleset.model.AuthChainItem;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.ruleset.model.OrAuthChain;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;
import com.vmware.vidm.federation.ruleset.model.RuleAdvice;
import com.vmware.vidm.federation.utils.OptionalUtils;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
class RuleAdviceEvaluator {

    private static final Logger log = LoggerFactory.getLogger(RuleAdviceEvaluator.class);
    /**
     * Replacement auth type ids, keyed by internal auth type id. They apply only to INTERNAL-owned
     * types and only when the tenant's enterprise service reports test mode, and the replacement
     * keeps the INTERNAL owner.
     */
    private static final Map<UUID, UUID> ENTERPRISE_AUTH_TYPE_MAP =
            new ImmutableMap.Builder<UUID, UUID>()
                    .put(UUID.fromString("00000000-0000-0000-0000-000000000016"),
                            UUID.fromString("00000000-0000-0000-0000-000000000008"))
                    .put(UUID.fromString("00000000-0000-0000-0000-000000000021"),
                            UUID.fromString("00000000-0000-0000-0000-000000000009"))
                    .put(
                            UUID.fromString("00000000-0000-0000-0000-000000000017"),
                            UUID.fromString("00000000-0000-0000-0000-000000000004"))
                    .build();

    /**
     * Shared allow result for app catalog resolution of an ALLOW rule, built once with both times
     * set to LocalDateTime.MIN.
     */
    private static final RulesetResolutionResult RULESET_RESOLUTION_ALLOW =
            RulesetResolutionResult.allowResult(
                    LocalDateTime.MIN,
                    LocalDateTime.MIN);

    private final TenantConfigProvider tenantConfigProvider;
    /**
     * Runs the test-mode chain rewrite after the tenant config lookup completes.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    RuleAdviceEvaluator(final TenantConfigProvider tenantConfigProvider,
                        @Qualifier("businessOperationsExecutorFederation")
                        final ContextPassingExecutor executor) {
        this.tenantConfigProvider = tenantConfigProvider;
        this.executor = executor;
    }

    /**
     * Input problems are thrown directly from this call, not returned as a failed future: missing
     * advice, advice Jackson cannot convert, advice that fails isValid, and an ALLOW action
     * outside app catalog resolution. Only the chain evaluation after the test-mode lookup runs
     * asynchronously.
     */
    public CompletableFuture<RulesetResolutionResult> evaluateRuleAdvice(
            final String tenantId,
            final Optional<Object> adviceObjOpt,
            final RulesetResolveRequest rulesetResolveRequest,
            final Set<AuthType> forceAuthTypes,
            final List<AuthContext> tokenAuthContexts) {

        // fail-fast if no advice set
        if (adviceObjOpt.isEmpty()) {
            log.warn("No advice configured for the rule, request denied");
            throw InvalidRuleConfigurationException.forRuleAdviceNotSet();
        }

        final RuleAdvice ruleAdvice;
        try {
            // Converts the loosely typed advice object into RuleAdvice with the shared Vert.x
            // Jackson mapper. Any conversion error becomes an invalid-advice exception, and the
            // cause is only logged.
            ruleAdvice = DatabindCodec.mapper().convertValue(adviceObjOpt.get(), RuleAdvice.class);
        } catch (final Exception e) {
            log.warn("Unable to read rule advice format, request denied", e);
            throw InvalidRuleConfigurationException.forRuleAdviceInvalid();
        }

        // A conversion that yields null is treated the same as a format error.
        if (ruleAdvice == null) {
            log.warn("Rule advice could not be de-serialized");
            throw InvalidRuleConfigurationException.forRuleAdviceInvalid();
        }

        // Validation runs before the action checks, so AUTH rules with no usable chains or no
        // positive TTL never reach chain evaluation.
        if (!isValid(ruleAdvice)) {
            log.warn("Invalid rule advice, request denied");
            throw InvalidRuleConfigurationException.forRuleAdviceInvalid();
        }

        if (ResolutionAction.ALLOW.equals(ruleAdvice.getAction())) {
            log.info("Allow action on the matched rule");
            // Outside app catalog resolution, ALLOW is signalled by AllowActionOnRuleException,
            // which callers must handle.
            if (rulesetResolveRequest.isAppCatalogPolicyResolution()) {
                return CompletableFuture.completedFuture(RULESET_RESOLUTION_ALLOW);
            } else {
                throw new AllowActionOnRuleException();
            }
        }

        // DENY carries the rule's custom error id, which may be absent.
        if (ResolutionAction.DENY.equals(ruleAdvice.getAction())) {
            return CompletableFuture.completedFuture(
                    RulesetResolutionResult.denyResult(
                            DenyReasonCode.DENIED_BY_RULE,
                            Optional.ofNullable(ruleAdvice.getCustomErrorId())));
        }

        // Built once before the async stages; the stages below read it but do not change it.
        Map<AuthType, LocalDateTime> successAuthTypeMap =
                mergeAuthType(
                        rulesetResolveRequest.isForceAuth(),
                        rulesetResolveRequest.getSuccessfulAuthContextList(),
                        tokenAuthContexts);

        // Auth types that already failed in this request. Any chain containing one of them is
        // dropped below, even if its other types succeeded.
        Set<AuthType> failedAuthTypes =
                rulesetResolveRequest.getFailedAuthContextList().stream()
                        .map(AuthContext::getAuthType)
                        .collect(Collectors.toSet());

        // The filters run in order. Chains with no auth types are dropped, then chains containing
        // a failed type. When forced auth types are given, only single-type chains whose type is
        // forced survive; for example, forced {A} with chains [A], [A,B] and [C] leaves only [A].
        // The relative order of chains is kept, which matters because the first satisfied chain
        // wins.
        return transformEnterpriseAuthTypes(tenantId, ruleAdvice.getAuthChains())
                .thenApply(authChains -> authChains.stream()
                        .filter(authChain -> CollectionUtils.isNotEmpty(authChain.getChainAuthTypes()))
                        .filter(authChain -> authChain.getChainAuthTypes().stream()
                                .noneMatch(failedAuthTypes::contains))
                        .filter(authChain -> forceAuthTypes.isEmpty()
                                || authChain.getChainAuthTypes().size() == 1
                                && forceAuthTypes.containsAll(authChain.getChainAuthTypes()))
                        .collect(Collectors.toList()))
                .thenApply(authChainsExcludingFailed -> resolveAuthChains(
                        tenantId,
                        authChainsExcludingFailed,
                        successAuthTypeMap,
                        forceAuthTypes,
                        ruleAdvice,
                        rulesetResolveRequest.isStepUpEvaluationOnly(),
                        rulesetResolveRequest.getAuthTypeChoice()))
                .thenApply(rulesetResolutionResult -> {
                    // Records every auth type from the advice chains as configured, before the
                    // test-mode rewrite and the filters. Failed and dropped types are therefore
                    // included, and a type that appears in two chains is listed twice. The same
                    // result object is returned afterwards.
                    rulesetResolutionResult.withAllAuthTypes(ruleAdvice.getAuthChains().stream()
                            .flatMap(authChain -> authChain.getChainAuthTypes().stream())
                            .collect(Collectors.toList()));

                    return rulesetResolutionResult;
                });
    }

    /**
     * Returns allow for the first chain that is fully satisfied; otherwise the decision rests on
     * the pending item of the first remaining chain. Example: chains [A,B] and [C] with only C
     * fresh. [A,B] yields pending A, which is kept as the first; [C] yields null, so the result is
     * allow with C's auth time.
     */
    private RulesetResolutionResult resolveAuthChains(
            final String tenantId,
            final List<AuthChain> authChainsExcludingFailed,
            final Map<AuthType, LocalDateTime> successAuthTypeMap,
            final Set<AuthType> forceAuthTypes,
            final RuleAdvice ruleAdvice,
            final boolean isStepUpEvaluationOnly,
            final Optional<UUID> authTypeChoice) {

        // Stays null when the list is empty, which later means continue-on-failure or an
        // AUTH_FAILED denial.
        AuthChainItem requiredAuthItemFromFirstChain = null;
        // Iterate through the auth chain that is satisfied first
        for (final AuthChain authChain : authChainsExcludingFailed) {
            final AuthChainItem authItemToBeAuthenticated =
                    resolveAuthChain(
                            authChain,
                            successAuthTypeMap,
                            ruleAdvice,
                            authTypeChoice);

            log.trace("AuthType/orAuthChain to be authenticated in auth chain: {}",
                    authItemToBeAuthenticated);

            // Auth chain is satisfied
            if (authItemToBeAuthenticated == null) {
                // The returned last auth time is always present (logically) here
                final LocalDateTime lastAuthTime = findLastAuthTime(
                        successAuthTypeMap,
                        // Non empty set
                        forceAuthTypes.isEmpty()
                                ? authChain.getChainAuthTypes()
                                : forceAuthTypes);
                log.debug(
                        "All auth types in chain: {}, lastAuthTime: {}",
                        authChain.getChainAuthTypes(),
                        lastAuthTime);
                // The validity counts from the latest relevant auth time and uses resolutionTtl as
                // configured; the 60 second floor applies only in shouldAuthenticate. With forced
                // types, the time comes from the forced types rather than from the whole chain.
                // Example: a latest auth at 10:00:00 with TTL 300 is valid until 10:05:00.
                return RulesetResolutionResult.allowResult(
                        lastAuthTime,
                        lastAuthTime.plusSeconds(ruleAdvice.getResolutionTtl()));

            } else if (requiredAuthItemFromFirstChain == null) {
                // Only the first unsatisfied chain's pending item is kept; later chains are
                // checked only for full satisfaction.
                requiredAuthItemFromFirstChain = authItemToBeAuthenticated; // From first chain
            }
        }

        // Continue-on-failure applies when no chain survived the filters, or, in step-up-only
        // evaluation, whenever no chain is satisfied. So step-up checks never ask for a new factor
        // under this action.
        if (ruleAdvice.getAction() == ResolutionAction.AUTH_CONTINUE_ON_FAILURE
                && (isStepUpEvaluationOnly || requiredAuthItemFromFirstChain == null)) {
            return RulesetResolutionResult.authContinueOnFailureResult(
                Optional.ofNullable(ruleAdvice.getCustomErrorId())
            );
        }

        // An OrAuthChain is pending only when the caller's choice matched none of its members, so
        // the user must pick one.
        if (requiredAuthItemFromFirstChain instanceof OrAuthChain) {
            if (isStepUpEvaluationOnly) {
                // In step-up-only evaluation the required auth is reported with no specific type,
                // since no choice exists yet.
                return RulesetResolutionResult.requiresAuthResult(null);
            }
            throw new AuthChoiceRequiredException(tenantId, ((OrAuthChain)
                    requiredAuthItemFromFirstChain).getChain());
        }

        log.trace("First required auth type in selected auth chain: {}",
                requiredAuthItemFromFirstChain);

        // Here the pending item, if any, is a single AuthType. Null means no chain was usable, and
        // the request is denied with AUTH_FAILED.
        return Optional.ofNullable((AuthType) requiredAuthItemFromFirstChain)
                .map(RulesetResolutionResult::requiresAuthResult)
                // No valid chain
                .orElseGet(() ->
                        RulesetResolutionResult.denyResult(DenyReasonCode.AUTH_FAILED,
                                Optional.ofNullable(ruleAdvice.getCustomErrorId())));
    }

    // null indicates all nodes in chain nodes are satisfied
    @Nullable
    private AuthChainItem resolveAuthChain(
            final AuthChain authChain,
            final Map<AuthType, LocalDateTime> successAuthTypeMap,
            final RuleAdvice ruleAdvice,
            final Optional<UUID> authTypeChoice) {

        // Authenticate with first pending required auth factor
        for (final AuthChainItem item : authChain.getChain()) {
            // Items are checked in chain order, so a pending earlier factor is returned even when
            // later ones are already fresh; for example, chain [A, B] with only B fresh returns A.
            if (item instanceof AuthType) {
                final AuthType authType = (AuthType) item;
                if (shouldAuthenticate(
                        authType,
                        successAuthTypeMap,
                        ruleAdvice.getResolutionTtl())) {
                    return authType;
                }
            } else if (item instanceof OrAuthChain) {
                final OrAuthChain orAuthChain = (OrAuthChain) item;
                if (shouldAuthenticateOrChain(
                        orAuthChain,
                        successAuthTypeMap,
                        ruleAdvice.getResolutionTtl())) {
                    // If the request's choice names a member of this or-group, that member is
                    // returned as the factor to perform. Otherwise the whole group is returned,
                    // and the caller asks the user to choose.
                    return authTypeChoiceMade(orAuthChain, authTypeChoice).orElse(orAuthChain);
                }
            } else {
                // Items of any other type are skipped, so they count as satisfied.
                log.error("Unknown AuthChainItem. Ignoring.");
            }
        }
        // Reached only when every recognised item is fresh.
        return null;
    }

    /**
     * Check if anything has to be transformed and if the Enterprise service is in Test Mode
     *
     * @param tenantId tenant identifier
     * @param authChains auth chains of the rule advice
     * @return the auth chains, transformed when the Enterprise service is in Test Mode
     */
    private CompletableFuture<List<AuthChain>> transformEnterpriseAuthTypes(
            final String tenantId, final List<AuthChain> authChains) {
        // Check if anything has to be transformed
        if (authChains.stream().noneMatch(chain ->
                chain.getChainAuthTypes().stream().anyMatch(
                        authType -> authType.getOwner() == AuthTypeOwner.INTERNAL
                                && ENTERPRISE_AUTH_TYPE_MAP.containsKey(authType.getAuthTypeId())))) {
            // Skips the tenant config lookup when no chain holds an INTERNAL type with a mapped
            // id.
            return CompletableFuture.completedFuture(authChains);
        }

        // Only an explicit FALSE keeps the chains; TRUE, and also a null value, lead to rewritten
        // chains. The continuation runs on the injected executor.
        return tenantConfigProvider.isEnterpriseServiceInTestMode(tenantId)
                .thenApplyAsync(isEnterpriseTestMode -> {
                    // Not in Test Mode, keep the chains unchanged
                    if (Boolean.FALSE.equals(isEnterpriseTestMode)) {
                        return authChains;
                    }
                    // Or return the modified list
                    return authChains.stream()
                            .map(chain -> new AuthChain(chain.getChain().stream()
                                    .map(this::transformEnterpriseAuthTypesInAuthChainItem)
                                    .collect(Collectors.toList())))
                            .collect(Collectors.toList());
                },
                executor);
    }

    /**
     * Transforms internal auth type to the corresponding enterprise auth type.
     *
     * @param item AuthChainItem
     * @return Transformed AuthChainItem
     */
    private AuthChainItem transformEnterpriseAuthTypesInAuthChainItem(final AuthChainItem item) {
        // Transform built-in IDPs in test Mode to enterprise service
        if (item instanceof AuthType) {
            final AuthType authType = (AuthType) item;
            // Only INTERNAL types with an entry in the map change; the new AuthType carries the
            // mapped id and keeps owner INTERNAL. All other types are returned unchanged.
            return authType.getOwner() == AuthTypeOwner.INTERNAL
                    ? Optional.ofNullable(ENTERPRISE_AUTH_TYPE_MAP.get(authType.getAuthTypeId()))
                    .map(entAuthType -> new AuthType(entAuthType, AuthTypeOwner.INTERNAL))
                    .orElse(authType)
                    : authType;
        } else if (item instanceof OrAuthChain) {
            final OrAuthChain orAuthChain = (OrAuthChain) item;
            // Or-groups are rebuilt member by member. Each member is an AuthType, so the recursive
            // call takes the first branch and the cast holds.
            return new OrAuthChain(
                    orAuthChain.getChain().stream()
                            .map(authType -> (AuthType) transformEnterpriseAuthTypesInAuthChainItem(authType))
                            .collect(Collectors.toList()));
        }

        // Items that are neither AuthType nor OrAuthChain become null in the rewritten chain.
        log.error("Unknown AuthChainItem. Ignoring.");
        return null;
    }

    /**
     * Picks the latest auth time among the required types that appear in the map, ignoring
     * required types with no entry. Example: A=10:00 and B=10:02 with {A,B} required gives 10:02.
     * This relies on at least one required type having an entry.
     */
    private LocalDateTime findLastAuthTime(
            final Map<AuthType, LocalDateTime> successAuthTypeMap,
            final Collection<AuthType> requiredAuthTypes) {
        return OptionalUtils.get(successAuthTypeMap.entrySet().stream()
                .filter(authTypeEntry -> requiredAuthTypes.contains(authTypeEntry.getKey()))
                .max(Map.Entry.comparingByValue()), "missing Auth time Entry")
                .getValue();
    }

    /**
     * Visible for tests, so the TTL check can be exercised directly.
     */
    @VisibleForTesting
    protected boolean shouldAuthenticate(
            AuthType authType,
            Map<AuthType, LocalDateTime> successAuthTypeMap,
            Integer resolutionTtlInSeconds) {

        // TTL is at least one minute
        int ttlInSeconds = Math.max(60, resolutionTtlInSeconds);

        // Re-authentication is needed when the map is empty, when the type has no entry, or when
        // the current UTC time is past the auth time plus the TTL. The TTL is floored at 60
        // seconds, so a configured 30 acts as 60; an auth at 10:00:00 with TTL 300 stays fresh
        // until 10:05:00. Auth times are compared as UTC. A null TTL would fail on unboxing, which
        // isValid rules out for the auth actions.
        return
                MapUtils.isEmpty(successAuthTypeMap)
                        || !successAuthTypeMap.containsKey(authType)
                        || (LocalDateTime.now(Clock.systemUTC())
                        .isAfter(successAuthTypeMap.get(authType).plusSeconds(ttlInSeconds)));
    }

    /**
     * An or-group needs authentication only when every member does, so one fresh member satisfies
     * it. An empty group needs authentication, because allMatch is true on an empty stream.
     */
    private boolean shouldAuthenticateOrChain(
            final OrAuthChain orAuthChain,
            final Map<AuthType, LocalDateTime> successAuthTypeMap,
            final Integer resolutionTtl) {
        return orAuthChain.getChain().stream()
                .allMatch(authType ->
                        shouldAuthenticate(
                                authType,
                                successAuthTypeMap,
                                resolutionTtl));
    }

    /**
     * Matches the choice against the group members by auth type id only and returns the first
     * match. An absent choice or no match yields empty.
     */
    private Optional<AuthChainItem> authTypeChoiceMade(
            final OrAuthChain orAuthChain,
            final Optional<UUID> authTypeChoice) {

        if (authTypeChoice.isEmpty()) {
            return Optional.empty();
        }

        for (final AuthType authType : orAuthChain.getChain()) {
            if (authType.getAuthTypeId().equals(authTypeChoice.get())) {
                return Optional.of(authType);
            }
        }

        return Optional.empty();
    }

    /**
     * Actions other than AUTH and AUTH_CONTINUE_ON_FAILURE, such as ALLOW and DENY, need only a
     * non-null action. The two auth actions also need a non-empty chain list, at least one chain
     * holding auth types, and a TTL above zero.
     */
    private boolean isValid(@Nonnull final RuleAdvice ruleAdvice) {
        return ruleAdvice.getAction() != null
                && ((ruleAdvice.getAction() != ResolutionAction.AUTH
                && ruleAdvice.getAction() != ResolutionAction.AUTH_CONTINUE_ON_FAILURE)
                || (CollectionUtils.isNotEmpty(ruleAdvice.getAuthChains())
                && !allChainsAreEmpty(ruleAdvice.getAuthChains())
                && ruleAdvice.getResolutionTtl() != null
                && ruleAdvice.getResolutionTtl() > 0));
    }

    /**
     * Also true for an empty list, though isValid checks for an empty list first.
     */
    private boolean allChainsAreEmpty(final List<AuthChain> authChains) {
        return authChains.stream().allMatch(
                authChain -> authChain.getChainAuthTypes().isEmpty());
    }

    /**
     * Builds the auth-time map used for freshness checks: successful contexts from this request
     * first, then token contexts for types not yet present.
     */
    private Map<AuthType, LocalDateTime>
    mergeAuthType(final boolean isForceAuth,
                  final List<SuccessAuthContext> successAuthContexts,
                  final List<AuthContext> tokenAuthContexts) {
        // Collectors.toMap throws IllegalStateException when two successful contexts share an auth
        // type. Token entries are added to this map afterwards, so it must accept additions.
        Map<AuthType, LocalDateTime> successAuthTypes = successAuthContexts.stream()
                .collect(Collectors.toMap(AuthContext::getAuthType, AuthContext::getAuthTime));
        log.debug("Auth types from successful auth: {}", successAuthTypes);

        // Token auth times are ignored under force auth, so a forced login can be satisfied only
        // by auth done in this request.
        Optional.of(tokenAuthContexts).filter(authContexts -> !authContexts.isEmpty() && !isForceAuth)
                .ifPresent(authContextsInToken -> authContextsInToken.forEach(authContext -> {
                    // putIfAbsent keeps the request's own auth time when both sources hold the
                    // same type.
                    successAuthTypes.putIfAbsent(authContext.getAuthType(), authContext.getAuthTime());
                }));
        log.debug("Auth types after merging with token context: {}", successAuthTypes);
        return successAuthTypes;
    }
}
