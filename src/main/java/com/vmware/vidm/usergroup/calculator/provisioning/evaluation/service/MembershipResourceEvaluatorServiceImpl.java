/*
 * Produces pages of user-group memberships changed within a time window for provisioning
 * evaluation, and links each membership to the provisioning-state records of its user and its
 * group. A page is fetched through the base class's data service. Memberships that touch excluded
 * directories are then dropped. Next, two lookups run side by side, one for user states and one
 * for group states, and their maps are merged into the result. A membership whose user or group
 * has no provisioning state is logged and counted as a calculator exception; in strict mode the
 * whole page fails instead.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.MembershipInfo;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ProvisioningStateEntityEvaluationResult;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ResourceEvaluationResult;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.MembershipDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.utils.MetricsPublisherService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

@Component
public class MembershipResourceEvaluatorServiceImpl extends AbstractResourceEvaluatorService<UserGroupMembership> {
    private final Logger log = LoggerFactory.getLogger(MembershipResourceEvaluatorServiceImpl.class);
    private ProvisioningStateDataService provisioningStateDataService;
    private MetricsPublisherService metricsPublisherService;
    /**
     * Read from a Spring property and false when unset; when true, a membership whose user or
     * group lacks a provisioning state fails the page rather than being skipped.
     */
    @Value("${usergroup.calculator.provisioning.evaluator.strict.mode:false}")
    private boolean strictProcessing;
    private UserDataService userDataService;
    private GroupDataService groupDataService;

    /**
     * The membership data service and executor go to the base class; the user and group data
     * services are used only to find directories during filtering, and the provisioning state
     * service only to resolve parent states.
     */
    @Autowired
    public MembershipResourceEvaluatorServiceImpl(MembershipDataService membershipDataService,
                                                  @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
                                                  ProvisioningStateDataService provisioningStateDataService,
                                                  UserDataService userDataService,
                                                  GroupDataService groupDataService,
                                                  MetricsPublisherService metricsPublisherService) {
        super(membershipDataService, executor);
        this.provisioningStateDataService = provisioningStateDataService;
        this.metricsPublisherService = metricsPublisherService;
        this.userDataService = userDataService;
        this.groupDataService = groupDataService;
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        return ProvisioningResourceType.MEMBERSHIP;
    }

    /**
     * Remove memberships for users/groups in directory marked as excludedDirectories.
     */
    @Override
    protected CompletableFuture<List<UserGroupMembership>> filterResources(String tenantId,
                                                                           List<UserGroupMembership> resourcesFetched,
                                                                           Set<Integer> excludedDirectoryIds) {
        // With nothing excluded, the fetched list is returned as is and no user or group lookup is
        // made.
        if(excludedDirectoryIds.isEmpty()){
            return completedFuture(resourcesFetched);
        }
        // Both lookups are started before either is awaited, so the user and group queries run at
        // the same time; each resolves to the internal ids of entities whose directory is
        // excluded.
        CompletableFuture<Set<Long>> excludedUserInternalIds = userDataService
            .findEntitiesToProcessByInternalIds(tenantId, resourcesFetched.stream().map(UserGroupMembership::getUserId).collect(toSet()))
            .thenApplyAsync(users -> users.stream()
                                    .filter(e -> excludedDirectoryIds.contains(e.getDirectoryInternalId()))
                                    .map(User::getInternalId).collect(toSet()), executor);
        CompletableFuture<Set<Long>> excludedGroupInternalIds = groupDataService
            .findEntitiesToProcessByInternalIds(tenantId, resourcesFetched.stream().map(UserGroupMembership::getGroupId).collect(toSet()))
            .thenApplyAsync(groups -> groups.stream().filter(group -> excludedDirectoryIds.contains(group.getDirectoryInternalId()))
                                    .map(Group::getInternalId).collect(toSet()), executor);

        // A membership is kept only if neither its user nor its group is in an excluded directory;
        // a user or group the lookup did not return is in neither set, so its membership stays.
        // Example: excluded directory 5, user 10 in directory 5 and group 20 in directory 6 give
        // users {10} and groups {}, so membership (10,20) is dropped and (11,20) is kept.
        return
            excludedUserInternalIds.thenCombineAsync(excludedGroupInternalIds,
                                                (userInternalIds, groupInternalIds) -> resourcesFetched.stream()
                                                .filter(e -> !userInternalIds.contains(e.getUserId()) && !groupInternalIds.contains(e.getGroupId()))
                                                .collect(toList()), executor);
    }

    /**
     * Returns one page: memberships last modified between fromTime and toTime, after
     * resourceInternalIdAfter when it is given, up to limit, already filtered and carrying their
     * parent provisioning-state ids.
     */
    @Override
    public CompletableFuture<ResourceEvaluationResult> findNextPageModifiedResourcesByLastModifiedTimeBetween(String tenantId,
                                                                                                              Integer configId,
                                                                                                              LocalDateTime fromTime,
                                                                                                              LocalDateTime toTime,
                                                                                                              int limit,
                                                                                                              Long resourceInternalIdAfter,
                                                                                                              Set<Integer> excludedDirectoryIds) {
        if(log.isDebugEnabled()){
            log.debug("Fetching modified attribute alias entities for tenant {} config {} and given last modified time window {} and {}, " +
                      "limit={} ", tenantId, configId, fromTime, toTime, limit);
        }
        // An empty page skips filtering, so no directory queries are made; the two state maps are
        // then built from the same filtered list and combined on the executor once both finish.
        return dataService.findEntitiesLastModifiedBetween(tenantId,
                                                           fromTime,
                                                           toTime,
                                                           Optional.ofNullable(resourceInternalIdAfter),
                                                           limit)
                          .thenCompose(userGroupMemberships -> userGroupMemberships.isEmpty() ?
                                   completedFuture(userGroupMemberships):
                                   filterResources(tenantId, userGroupMemberships, excludedDirectoryIds)) //Entity Filters
                          .thenCompose(memberShips ->
                              createMembershipIdToResourceProvStateIdMap(tenantId,
                                                                         configId,
                                                                         memberShips,
                                                                         ProvisioningResourceType.USER,
                                                                         UserGroupMembership::getUserId)
                              .thenCombineAsync(createMembershipIdToResourceProvStateIdMap(tenantId,
                                                                                           configId,
                                                                                           memberShips,
                                                                                           ProvisioningResourceType.GROUP,
                                                                                           UserGroupMembership::getGroupId),
                                                (userIdToProvStateIdMap, groupIdToProvStateIdMap) ->
                                                     createMembershipResourceEvaluationResult(userIdToProvStateIdMap,
                                                     groupIdToProvStateIdMap,
                                                     memberShips,
                                                     limit),
                                                executor));

    }


    /**
     * Maps each membership's resource internal id to the provisioning-state internal id of its
     * user or group, chosen by resourceIdReader and provisioningResourceType. Example: memberships
     * m1 (user 10) and m2 (user 11), with a user state only for 10 with id 100, give {m1: 100}; m2
     * is logged as missing, and in strict mode the future fails instead.
     */
    private CompletableFuture<Map<Long, Long>>
    createMembershipIdToResourceProvStateIdMap(String tenantId,
                                               Integer configId,
                                               List<UserGroupMembership> userGroupMembershipList,
                                               ProvisioningResourceType provisioningResourceType,
                                               Function<UserGroupMembership, Long> resourceIdReader) {
        if(log.isDebugEnabled()){
            log.debug("createMembershipIdToResourceProvStateIdMap. tenantId={}, configId={}, provisioningResourceType={}, userGroupMembershipList Count ={}",
                      tenantId, configId, provisioningResourceType, userGroupMembershipList.size());
        }
        // Ids are deduplicated so a user or group shared by many memberships is queried once, and
        // an empty list skips the query; Collectors.toMap fails the future if two returned states
        // share a resource id.
        return supplyAsync(()-> userGroupMembershipList
                    .stream()
                    .map(resourceIdReader)
                    .distinct()
                    .collect(toList()), executor)
                .thenCompose(resourceInternalIds -> resourceInternalIds.isEmpty() ?
                        completedFuture(Collections.emptyList()) : provisioningStateDataService.findAllByResourceInternalIdInFromWriter(tenantId,
                        configId,
                        provisioningResourceType,
                        resourceInternalIds))
                .thenApplyAsync(resourceProvisioningStateList -> resourceProvisioningStateList
                        .stream()
                        .collect(Collectors.toMap(ProvisioningState::getResourceInternalId, ProvisioningState::getInternalId)),
                            executor)
                    .thenApply(resourceIdToProvStateIdMap -> {

                        // These are the memberships whose user or group id has no state in this
                        // config, collected by membership id.
                        Set<Long> membershipsMissingParents = userGroupMembershipList
                                .stream()
                                .filter(e -> !resourceIdToProvStateIdMap.containsKey(resourceIdReader.apply(e)))
                                .map(UserGroupMembership::getResourceInternalId)
                                .collect(Collectors.toSet());
                        if(!membershipsMissingParents.isEmpty()){
                            log.error("Memberships with internalIds {} are missing {} prov state entries", membershipsMissingParents,
                                     provisioningResourceType);
                            metricsPublisherService.publishCalculatorExceptionMetric();
                            // Throwing here completes the returned future exceptionally, which
                            // fails the whole page for the caller.
                            if(strictProcessing){
                                throw new IllegalStateException("Memberships missing parent prov state " + membershipsMissingParents);
                            }
                        }
                        // Memberships with missing parents are left out of the map; toMap fails if
                        // the list holds the same membership id twice.
                        return userGroupMembershipList.stream()
                                .filter(e -> !membershipsMissingParents.contains(e.getResourceInternalId()))
                                .collect(Collectors.toMap(UserGroupMembership::getResourceInternalId,
                                                          e -> resourceIdToProvStateIdMap.get(resourceIdReader.apply(e))));
                    });

    }

    /**
     * Builds the base evaluation result for the page, then attaches to each entry a MembershipInfo
     * that holds the user and group provisioning-state ids for that membership.
     */
    private ResourceEvaluationResult createMembershipResourceEvaluationResult(Map<Long, Long> userProvStateIdMap,
                                                                              Map<Long, Long> groupProvStateIdMap,
                                                                              List<UserGroupMembership> userGroupMembershipList,
                                                                              Integer limit) {
        if(log.isDebugEnabled()){
            log.debug("createMembershipResourceEvaluationResult userCount = {}, groupCount={}, userGroupMembershipCount={}",
                      userProvStateIdMap.size(), groupProvStateIdMap.size(), userGroupMembershipList.size());
        }
        // Entries are matched against both state maps by their key, so an id is found only when
        // that key is the membership's resource internal id.
        ResourceEvaluationResult resourceEvaluationResult = calculateResourceEvaluationResult(userGroupMembershipList, limit);
        for (Map.Entry<Long, ProvisioningStateEntityEvaluationResult>
                provisioningStateEntityEvaluationResultEntry : resourceEvaluationResult.getProvisionStateEvaluationInfoMap().entrySet()) {
            ProvisioningStateEntityEvaluationResult result = provisioningStateEntityEvaluationResultEntry.getValue();
            Long membershipResourceInternalId = provisioningStateEntityEvaluationResultEntry.getKey();
            // A membership left out of a map in non-strict mode gets null for that id, since
            // Map.get returns null for an absent key; such a membership is still in the list
            // passed above.
            MembershipInfo membershipInfo = new MembershipInfo().withUserProvStateInternalId(userProvStateIdMap.get(membershipResourceInternalId))
                    .withGroupProvStateInternalId(groupProvStateIdMap.get(membershipResourceInternalId));
            if(log.isDebugEnabled()){
                log.debug("Update membershipInfo. resourceInternalId={}, userProvStateInternalId={}, groupProvStateInternalId={}",
                          membershipResourceInternalId, membershipInfo.getUserProvStateInternalId(), membershipInfo.getGroupProvStateInternalId());
            }
            // The info is set on each result object in place, so the returned result carries it
            // without the map being rebuilt.
            result.withMembershipInfo(Optional.of(membershipInfo));
        }
        return resourceEvaluationResult;
    }


    /**
     * Memberships have no display name here, so null is returned.
     */
    @Override
    protected String buildDisplayName(UserGroupMembership entity) {
        return null;
    }
}
