/*
 * Produces one page of the group section of a migration report. It fetches a page of groups from
 * the downstream target, starting at the bookmark index, and records each one in the
 * MigrationGroupInfo cache. It then matches them by lookup attribute against groups loaded from
 * the user-group store, which pass through the inherited provisioning-state filter. After updating
 * provisioning state for the matches, it builds group diffs, writes them through DiffWriter and
 * returns a ProcessingResult with the next bookmark, a completion flag and a diff summary.
 * Everything runs as one CompletableFuture chain. The ProcessingResult created in one stage is
 * mutated by later stages, and duplicate groups fail the whole chain with
 * DuplicateEntitiesInReportException.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.types.GroupResource;
import com.vmware.vidm.usergroup.calculator.migration.model.DiffIgnoredAttributesProvider;
import com.vmware.vidm.usergroup.calculator.migration.model.MigrationReportingConfig;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.GroupDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.reporter.AbstractDiffReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.DownstreamEntityFetcherImpl;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.MigrationGroupInfoService;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.UserGroupEntityLoaderImpl;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.exceptions.DuplicateEntitiesInReportException;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.config.GroupDiffConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.DiffReportingBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalGroupMapper;
import com.vmware.vidm.usergroup.scim2.ListResponse;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean for the PROCESS_GROUP_DIFF stage; all its fields are final collaborators, so per-run
 * data travels only through the ReportingContext and bookmark passed to generateDiff.
 */
@Component
public class GroupDiffReporter extends AbstractDiffReporter implements DiffReporter {
    private static final Logger log = LoggerFactory.getLogger(GroupDiffReporter.class);

    private final DownstreamEntityFetcherImpl entityFetcher;
    private final UserGroupEntityLoaderImpl userGroupEntityLoader;
    private final Scim20InternalGroupMapper scim20InternalGroupMapper;
    private final DiffWriter diffWriter;
    /**
     * Central helper used for cache records, the lookup-attribute map, attribute-level diffs and
     * "missing" diffs for unmatched target groups.
     */
    private final GroupDiffCreator groupDiffCreator;
    private final MigrationGroupInfoService migrationGroupInfoService;
    private final DiffSummaryProcessor diffSummaryProcessor;
    /**
     * Combines the group entity type with the run's own ignore list to decide which attributes
     * buildDiff skips.
     */
    private final DiffIgnoredAttributesProvider diffIgnoredAttributesProvider;

    @Autowired
    public GroupDiffReporter(final DownstreamEntityFetcherImpl entityFetcher,
                             final UserGroupEntityLoaderImpl userGroupEntityLoader,
                             final Scim20InternalGroupMapper scim20InternalGroupMapper,
                             final ProvisioningStateDataService provisioningStateDataService,
                             final DiffWriter diffWriter,
                             final GroupDiffCreator groupDiffCreator,
                             final MigrationGroupInfoService migrationGroupInfoService,
                             final DiffSummaryProcessor diffSummaryProcessor,
                             final DiffIgnoredAttributesProvider diffIgnoredAttributesProvider) {
        // The provisioning state service is only handed to the superclass, whose inherited helpers
        // filter and update provisioning state entries for this reporter.
        super(provisioningStateDataService);
        this.entityFetcher = entityFetcher;
        this.userGroupEntityLoader = userGroupEntityLoader;
        this.scim20InternalGroupMapper = scim20InternalGroupMapper;
        this.diffWriter = diffWriter;
        this.groupDiffCreator = groupDiffCreator;
        this.migrationGroupInfoService = migrationGroupInfoService;
        this.diffSummaryProcessor = diffSummaryProcessor;
        this.diffIgnoredAttributesProvider = diffIgnoredAttributesProvider;
    }

    /**
     * Returns the reporting stage the reporter produces diff for.
     *
     * @return the reporting stage the reporter produces diff for
     */
    @Override
    public ReportingStage getReportingStage() {
        return ReportingStage.PROCESS_GROUP_DIFF;
    }

    /**
     * Generates and writes diff to CSV
     * Also updates the provisioning state for groups present in the target
     *
     * @param reportingContext           container for context required for perform a diff
     * @param migrationReporterBookmark  last processed bookmark passed back by the migration reporter
     * @return future processing result holding the completion flag, the next bookmark and the diff summary
     */
    @Override
    public CompletableFuture<ProcessingResult> generateDiff(final ReportingContext reportingContext,
                                                            @Nullable final MigrationReporterBookmark migrationReporterBookmark) {
        // The possibly null bookmark is normalized by the inherited ensureBookmark; its index is
        // the position handed to the fetcher for this page.
        final DiffReportingBookmark diffReportingBookmark = ensureBookmark(migrationReporterBookmark);
        final long lastProcessedIndex = diffReportingBookmark.getLastProcessedIndex();

        final ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();
        final String tenantId = reportingContext.getTenantId();
        // The page size drives both how many target groups are requested and the completion test
        // below.
        final int pageSize = reportingContext.getMigrationCalculatorConfig().getPageSize();

        // Entry point for diff generation
        // 1. Fetch groups from target
        // 2. Save groups from target to the MigrationGroupInfo cache
        // 3. Get groups and provisioning states from UGS
        // 4. Update provisioning state and generate diff
        // 5. Write diff to CSV
        // 6. Update processing result and return the processing result
        // If there is a failure at any point, the returned future completes exceptionally
        return entityFetcher.fetchGroups(reportingContext.getAdapterClient(), provisioningConfig, lastProcessedIndex, pageSize)
                .thenApply(ListResponse::getResources)
                // Save GroupResources from target to MigrationGroupInfo cache
                .thenCompose(groupResourcesFromTarget -> saveMigrationGroupInfoCache(tenantId, provisioningConfig, groupResourcesFromTarget)
                            .thenApply(none -> groupResourcesFromTarget)
                )
                .thenCompose(groupResourcesFromTarget -> {
                    // A short page marks the end: with pageSize 100 and index 200, a page of 37
                    // gives complete=true and a bookmark of 237; a full page of 100 gives
                    // complete=false and bookmark 300, and a later empty page would finish with
                    // the bookmark unchanged.
                    final ProcessingResult processingResult = new ProcessingResult()
                            .setComplete(groupResourcesFromTarget.size() < pageSize)
                            .withBookmark(new DiffReportingBookmark(lastProcessedIndex + groupResourcesFromTarget.size()));

                    final AttributeDefinition groupLookupAttributeDefinition = reportingContext.getMigrationReportingConfig()
                            .getGroupLookupAttributeDefinition();
                    // Keys are lookup attribute values of target groups; a duplicate value becomes
                    // a DuplicateEntitiesInReportException thrown inside this stage, so the
                    // returned future completes exceptionally.
                    final Map<String, GroupResource> groupResourceLookupAttributeMap =
                            createLookupAttributeToResourceMap(groupLookupAttributeDefinition, groupResourcesFromTarget);

                    // ListUtils.subtract removes one matching occurrence per map value, leaving
                    // the target groups the lookup map did not keep; these can only be reported as
                    // missing.
                    final List<GroupResource> groupResourcesWithoutLookupAttribute = ListUtils.subtract(
                            groupResourcesFromTarget, groupResourceLookupAttributeMap.values().stream().toList());

                    // The processed count first takes every target group on the page; the matched
                    // user-group-store groups are added later, so 37 target and 30 matched groups
                    // count as 67.
                    processingResult.getDiffSummary().addToProcessedEntityCount(groupResourcesFromTarget.size());

                    return loadUserGroupEntitiesAndBuildDiff(reportingContext, groupResourcesWithoutLookupAttribute,
                            groupResourceLookupAttributeMap, processingResult);
                });
    }

    /**
     * Builds one MigrationGroupInfo per fetched target group and saves them in one call; because
     * generateDiff composes on this future, lookup mapping starts only after the save finishes,
     * and a failed save fails the page.
     */
    private CompletableFuture<Void> saveMigrationGroupInfoCache(String tenantId, ProvisioningConfig provisioningConfig,
                                                                List<GroupResource> groupResourcesFromTarget) {
        final List<MigrationGroupInfo> migrationGroupInfoList = groupResourcesFromTarget.stream()
                .map(groupResource -> groupDiffCreator.createMigrationGroupInfo(tenantId, provisioningConfig, groupResource))
                .collect(Collectors.toList());

        return migrationGroupInfoService.saveMigrationGroupInfoRecords(tenantId, migrationGroupInfoList)
                .thenAccept(savedMigrationGroupInfoCache ->
                        log.info("MigrationGroupInfo cache hydrated with {} groups for tenant {}",
                                savedMigrationGroupInfoCache.size(), tenantId));
    }

    /**
     * Rethrows the creator's duplicate exception as the group-specific variant built by
     * withDuplicateGroups, without its original details.
     */
    private Map<String, GroupResource> createLookupAttributeToResourceMap(final AttributeDefinition groupLookupAttributeDefinition,
                                                                            final List<GroupResource> groupResourcesFromTarget) {
        try {
            return groupDiffCreator.createLookupAttributeToResourceMap(groupLookupAttributeDefinition, groupResourcesFromTarget);
        } catch (DuplicateEntitiesInReportException e) {
            throw DuplicateEntitiesInReportException.withDuplicateGroups();
        }
    }

    /**
     * Runs load, provisioning update plus diff, then write in strict order, each stage starting
     * only when the previous future completes.
     */
    private CompletableFuture<ProcessingResult> loadUserGroupEntitiesAndBuildDiff(final ReportingContext reportingContext,
                                                                                     final List<GroupResource> groupResourcesWithoutLookupAttribute,
                                                                                     final Map<String, GroupResource> lookupAttributeToGroupMapFromTarget,
                                                                                     final ProcessingResult processingResult) {
        final String tenantId = reportingContext.getTenantId();
        final MigrationReportingConfig migrationReportingConfig = reportingContext.getMigrationReportingConfig();
        final ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();
        final AttributeDefinition groupLookupAttributeName = migrationReportingConfig.getGroupLookupAttributeDefinition();

        return loadAvailableGroups(lookupAttributeToGroupMapFromTarget, tenantId,
                        groupLookupAttributeName, provisioningConfig)
                .thenCompose(filteredLookupAttributeToGroupMapFromUgs -> {
                    // Adds the number of user-group-store groups that survived the
                    // provisioning-state filter to the same summary the target count went into.
                    processingResult.getDiffSummary().addToProcessedEntityCount(filteredLookupAttributeToGroupMapFromUgs.size());
                    return updateProvisioningStateAndBuildDiff(reportingContext, groupResourcesWithoutLookupAttribute,
                            lookupAttributeToGroupMapFromTarget, filteredLookupAttributeToGroupMapFromUgs);
                })
                .thenCompose(groupDiffs -> writeDiffsAndUpdateProcessingResult(tenantId, reportingContext,
                        groupDiffs, processingResult));
    }

    /**
     * Queries the user-group store only for lookup values seen on this target page, then keeps
     * those that the inherited filter accepts for this provisioning config, identified by each
     * group's internal id.
     */
    private CompletableFuture<Map<String, Group>> loadAvailableGroups(final Map<String, GroupResource> lookupAttributeToGroupMapFromTarget,
                                                                        final String tenantId, final AttributeDefinition groupLookupAttributeName,
                                                                        final ProvisioningConfig provisioningConfig) {
        return userGroupEntityLoader.loadGroupsByLookupAttributeValues(tenantId, groupLookupAttributeName,
                lookupAttributeToGroupMapFromTarget.keySet())
                .thenCompose(lookupAttributeToGroupMapFromUgs -> filterEntitiesWithProvisioningStateEntries(
                        tenantId, provisioningConfig.getInternalConfigId(), lookupAttributeToGroupMapFromUgs,
                        ProvisioningResourceType.GROUP, Group::getInternalId));
    }

    private CompletableFuture<List<GroupDiff>> updateProvisioningStateAndBuildDiff(final ReportingContext reportingContext,
                                                                                   final List<GroupResource> groupResourcesWithoutLookupAttribute,
                                                                                   final Map<String, GroupResource> lookupAttributeToGroupMapFromTarget,
                                                                                   final Map<String, Group> filteredLookupAttributeToGroupMapFromUgs) {
        // Records that each matched group exists in the target; the mapper turns a lookup value
        // into the internal id of the user-group-store group holding it.
        return updateProvisioningStateForResourcesPresentInTarget(reportingContext.getTenantId(),
                        reportingContext.getProvisioningConfig().getInternalConfigId(), ProvisioningResourceType.GROUP,
                        lookupAttributeToGroupMapFromTarget, filteredLookupAttributeToGroupMapFromUgs,
                        lookupAttribute -> filteredLookupAttributeToGroupMapFromUgs.get(lookupAttribute).getInternalId())
                .thenApply(failedInternalIds -> {
                    // Any failed internal id aborts the page before diffs are built or written;
                    // the log keeps only the count and tenant.
                    if (!failedInternalIds.isEmpty()) {
                        log.warn("Duplicate groups found, updating resourceIdInTarget failed for {} groups for tenant {}",
                                failedInternalIds.size(), reportingContext.getTenantId());
                        throw DuplicateEntitiesInReportException.withDuplicateGroups();
                    }

                    // Ignored attributes are resolved once per page and shared by every
                    // attribute-level diff below.
                    final Set<String> attributesToIgnore = diffIgnoredAttributesProvider
                            .getIgnoredAttributes(MigrationReportingEntityType.GROUP,
                                    reportingContext.getReportRunConfig().getAttributesToIgnore());
                    // Matched groups get attribute diffs and unmatched target groups get missing
                    // diffs; groups lacking a lookup attribute are appended afterwards, so they
                    // appear at the end of the written list.
                    final List<GroupDiff> groupDiffs =
                            buildDiff(lookupAttributeToGroupMapFromTarget, filteredLookupAttributeToGroupMapFromUgs,
                                    attributesToIgnore);
                    groupDiffs.addAll(createMissingDiffsForResourcesWithoutLookupAttribute(groupResourcesWithoutLookupAttribute));

                    return groupDiffs;
                });
    }

    /**
     * Every group without a lookup attribute can only be reported as missing; a null result from
     * createMissingGroupDiff is dropped rather than written.
     */
    private List<GroupDiff> createMissingDiffsForResourcesWithoutLookupAttribute(final List<GroupResource> groupResourcesWithoutLookupAttribute) {
        return groupResourcesWithoutLookupAttribute.stream()
                .map(groupResource -> Optional.ofNullable(groupDiffCreator
                        .createMissingGroupDiff(groupResource.asGenericScimResource())))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Walks only the target side: a target group whose lookup value has a user-group-store match
     * is compared attribute by attribute, otherwise it is reported as missing; user-group-store
     * groups absent from this target page produce no entry here.
     */
    private List<GroupDiff> buildDiff(final Map<String, GroupResource> lookupAttributeToGroupMapFromTarget,
                                      final Map<String, Group> lookupAttributeToGroupMapFromUgs,
                                      final Set<String> attributesToIgnore) {
        return lookupAttributeToGroupMapFromTarget.entrySet().stream()
                .map(entry -> {
                    final GroupResource groupResourceFromTarget = entry.getValue();
                    final GenericScimResource groupResourceFromTargetAsGenericScimResource = groupResourceFromTarget.asGenericScimResource();
                    if (lookupAttributeToGroupMapFromUgs.containsKey(entry.getKey())) {
                        // The internal Group is mapped to a GenericScimResource so both sides are
                        // compared in the same SCIM shape.
                        final GenericScimResource groupResourceFromUgs = scim20InternalGroupMapper.convert(lookupAttributeToGroupMapFromUgs.get(entry.getKey()));
                        // The creator returns an Optional, and empty results are removed by the
                        // filter below, so the list holds only diffs that were produced.
                        return groupDiffCreator.buildDiff(groupResourceFromTargetAsGenericScimResource, groupResourceFromUgs, attributesToIgnore);
                    }
                    return Optional.ofNullable(groupDiffCreator.createMissingGroupDiff(groupResourceFromTargetAsGenericScimResource));
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Writes the page's diffs, then folds their summary into the ProcessingResult carried through
     * the chain and returns that same object.
     */
    private CompletableFuture<ProcessingResult> writeDiffsAndUpdateProcessingResult(final String tenantId,
                                                                                    final ReportingContext reportingContext,
                                                                                    final List<GroupDiff> groupDiffs,
                                                                                    final ProcessingResult processingResult) {
        final GroupDiffConfig groupDiffConfig = reportingContext.getMigrationReportingConfig().getMigrationDiffConfig().getGroupDiffConfig();
        // A missing group diff config or a null critical attribute set both fall back to an empty
        // set, so the summary processor never receives null.
        final Set<String> criticalAttributes = groupDiffConfig == null || groupDiffConfig.getCriticalAttributes() == null ?
                Collections.emptySet() : groupDiffConfig.getCriticalAttributes();
        // The CSV serializer for this page is picked from the context's map by the GROUP entity
        // type, and output goes under the run's base report path.
        return diffWriter.writeDiff(tenantId, MigrationReportingEntityType.GROUP,
                        reportingContext.getBaseReportPath(), groupDiffs,
                        reportingContext.getCsvSerializerMap()
                                .get(MigrationReportingEntityType.GROUP))
                .thenApply(ignored -> {
                    // The summary is merged only after the write future succeeds; if writing
                    // fails, this step is skipped and the exception propagates to the caller of
                    // generateDiff.
                    processingResult.getDiffSummary().add(diffSummaryProcessor.processGroupDiffSummary(groupDiffs,
                            criticalAttributes));
                    return processingResult;
                });
    }
}
