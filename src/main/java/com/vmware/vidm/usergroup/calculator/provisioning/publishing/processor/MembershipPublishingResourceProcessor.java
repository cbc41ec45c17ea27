/*
 * Turns membership provisioning states into publishing records for an outbound provisioning
 * adapter. For a batch of states it first asks the provisioning-state store for each membership's
 * user and group ids, both internal and in the target. It then loads user and group names and
 * UUIDs for auditing, and builds one record per returned holder. Every stage after the first
 * lookup runs asynchronously on the executor inherited from the base class. The per-resource hooks
 * for outbound data throw, because membership audit data is built in bulk inside this pipeline.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.audit.OutboundProvisioningAuditService;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingContext;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.MembershipDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.datastore.WindowProcessable;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.SimplifiedEntityInfo;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.provisioning.adapters.GenericProvisioningAdapter;
import com.vmware.vidm.usergroup.provisioning.factory.AdapterFactoryProvider;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningResourceData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MembershipPublishingResourceProcessor extends GenericPublishingResourceProcessor<UserGroupMembership, MembershipDataService> {

    private static final Logger log = LoggerFactory.getLogger(MembershipPublishingResourceProcessor.class);

    private final AdapterFactoryProvider adapterFactoryProvider;
    private final ProvisioningStateDataService provisioningStateDataService;
    private final EntityFactory entityFactory;
    private final UserDataService userDataService;
    private final GroupDataService groupDataService;

    @Autowired
    public MembershipPublishingResourceProcessor(MembershipDataService membershipDataService,
                                                 AdapterFactoryProvider adapterFactoryProvider,
                                                 ProvisioningStateDataService provisioningStateDataService,
                                                 EntityFactory entityFactory,
                                                 OutboundProvisioningAuditService outboundProvisioningAuditService,
                                                 UserDataService userDataService,
                                                 GroupDataService groupDataService,
                                                 @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        // The base class keeps the membership data service, the audit service and the executor,
        // and the async stages below use that inherited executor field.
        super(membershipDataService, outboundProvisioningAuditService, executor);
        this.adapterFactoryProvider = adapterFactoryProvider;
        this.provisioningStateDataService = provisioningStateDataService;
        this.entityFactory = entityFactory;
        this.userDataService = userDataService;
        this.groupDataService = groupDataService;
    }

    @Override
    GenericProvisioningAdapter<UserGroupMembership> getProvisioningAdapter(ProvisioningConfig provisioningConfig) {
        // The factory is chosen by the config's adapter type, and memberships always take that
        // factory's group-member adapter rather than a user or group adapter.
        return this.adapterFactoryProvider.getFactoryByType(provisioningConfig.getAdapterType()).getGroupMemberAdapter();

    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        return ProvisioningResourceType.MEMBERSHIP;
    }

    @Override
    protected CompletableFuture<List<PublishingRecordInfo<UserGroupMembership>>> buildPublisherInfo(
            PublishingContext publishingContext, List<ProvisioningState> provisioningStates,
            ProvisioningStatesHolder provisioningStatesHolder) {
        log.debug("building publisherInfo for Memberships");
        // An empty batch short-circuits to an already completed empty list, so no store queries
        // are issued.
        if (provisioningStates.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // The order matters: the holders from the first lookup feed both the audit lookup and the
        // final transform, so the transform closes over them. The original provisioning states are
        // passed through to match each record to its state.
        return findRelatedUserGroupResourceTargetIds(publishingContext.getTenantId(), provisioningStates).thenComposeAsync(

                ugMembershipProvisioningHolders -> findUserAndGroupInfoForAuditing(publishingContext.getTenantId(),
                        ugMembershipProvisioningHolders).thenApplyAsync(
                        outboundProvisioningResourceDataMap -> transformToPublishingRecordInfos(
                                ugMembershipProvisioningHolders, outboundProvisioningResourceDataMap,
                                provisioningStates), executor), executor);
    }

    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceData(
            UserGroupMembership desiredResource) {
        // Membership records get their outbound data from the batch lookup in buildPublisherInfo,
        // so any call to this per-resource hook fails with an unchecked exception.
        throw new UnsupportedOperationException(
                "OutboundProvisioningResourceData is not constructed through this method for memberships");
    }

    private CompletableFuture<Map<Long, OutboundProvisioningResourceData>> findUserAndGroupInfoForAuditing(
            String tenantId, List<UGMembershipProvisioningHolder> ugMembershipProvisioningHolders) {
        // For auditing, we need user name, and group name as linked object name

        if (ugMembershipProvisioningHolders.isEmpty()) {
            // Returning an empty map here means the transform falls back to a blank
            // OutboundProvisioningResourceData for every holder.
            return CompletableFuture.completedFuture(Collections.emptyMap());
        }

        // Collecting into sets removes repeats, so three memberships of the same user ask for that
        // user once. Group ids are deduplicated the same way below.
        Set<Long> userInternalIds = ugMembershipProvisioningHolders.stream()
                .map(UGMembershipProvisioningHolder::getUserId)
                .collect(Collectors.toSet());

        Set<Long> groupInternalIds = ugMembershipProvisioningHolders.stream()
                .map(UGMembershipProvisioningHolder::getGroupId)
                .collect(Collectors.toSet());

        // The group and user lookups start independently and can run at the same time.
        // Collectors.toMap throws IllegalStateException if a lookup returns two entries with the
        // same entity id.
        CompletableFuture<Map<Long,SimplifiedEntityInfo>> groupMapFuture = groupDataService.findSimplifiedGroupInfoByIds(tenantId, groupInternalIds)
                .thenApplyAsync( groupMap -> groupMap.stream()
                        .collect(Collectors.toMap(SimplifiedEntityInfo::getEntityId, Function.identity())), executor);

        CompletableFuture<Map<Long,SimplifiedEntityInfo>> userMapFuture = userDataService.findSimplifiedUserInfoByIds(tenantId, userInternalIds)
                .thenApplyAsync( userMap -> userMap.stream()
                        .collect(Collectors.toMap(SimplifiedEntityInfo::getEntityId, Function.identity())), executor);

        // thenCombineAsync waits for both maps before building audit data, so the lambda sees
        // complete user and group maps.
        return groupMapFuture.thenCombineAsync( userMapFuture, (groupMap, userMap) -> {
            Map<Long, OutboundProvisioningResourceData> outboundProvisioningResourceDataMap = new HashMap<>();

            ugMembershipProvisioningHolders.forEach(ugMembershipProvisioningHolder -> {
                Long userInternalId = ugMembershipProvisioningHolder.getUserId();
                Long groupInternalId = ugMembershipProvisioningHolder.getGroupId();
                SimplifiedEntityInfo userSimplifiedEntityInfo = userMap.get(userInternalId);
                SimplifiedEntityInfo groupSimplifiedEntityInfo = groupMap.get(groupInternalId);
                // A missing user or group only logs a warning, and a record is still produced for
                // that membership with null ids and empty names.
                if(userSimplifiedEntityInfo == null || groupSimplifiedEntityInfo == null) {
                    log.warn("For Membership internalId: {} User with internalId: {} or Group with internalId: {} is not present/deleted"
                , ugMembershipProvisioningHolder.getMembershipResourceInternalId(), userInternalId, groupInternalId);
                }

                // The user fills the object fields and the group fills the linked-object fields,
                // typed as GROUP. For example, if the user is found but the group is not, the
                // objectName is the user's name, linkedObjectId is null and linkedObjectName is
                // "".
                OutboundProvisioningResourceData outboundProvisioningResourceData =
                        new OutboundProvisioningResourceData()
                                .withObjectId(Optional.ofNullable(userSimplifiedEntityInfo).map(SimplifiedEntityInfo::getEntityUuid).orElse(null))
                                .withObjectName(Optional.ofNullable(userSimplifiedEntityInfo).map(SimplifiedEntityInfo::getEntityName).orElse(""))
                                .withLinkedObjectId(Optional.ofNullable(groupSimplifiedEntityInfo).map(SimplifiedEntityInfo::getEntityUuid).orElse(null) )
                                .withLinkedObjectName(Optional.ofNullable(groupSimplifiedEntityInfo).map(SimplifiedEntityInfo::getEntityName).orElse(""))
                                .withLinkedObjectType(ProvisioningResourceType.GROUP);

                // Entries are keyed by the membership resource internal id, and this is the key
                // the transform looks up. A later holder with the same id replaces the earlier
                // entry.
                outboundProvisioningResourceDataMap.put(ugMembershipProvisioningHolder.getMembershipResourceInternalId(), outboundProvisioningResourceData);
            });

            return outboundProvisioningResourceDataMap;
        }, executor);

    }

    private CompletableFuture<List<UGMembershipProvisioningHolder>> findRelatedUserGroupResourceTargetIds(String tenantId,
                                                                           List<ProvisioningState> provisioningStates) {
        // Kept for direct callers: buildPublisherInfo already guards against an empty list before
        // reaching this method.
        if (provisioningStates.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        // The store is queried by the states' own internal ids, while the results are later
        // matched to states by resource internal id through getMembershipResourceInternalId.
        return provisioningStateDataService.findUserAndGroupResourceTargetIdsForGivenMembershipProvisioningStates(tenantId,
                        provisioningStates.stream().map(ProvisioningState::getInternalId).collect(Collectors.toSet()));
    }

    private List<PublishingRecordInfo<UserGroupMembership>> transformToPublishingRecordInfos(
            List<UGMembershipProvisioningHolder> membershipProvisioningHolderList,
            Map<Long, OutboundProvisioningResourceData> outboundProvisioningResourceDataMap,
            List<ProvisioningState> provisioningStates) {
        // Keyed by resource internal id so each holder can find its state. Two states for the same
        // resource would make toMap throw IllegalStateException.
        Map<Long, ProvisioningState> provisioningStateMap = provisioningStates.stream()
                .collect(Collectors.toMap(ProvisioningState::getResourceInternalId,
                        Function.identity()));

        return membershipProvisioningHolderList.stream()
                .map(membershipProvisioningHolder -> {

                    PublishingRecordInfo<UserGroupMembership> publishingRecordInfo = new PublishingRecordInfo<>();
                    // The target-side ids of the group and the user come straight from the holder,
                    // which tells the adapter which objects to link in the target.
                    publishingRecordInfo.withGroupResourceIdInTarget(
                            membershipProvisioningHolder.getGroupResourceIdInTarget());
                    publishingRecordInfo.withUserResourceIdInTarget(
                            membershipProvisioningHolder.getUserResourceIdInTarget());
                    // The resource carries only internal user and group ids, built fresh for each
                    // holder rather than loaded from the membership store.
                    UserGroupMembership userGroupMembership =
                            fillUserGroupMembership(membershipProvisioningHolder.getUserId(),
                                    membershipProvisioningHolder.getGroupId());

                    // A holder with no audit entry, for example after the empty-map path, gets a
                    // blank OutboundProvisioningResourceData instead of null.
                    OutboundProvisioningResourceData outboundProvisioningResourceData = outboundProvisioningResourceDataMap.getOrDefault(membershipProvisioningHolder.getMembershipResourceInternalId(), new OutboundProvisioningResourceData());

                    publishingRecordInfo.withOutboundProvisioningResourceData(outboundProvisioningResourceData);

                    // If no state has this membership's resource id, the record's provisioning
                    // state is null.
                    return publishingRecordInfo.withResource(userGroupMembership)
                            .withProvisioningState(provisioningStateMap.get(membershipProvisioningHolder.getMembershipResourceInternalId()));
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Builds the membership through the entity factory and sets only the group id and the user id.
     */
    public UserGroupMembership fillUserGroupMembership(Long userId, Long groupId) {
        return entityFactory.createUserGroupMembership().withGroupId(groupId).withUserId(userId);
    }

    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceDataForDeletes(
            ProvisioningState stateForDelete) {
        // Delete records for memberships are likewise not given outbound data through this hook,
        // and any call ends in an unchecked exception.
        throw new UnsupportedOperationException("OutboundProvisioningResourceDataForDeletes is not constructed " +
                "through this method for memberships");
    }
}
