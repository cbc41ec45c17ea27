/*
 * Compares each target-side user's group memberships with the membership records stored in UGS for
 * the same user, then writes the differences to the membership report. Groups present in the
 * target but absent from UGS become MISSING diffs, and groups stored in UGS but absent from the
 * target become NEW diffs. generateMembershipDiff loads the stored memberships and the group
 * migration info once, then chains one asynchronous stage per target user. Every stage mutates the
 * same ProcessingResult. Each stage first rewrites the stored membership records' target group
 * ids, then builds the user's diffs, then writes them and merges their summary.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.types.Group;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffType;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.MembershipDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserIdentifyingInfo;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.DiffSerializationConstants;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.MigrationReportSerializerProvider;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.MigrationGroupInfoService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.teeing;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Parameters are treated as non-null by default, so callers pass empty collections rather than
 * null. Per-run state lives only in the ProcessingResult passed between stages, never in fields.
 */
@ParametersAreNonnullByDefault
@Component
public class MembershipDiffReporter {
    private static final Logger log = LoggerFactory.getLogger(MembershipDiffReporter.class);
    private final ProvisioningStateDataService provisioningStateDataService;
    private final MigrationGroupInfoService migrationGroupInfoService;
    private final DiffWriter diffWriter;
    private final UserDiffCreator userDiffCreator;
    private final DiffSummaryProcessor diffSummaryProcessor;

    @Autowired
    public MembershipDiffReporter(final ProvisioningStateDataService provisioningStateDataService,
            final MigrationGroupInfoService migrationGroupInfoService,
            final DiffWriter diffWriter,
            final UserDiffCreator userDiffCreator,
            final DiffSummaryProcessor diffSummaryProcessor) {
        this.provisioningStateDataService = provisioningStateDataService;
        this.migrationGroupInfoService = migrationGroupInfoService;
        this.diffWriter = diffWriter;
        this.userDiffCreator = userDiffCreator;
        this.diffSummaryProcessor = diffSummaryProcessor;
    }

    /**
     * Keys of existingUserResourceInUGS are target user ids, and each pair holds the user's UGS
     * internal id and stored resource. Every user in userResourceFromTargetList needs an entry,
     * because the per-user chain reads getKey() from it directly. The returned future completes
     * with the same ProcessingResult created here once all users are processed.
     */
    public CompletableFuture<ProcessingResult> generateMembershipDiff(final ReportingContext reportingContext,
            final List<UserResource> userResourceFromTargetList,
            final Map<String, Pair<Long, GenericScimResource>> existingUserResourceInUGS) {

        ProcessingResult processingResult = new ProcessingResult();
        // if there is no existing user, return the current result object
        if (existingUserResourceInUGS.isEmpty()) {
            return CompletableFuture.completedFuture(processingResult);
        }

        // this collection will be used to load MigrationGroupInfo if required
        // initialize it from target side with the group resource id list for target side membership
        final Set<String> allGroupResourceIdsInTarget = userResourceFromTargetList.stream()
                .map(UserResource::getGroups)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(Group::getValue)
                .collect(teeing(
                        counting(),
                        toSet(),
                        (membershipsInTargetSystem, groupIdsInTargetSystem) -> {
                            processingResult.getDiffSummary().getDownstreamEntityCounts().setMembershipsCount(membershipsInTargetSystem);
                            return groupIdsInTargetSystem;
                        }
                ));

        final String tenantId = reportingContext.getTenantId();
        final ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();
        // The same serializer provider is reused for every user's write.
        final MigrationReportSerializerProvider serializationProvider = reportingContext
                .getCsvSerializerMap()
                .get(MigrationReportingEntityType.MEMBERSHIP);
        final int provisioningInternalConfigId = provisioningConfig.getInternalConfigId();
        final String baseReportPath = reportingContext.getBaseReportPath();
        final AdapterClient adapterClient = reportingContext.getAdapterClient();

        // Stored memberships are fetched in one query by the set of UGS internal user ids, which
        // are the pair keys.
        return provisioningStateDataService.findMembershipsByUserResourceIdList(tenantId,
                        provisioningInternalConfigId,
                        existingUserResourceInUGS.values().stream().map(Pair::getKey).collect(Collectors.toSet()))
                .thenCompose(ugMembershipProvisioningHolderList -> {
                    // The processed count grows by the number of stored membership rows, not by
                    // the number of target memberships.
                    processingResult.getDiffSummary().addToProcessedEntityCount(ugMembershipProvisioningHolderList.size());
                    // Grouping by internal user id lets each user's stage look up only its own
                    // stored memberships.
                    final Map<Long, List<UGMembershipProvisioningHolder>> ugMembershipProvisioningHoldersByUserIdMap = ugMembershipProvisioningHolderList
                            .stream()
                            .collect(Collectors.groupingBy(UGMembershipProvisioningHolder::getUserId));

                    final Set<String> processedGroupResourceIdsInTargetFromUGS = extractGroupResourceIdsInTarget(ugMembershipProvisioningHolderList);
                    // include group id list from UGS also to load group migration info
                    allGroupResourceIdsInTarget.addAll(processedGroupResourceIdsInTargetFromUGS);

                    return migrationGroupInfoService.getMigrationGroupInfoRecords(tenantId, provisioningConfig, adapterClient, allGroupResourceIdsInTarget)
                            .thenCompose(migrationGroupInfoList -> {
                                // When no group info is found at all, no user stage runs, and only
                                // the counts set above are returned.
                                if (migrationGroupInfoList.isEmpty()) {
                                    return CompletableFuture.completedFuture(processingResult);
                                }

                                // Collectors.toMap throws IllegalStateException if two records
                                // share a target resource id. The diff builders dereference the
                                // entry for each group id they handle.
                                final Map<String, MigrationGroupInfo> migrationGroupInfoCache = migrationGroupInfoList.stream()
                                        .collect(Collectors.toMap(MigrationGroupInfo::getResourceIdInTarget, Function.identity()));

                                // Each user's stage starts only after the previous one finishes,
                                // so report writes and updates to the shared ProcessingResult
                                // never overlap. previousResult is always this same object. If a
                                // stage fails, every later stage is skipped and the returned
                                // future fails.
                                CompletableFuture<ProcessingResult> finalProcessingResult = CompletableFuture.completedFuture(processingResult);
                                for (final UserResource userResourceFromTarget : userResourceFromTargetList) {

                                    // A user with no stored memberships gets an empty list, so all
                                    // of their target groups become MISSING diffs and none become
                                    // NEW.
                                    finalProcessingResult = finalProcessingResult.thenCompose(
                                            previousResult -> processMembershipDiffsForUser(tenantId,
                                                    provisioningInternalConfigId,
                                                    serializationProvider,
                                                    baseReportPath,
                                                    userResourceFromTarget,
                                                    existingUserResourceInUGS.get(userResourceFromTarget.getId()),
                                                    ugMembershipProvisioningHoldersByUserIdMap.getOrDefault(existingUserResourceInUGS.get(userResourceFromTarget.getId()).getKey(), Collections.emptyList()),
                                                    migrationGroupInfoCache,
                                                    previousResult)
                                    );
                                }
                                return finalProcessingResult;
                            });
                });
    }

    /**
     * Runs the three steps for one user in order: update the stored records' target ids, compute
     * the diffs, then write them. Set-based comparison means duplicate group entries on either
     * side yield one diff.
     */
    private CompletableFuture<ProcessingResult> processMembershipDiffsForUser(final String tenantId,
            final Integer provisioningConfigInternalId,
            final MigrationReportSerializerProvider serializerProvider,
            final String baseReportPath,
            final UserResource userResourceFromTarget,
            final Pair<Long, GenericScimResource> existingUserResourceInUGS,
            final List<UGMembershipProvisioningHolder> existingMembershipsInUgs,
            final Map<String, MigrationGroupInfo> migrationGroupInfoCache,
            final ProcessingResult previousResult) {

        // collect the group resource ids in target for this user
        final Set<String> groupIdsForUserFromTarget = userResourceFromTarget.getGroups() == null
                ? Collections.emptySet()
                : userResourceFromTarget.getGroups().stream()
                        .map(Group::getValue).collect(toSet());

        // The identifying info comes from the resource stored in UGS, not from the target
        // resource.
        final UserIdentifyingInfo userIdentifyingInfo = userDiffCreator.getUserIdentifyingInfo(
                existingUserResourceInUGS.getValue());

        // The failed ids from the update are not used further. Diffs are generated and written
        // even when some record updates failed; those failures only appear in the warning log.
        return updateResourceIdInTargetForMembershipRecords(tenantId, provisioningConfigInternalId, existingMembershipsInUgs)
                .thenApply(failedInternalIds -> generateMembershipDiffs(
                        existingMembershipsInUgs,
                        migrationGroupInfoCache,
                        groupIdsForUserFromTarget,
                        userIdentifyingInfo,
                        userDiffCreator.getAttributeMapForAdditionalCustomAttributes(userResourceFromTarget.asGenericScimResource(),
                                DiffSerializationConstants.USER_SPECIFIC_ADDITIONAL_CUSTOM_ATTRIBUTES_FOR_REPORTING)))
                .thenCompose(membershipDiffs -> writeDiffsAndUpdateProcessingResult(tenantId,
                        baseReportPath,
                        membershipDiffs,
                        previousResult,
                        serializerProvider));

    }

    /**
     * The result lists all MISSING diffs first, followed by all NEW diffs.
     */
    private List<MembershipDiff> generateMembershipDiffs(final List<UGMembershipProvisioningHolder> existingMembershipsInUgs,
            final Map<String, MigrationGroupInfo> migrationGroupInfoCache,
            final Set<String> groupIdsForUserFromTarget,
            final UserIdentifyingInfo userIdentifyingInfo,
            final Map<String, String> additionalCustomDownstreamAttributes) {

        final List<MembershipDiff> missingMembershipDiffs = createMissingMembershipDiffs(
                userIdentifyingInfo, additionalCustomDownstreamAttributes,
                existingMembershipsInUgs, migrationGroupInfoCache, groupIdsForUserFromTarget);
        final List<MembershipDiff> newMembershipDiffs = createNewMembershipDiffs(userIdentifyingInfo, groupIdsForUserFromTarget, existingMembershipsInUgs,
                migrationGroupInfoCache);
        return Stream.concat(missingMembershipDiffs.stream(), newMembershipDiffs.stream()).toList();
    }

    /**
     * Returns NEW diffs for groups held in UGS that the target user no longer has.
     */
    private List<MembershipDiff> createNewMembershipDiffs(UserIdentifyingInfo userIdentifyingInfo,
            final Set<String> groupIdsForUserFromTarget, final List<UGMembershipProvisioningHolder> existingMembershipsInUgs,
            final Map<String, MigrationGroupInfo> migrationGroupInfoCache) {

        // new membership diff
        final Set<String> newGroupResourceIdInTargetsForUser = findNewGroupMembershipsInUGS(
                groupIdsForUserFromTarget, existingMembershipsInUgs);

        if (newGroupResourceIdInTargetsForUser.isEmpty()) {
            return Collections.emptyList();
        }
        return createNewMembershipDiff(userIdentifyingInfo, newGroupResourceIdInTargetsForUser, migrationGroupInfoCache);

    }

    /**
     * Returns MISSING diffs for groups the target user has that are not recorded in UGS.
     */
    private List<MembershipDiff> createMissingMembershipDiffs(final UserIdentifyingInfo userIdentifyingInfo,
            final Map<String, String> additionalCustomDownstreamAttributes,
            final List<UGMembershipProvisioningHolder> existingMembershipsInUgs,
            Map<String, MigrationGroupInfo> migrationGroupInfoCache,
            Set<String> groupIdsForUserFromTarget) {
        // missing membership diff

        final Set<String> missingGroupsResourceIdInTargetListForUser = findMissingGroups(
                groupIdsForUserFromTarget, existingMembershipsInUgs);
        if (missingGroupsResourceIdInTargetListForUser.isEmpty()) {
            return Collections.emptyList();
        }
        return createMissingMembershipDiff(userIdentifyingInfo,
                additionalCustomDownstreamAttributes,
                missingGroupsResourceIdInTargetListForUser,
                migrationGroupInfoCache);

    }

    /**
     * Returns the set difference target minus UGS. For example, target {A, B} and UGS {B, C} give
     * {A}.
     */
    private Set<String> findMissingGroups(final Set<String> groupIdsForUserFromTarget,
            final List<UGMembershipProvisioningHolder> existingMembershipsInUgs) {

        if (existingMembershipsInUgs.isEmpty()) {
            // With nothing stored, every target group is missing, and the caller's own set is
            // returned.
            return groupIdsForUserFromTarget;
        }

        final Set<String> groupIdsInTargetFromUGS = extractGroupResourceIdsInTarget(existingMembershipsInUgs);

        return groupIdsForUserFromTarget.stream()
                .filter(groupIdInTarget -> !groupIdsInTargetFromUGS.contains(groupIdInTarget))
                .collect(toSet());
    }

    /**
     * Returns the set difference UGS minus target. For the same example, target {A, B} and UGS {B,
     * C} give {C}.
     */
    private Set<String> findNewGroupMembershipsInUGS(final Set<String> groupIdsForUserFromTarget,
            final List<UGMembershipProvisioningHolder> existingMembershipsInUgs) {

        if (existingMembershipsInUgs.isEmpty()) {
            // With nothing stored for the user, no membership can be new.
            return Collections.emptySet();
        }

        final Set<String> groupIdsInTargetFromUGS = extractGroupResourceIdsInTarget(existingMembershipsInUgs);
        if (groupIdsForUserFromTarget.isEmpty()) {
            // With no target groups, every stored group counts as new.
            return groupIdsInTargetFromUGS;
        }

        return groupIdsInTargetFromUGS.stream()
                .filter(groupIdInTarget -> !groupIdsForUserFromTarget.contains(groupIdInTarget))
                .collect(toSet());
    }

    /**
     * Collects into a set, so two records pointing at the same target group collapse into one id.
     */
    private Set<String> extractGroupResourceIdsInTarget(
            final List<UGMembershipProvisioningHolder> ugMembershipProvisioningHolderList) {

        return ugMembershipProvisioningHolderList.stream()
                .map(UGMembershipProvisioningHolder::getGroupResourceIdInTarget)
                .collect(toSet());

    }

    /**
     * Sends one batch update that maps each membership record's internal id to its group's target
     * resource id. It returns the ids whose update failed.
     */
    private CompletableFuture<Set<Long>> updateResourceIdInTargetForMembershipRecords(
            final String tenantId,
            final Integer provisioningConfigId,
            final List<UGMembershipProvisioningHolder> membershipProvisioningHolderList) {

        // An empty list completes immediately without calling the data service.
        if (membershipProvisioningHolderList.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptySet());
        }

        // Collectors.toMap throws IllegalStateException if two records share a membership internal
        // id.
        final Map<Long, String> resourceInternalIdToResourceIdInTargetMap = membershipProvisioningHolderList.stream()
                .collect(toMap(UGMembershipProvisioningHolder::getMembershipResourceInternalId,
                        UGMembershipProvisioningHolder::getGroupResourceIdInTarget));
        return provisioningStateDataService.updateResourceIdInTargetBy(tenantId, provisioningConfigId,
                        ProvisioningResourceType.MEMBERSHIP,
                        resourceInternalIdToResourceIdInTargetMap)
                .thenApply(failedInternalIds -> {
                    if (!failedInternalIds.isEmpty()) {
                        // Failures are only logged; the caller keeps going.
                        log.warn("Failed internal IDs : {}", failedInternalIds);
                    }
                    return failedInternalIds;
                });
    }

    /**
     * Each MISSING diff carries the same shared map of target-side custom attributes.
     */
    private List<MembershipDiff> createMissingMembershipDiff(final UserIdentifyingInfo userIdentifyingInfoFromUgs,
            final Map<String, String> additionalCustomDownstreamAttributes,
            final Set<String> missingGroupsResourceIdInTargetListForUser,
            final Map<String, MigrationGroupInfo> migrationGroupInfoCache) {

        return missingGroupsResourceIdInTargetListForUser.stream()
                .map(missingGroup -> new MembershipDiff(DiffType.MISSING,
                        userIdentifyingInfoFromUgs,
                        migrationGroupInfoCache.get(missingGroup).getInfo())
                        .withDownstreamAttributes(additionalCustomDownstreamAttributes))
                .toList();
    }

    /**
     * NEW diffs carry no downstream attributes, unlike MISSING diffs.
     */
    private List<MembershipDiff> createNewMembershipDiff(final UserIdentifyingInfo userIdentifyingInfo,
            final Set<String> newGroupsResourceIdInTargetListForUser,
            final Map<String, MigrationGroupInfo> migrationGroupInfoCache) {

        return newGroupsResourceIdInTargetListForUser.stream()
                .map(groupResourceIdInTarget -> new MembershipDiff(DiffType.NEW,
                        userIdentifyingInfo,
                        migrationGroupInfoCache.get(groupResourceIdInTarget).getInfo()))
                .toList();
    }

    /**
     * Returns the same ProcessingResult it receives, after adding this user's diff summary when
     * there are diffs.
     */
    private CompletableFuture<ProcessingResult> writeDiffsAndUpdateProcessingResult(final String tenantId,
            final String reportPath,
            final List<MembershipDiff> diffs,
            final ProcessingResult processingResult,
            final MigrationReportSerializerProvider migrationReportSerializerProvider) {

        // This line is logged for every user, including users with no diffs.
        log.info("writing membership diffs for tenant {} with record count {} and processing result {}", tenantId, diffs.size(), processingResult);
        // With no diffs, nothing is written and the summary is left unchanged.
        if (diffs.isEmpty()) {
            return CompletableFuture.completedFuture(processingResult);
        }

        return diffWriter.writeDiff(tenantId, MigrationReportingEntityType.MEMBERSHIP, reportPath, diffs,
                migrationReportSerializerProvider).thenApply(ignored -> {
            // The summary is merged only after the write completes. If the write fails, the result
            // is not updated and the failure travels down the chain.
            processingResult.getDiffSummary().add(diffSummaryProcessor.processMembershipDiffSummary(diffs));
            return processingResult;
        });
    }
}
