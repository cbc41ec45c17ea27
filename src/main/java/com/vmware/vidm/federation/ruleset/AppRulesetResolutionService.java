/*
 * Turns a request naming application resources into per-ruleset access decisions. It first reads
 * the tenant's resource-type ruleset associations from the access-control service, keeps those
 * whose resource was requested and groups the resource UUIDs by ruleset. Each ruleset is then
 * resolved one after another on the executor, and each outcome is appended to a shared response
 * together with the resources it covers. A user context with group data is fetched only when a
 * resolution demands it. It is then kept in a per-call holder so that later rulesets in the same
 * call reuse it.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationTO;
import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.login.AppRuleSetResolution;
import com.vmware.vidm.federation.login.AppRulesetResolveRequest;
import com.vmware.vidm.federation.login.AppRulesetResolveResponse;
import com.vmware.vidm.federation.login.context.RulesetResolutionContext;
import com.vmware.vidm.federation.login.context.RulesetResolutionResult;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.fetcher.AppCatalogInconsistentRulesetException;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;
import com.vmware.vidm.federation.user.UserFetcher;
import com.vmware.vidm.federation.utils.DeviceTypeUtils;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OperationsUtils;

import jakarta.validation.Valid;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

/**
 * Resolves application ruleSets based on incoming list of resources and returns a list of
 * resources-action resolutions.
 * It is the cornerstone service responsible for application ruleSet resolution.
 */
@Service
@Validated
@ParametersAreNonnullByDefault
public class AppRulesetResolutionService {
    private static final Logger log = LoggerFactory.getLogger(AppRulesetResolutionService.class);

    /**
     * Shared immutable result returned whenever any required auth type is shift-based.
     */
    private static final List<AuthRequirement> SHIFT_AUTH_REQUIRED =
            Collections.singletonList(AuthRequirement.SHIFT_BASED_AUTH);
    /**
     * Passed to the user fetch so that the fetched context carries the group data that
     * GroupInfoRequiredException asks for.
     */
    private static final boolean INCLUDE_GROUPS = true;
    /**
     * Passed into every RulesetResolveRequest built here to flag it as an app access policy
     * resolution.
     */
    private static final boolean IS_APP_ACCESS_POLICY_RESOLUTION = true;
    /**
     * Fixed ALLOW outcome with no auth types and both timestamps at LocalDateTime.MIN. It is
     * returned in place of a resolution when the app catalog reports an inconsistent ruleset.
     */
    private static final RulesetResolutionContext RULESET_RESOLUTION_CONTEXT_ALLOW =
            new RulesetResolutionContext(Collections.emptyList(),
                    RulesetResolutionResult.allowResult(LocalDateTime.MIN, LocalDateTime.MIN));

    private final UserFetcher userFetcher;
    private final RulesetResolver rulesetResolver;
    /**
     * Runs the step after the association lookup and the request-building step of each ruleset.
     */
    private final ContextPassingExecutor executor;
    private final IAcsService ruleSetsAssociationsInternalOperations;
    private final MetricsPublisherUtil metricsPublisherUtil;

    @Autowired
    public AppRulesetResolutionService(
            final UserFetcher userFetcher,
            final RulesetResolver rulesetResolver,
            final IAcsService ruleSetsAssociationsInternalOperations,
            @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor,
            final MetricsPublisherUtil metricsPublisherUtil) {
        this.userFetcher = userFetcher;
        this.rulesetResolver = rulesetResolver;
        this.ruleSetsAssociationsInternalOperations = ruleSetsAssociationsInternalOperations;
        this.executor = executor;
        this.metricsPublisherUtil = metricsPublisherUtil;
    }

    /**
     * Performs app ruleSet resolution for given resource IDs.
     * First <b>getRulesToSubjectAssociations</b> will convert <b>resourceUuids</b> into
     * ruleSets using ruleSets and subjects associations read from ACS.
     * Then each ruleSet will be resolved.
     * The result is the list containing resource ids grouped by
     * ResolutionAction and AuthRequirements are calculated
     * and is returned as {@link AppRulesetResolveResponse}.
     *
     * @param tenantId       tenant ID
     * @param request {@link AppRulesetResolveRequest}
     * @return {@link AppRulesetResolveResponse}
     */
    public CompletableFuture<AppRulesetResolveResponse> resolve(
            final String tenantId,
            @Valid final AppRulesetResolveRequest request) {
        // The association lookup completes first. The resolution work then continues on the
        // executor rather than on the thread that completed the lookup.
        return getRulesToSubjectAssociations(tenantId, request.getResourceUuids())
                .thenComposeAsync(associations -> calculateResolution(tenantId, request, associations), executor);
    }

    private CompletableFuture<AppRulesetResolveResponse> calculateResolution(
            String tenantId, AppRulesetResolveRequest request, Map<UUID, List<UUID>> associations) {
        log.info("Found [{}] RuleSets to evaluate for [{}] resources",
                associations.size(), request.getResourceUuids().size());

        final AppRulesetResolveResponse response = new AppRulesetResolveResponse(new LinkedList<>());
        // The auth token subject must be a UUID string, otherwise UUID.fromString throws and the
        // returned future fails. A new UserInfo per call keeps a fetched user context from
        // reaching other requests.
        final UserInfo userInfo = new UserInfo(tenantId, UUID.fromString(request.getAuthToken().getSubject()));
        // The chain fills the response in place, so the response is handed back only once the
        // chain completes.
        return chainResolutions(request, associations, response, userInfo)
                .thenApply(ignored -> response);
    }

    private CompletableFuture<Void> chainResolutions(AppRulesetResolveRequest request,
            Map<UUID, List<UUID>> ruleSetToAssociationsMap, AppRulesetResolveResponse response, UserInfo userInfo) {
        // Each loop pass appends to this future, so ruleset N+1 starts only after ruleset N has
        // finished. This keeps appends to the LinkedList from overlapping and lets a context
        // fetched for one ruleset be reused by the next. With an empty map the loop adds nothing
        // and the response keeps an empty list.
        var result = CompletableFutures.COMPLETED_VOID_FUTURE;

        // The map is a HashMap, so rulesets are resolved, and their entries listed, in no
        // particular order.
        for (var association : ruleSetToAssociationsMap.entrySet()) {
            log.debug("Queuing up RuleSet [{}] for evaluation for user [{}]",
                    association.getKey(), request.getAuthToken().getSubject());
            // If any step fails, every later stage is skipped and the returned future completes
            // exceptionally. The partially filled response is then never returned.
            result = result
                    .thenApplyAsync(ignored -> fromAppRuleSetResolveRequest(
                            request, association.getKey()),executor)
                    .thenCompose(rulesetResolveRequest -> doResolve(userInfo, rulesetResolveRequest))
                    .thenAccept(resolution -> {
                        log.debug("Received resolution [{}] for RuleSet [{}] ",
                                resolution.getResolutionResult().getResolutionAction(), association.getKey());
                        // Every resource grouped under this ruleset receives the same decision.
                        response.getResolutions().add(asAppRuleSetResolution(association.getValue(), resolution));
                    });
        }

        // Runs only after the whole chain succeeds and counts all rulesets in the map. The
        // returned future does not wait for this metric call.
        result.thenRun(() -> metricsPublisherUtil.addAppRuleSetEvaluated(ruleSetToAssociationsMap.size()));
        return result;
    }

    /**
     * Resolves one ruleset with whatever user context is known so far, which may still be null.
     */
    private CompletableFuture<RulesetResolutionContext> doResolve(UserInfo userInfo,
                                                                  RulesetResolveRequest rulesetResolveRequest) {
        log.debug("Resolving ruleset: {}, UserContext status: {}", rulesetResolveRequest.getResourceUuid(),
                userInfo.getUserContext());
        return rulesetResolver
                .resolve(userInfo.getTenantId(), rulesetResolveRequest.withUserContext(
                        Optional.ofNullable(userInfo.getUserContext())))
                .thenApply(resolution -> {
                    log.debug("Received resolution for RuleSetId: {}", rulesetResolveRequest.getResourceUuid());
                    // Wrapping the success value in a future gives both branches the same type,
                    // because the exception handler may return a future still waiting on a user
                    // fetch. The thenCompose(identity) step then flattens it.
                    return CompletableFuture.completedFuture(resolution);
                })
                .exceptionally(throwable -> handleException(userInfo,
                        rulesetResolveRequest, throwable))
                .thenCompose(Function.identity());
    }

    /**
     * Chooses what to do by failure type: retry after fetching groups, substitute an ALLOW
     * outcome, or rethrow.
     */
    private CompletableFuture<RulesetResolutionContext> handleException(
            UserInfo userInfo, RulesetResolveRequest rulesetResolveRequest, Throwable throwable) {
        // The checks below test the exception returned by cleanseTop rather than the raw
        // throwable.
        Throwable ex = ExceptionUtils.cleanseTop(throwable);
        if (ex instanceof GroupInfoRequiredException) {
            // A missing context means groups were never fetched, so one fetch-and-retry is
            // attempted. If a context is already present, a retry would get the same input, so the
            // failure is propagated.
            if (userInfo.getUserContext() == null) {
                return resolveAfterFetchingGroupInfo(userInfo, rulesetResolveRequest);
            }
            log.error("GroupInfoRequiredException was thrown even though UserContext was present");
            throw new CompletionException(ex);
        }

        // An inconsistent app catalog ruleset does not block access: the entry resolves to ALLOW
        // with no auth requirement.
        if (ex instanceof AppCatalogInconsistentRulesetException) {
            return CompletableFuture.completedFuture(RULESET_RESOLUTION_CONTEXT_ALLOW);
        }

        // Any other failure fails this ruleset's future and, through the chain, the whole
        // response.
        log.error("Exception during ruleset resolution", ex);
        throw new CompletionException(ex);
    }

    /**
     * If group information is required to process a ruleSet, a {@link GroupInfoRequiredException} is thrown.
     * This method catches this exception, fetches the user's GroupInfo and resolves the ruleSet one more time.
     *
     * @param userInfo user information to use to resolve the ruleSet
     * @param rulesetResolveRequest request to process
     * @return a new {@link RulesetResolutionContext} for the entry
     */
    private CompletableFuture<RulesetResolutionContext> resolveAfterFetchingGroupInfo(UserInfo userInfo,
                                                                                      RulesetResolveRequest rulesetResolveRequest) {
        log.info("User context information is not available, but required for {}, triggering a fetch",
                rulesetResolveRequest.getResourceUuid());
        // A failed user fetch is logged and rethrown, which fails the chain.
        return userFetcher
                .fetchUserById(userInfo.getTenantId(), userInfo.getUserUuid(), INCLUDE_GROUPS)
                .exceptionally(e -> {
                    final var cleansedException = ExceptionUtils.cleanseTop(e);
                    log.error("Could not fetch user context for user {}", userInfo.getUserUuid(),
                            cleansedException);
                    throw new CompletionException(cleansedException);
                })
                .thenCompose(userContext -> {
                    log.info("Resolving RuleSet {} after fetching user context", rulesetResolveRequest.getResourceUuid());
                    // Stored on the shared UserInfo, so later rulesets in this call pass the
                    // context directly and skip another fetch.
                    userInfo.setUserContext(userContext);
                    // The retry result is returned as it is. If it fails again, the failure does
                    // not come back through handleException.
                    return rulesetResolver.resolve(userInfo.getTenantId(),
                            rulesetResolveRequest.withUserContext(Optional.of(userContext)));
                });
    }

    private AppRuleSetResolution asAppRuleSetResolution(final List<UUID> resources,
                                                        final RulesetResolutionContext resolutionContext) {
        final RulesetResolutionResult resolutionResult = resolutionContext.getResolutionResult();
        // Collapses the resolver's action to two values: DENY stays DENY and every other action is
        // reported as ALLOW.
        return new AppRuleSetResolution(resources,
                resolutionResult.getResolutionAction() == ResolutionAction.DENY
                        ? ResolutionAction.DENY : ResolutionAction.ALLOW,
                toAuthRequirement(resolutionResult.getAllAuthTypes()));
    }

    /**
     * Null or empty input yields no requirement. For example, [A, shift-based] yields
     * [SHIFT_BASED_AUTH], while [A] alone yields an empty list.
     */
    private List<AuthRequirement> toAuthRequirement(final List<AuthType> requiredAuthTypes) {
        if (CollectionUtils.isEmpty(requiredAuthTypes)) {
            return Collections.emptyList();
        }
        // if any of the provided auth types is ShiftBased then we'll assume that the app
        // requires only shift based authentication
        return requiredAuthTypes.stream()
                .anyMatch(authType -> authType.getAuthTypeId().equals(ServiceConstants.SHIFT_BASED_AUTH_TYPE_ID))
                ? SHIFT_AUTH_REQUIRED
                : Collections.emptyList();
    }

    /**
     * Builds the per-ruleset request from the running thread's request context (client address and
     * user agent). It adds the device type derived from the auth token and the request's
     * enrollment status.
     */
    private RulesetResolveRequest fromAppRuleSetResolveRequest(final AppRulesetResolveRequest request,
                                                               final UUID ruleSetId) {
        RequestContext requestContext = RequestContextThreadLocal.get();
        final RulesetResolveRequest answer = new RulesetResolveRequest(
                requestContext.getClientAddress(),
                requestContext.getUserAgent(),
                IS_APP_ACCESS_POLICY_RESOLUTION);
        return answer.withResourceUuid(Optional.of(ruleSetId))
                .withDeviceType(Optional.of(DeviceTypeUtils.getDeviceType(request.getAuthToken())))
                .withEnrollmentStatus(request.getEnrollmentStatus());
    }

    /**
     * Reads ruleSet and subject associations from ACS and groups the given resources by ruleSet.
     *
     * @param resourceUuids list of resources to generate associations for
     * @return ruleSet and subjects associations.
     */
    private CompletableFuture<Map<UUID, List<UUID>>> getRulesToSubjectAssociations(final String tenantId,
                                                                                   final List<UUID> resourceUuids) {
        // Fetches all resource-type associations for the tenant and narrows them locally. Any
        // failure in the fetch, the filter or the grouping is handed to the shared handler
        // labelled acs.
        return ruleSetsAssociationsInternalOperations
                .getSubjectRuleSetsAssociationsInternal(tenantId,
                        SubjectTypeTO.resource.name(), false)
                .thenApply(associations -> filterAssociationsByResourceUuids(
                        associations, resourceUuids))
                .thenApply(this::asRulesToResourcesMap)
                .exceptionally(e -> OperationsUtils.handleUnexpectedCommunicationException("acs", e));
    }

    private Map<UUID, List<UUID>> asRulesToResourcesMap(
            List<SubjectRuleSetAssociationTO> associations) {
        // For example, associations (R1,A), (R1,B), (R2,C) give {R1:[A,B], R2:[C]}. A resource
        // linked to two rulesets appears under both. Requested resources with no association
        // appear nowhere, so the response has no entry for them.
        final Map<UUID, List<UUID>> rulesToResourcesMap = new HashMap<>();
        associations.forEach(association -> rulesToResourcesMap
                .computeIfAbsent(association.getRuleSetId(), ruleSetId -> new LinkedList<>())
                .add(association.getSubjectUUID()));
        return rulesToResourcesMap;
    }

    private List<SubjectRuleSetAssociationTO> filterAssociationsByResourceUuids(
            SubjectRuleSetAssociationsMedia associations, List<UUID> resourceUuids) {
        // Membership uses List.contains, a linear scan of the requested UUIDs for each
        // association.
        return associations.getSubjectAssociationTO().stream()
                .filter(association -> resourceUuids.contains(association.getSubjectUUID()))
                .collect(Collectors.toList());
    }

    /**
     * Per-call mutable holder shared by all steps of one chain. The user context starts null and
     * is set at most once, by the group fetch.
     */
    private static class UserInfo {
        private final String tenantId;
        private final UUID userUuid;
        /**
         * Its nullness decides whether handleException fetches groups or rethrows.
         */
        private UserContext userContext;

        private UserInfo(String tenantId, UUID userUuid) {
            this.tenantId = tenantId;
            this.userUuid = userUuid;
            this.userContext = null;
        }

        private String getTenantId() {
            return tenantId;
        }

        private UUID getUserUuid() {
            return userUuid;
        }

        private UserContext getUserContext() {
            return userContext;
        }

        private void setUserContext(UserContext userContext) {
            this.userContext = userContext;
        }
    }
}
