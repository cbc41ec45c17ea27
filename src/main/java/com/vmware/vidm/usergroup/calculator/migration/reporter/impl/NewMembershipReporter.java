/*
 * Builds one page of NEW membership diff rows per call. It loads a page of memberships belonging
 * to new users, resolves those users to SCIM resources and their target groups to migration group
 * info, and turns each membership into a MembershipDiff. The diffs are written through DiffWriter,
 * and their summary is merged into a ProcessingResult. That result carries a bookmark naming the
 * page just handled, so the caller resumes by passing it back until the result is marked complete.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.unboundid.scim2.common.GenericScimResource;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffType;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.MembershipDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.NewEntityReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.MigrationGroupInfoService;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.UserGroupEntityLoader;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.NewEntityReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalUserMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

/**
 * @Description: Processes New membership diff
 */
@Component
@ParametersAreNonnullByDefault
public class NewMembershipReporter implements NewEntityReporter {

   private static final Logger log = LoggerFactory.getLogger(NewMembershipReporter.class);

   private final DiffWriter diffWriter;
   private final UserDiffCreator userDiffCreator;
   private final UserDataService userDataService;
   private final UserGroupEntityLoader entityLoader;
   private final Scim20InternalUserMapper scim20InternalUserMapper;
   private final MigrationGroupInfoService migrationGroupInfoService;
   private final DiffSummaryProcessor diffSummaryProcessor;

   @Autowired public NewMembershipReporter(final UserGroupEntityLoader entityLoader,
                                           final UserDiffCreator userDiffCreator,
                                           final Scim20InternalUserMapper scim20InternalUserMapper,
                                           final DiffWriter diffWriter,
                                           final UserDataService userDataService,
                                           final MigrationGroupInfoService migrationGroupInfoService,
                                           final DiffSummaryProcessor diffSummaryProcessor) {
      this.entityLoader = entityLoader;
      this.userDiffCreator = userDiffCreator;
      this.scim20InternalUserMapper = scim20InternalUserMapper;
      this.diffWriter = diffWriter;
      this.userDataService = userDataService;
      this.migrationGroupInfoService = migrationGroupInfoService;
      this.diffSummaryProcessor = diffSummaryProcessor;
   }

   /**
    * Ties this reporter to the new-membership stage of the reporting run, so it is asked for diffs
    * only during that stage.
    */
   @Override public ReportingStage getReportingStage() {
      return ReportingStage.PROCESS_NEW_MEMBERSHIP;
   }

   @Override
   public CompletableFuture<ProcessingResult> generateNewEntityDiff(
         final ReportingContext reportingContext,
         final MigrationReporterBookmark migrationReporterBookmark) {

      final NewEntityReporterBookmark bookmark = ensureBookmark(migrationReporterBookmark);

      final String tenantId = reportingContext.getTenantId();
      final ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();
      // The page to load is one past the last page the bookmark recorded; for example, a bookmark
      // holding page 2 makes this call load page 3.
      final int currentPage = bookmark.getLastProcessedPage() + 1;

      log.info("Generating New MembershipDiffs for New Users for tenant {} and config {}",
            tenantId, provisioningConfig.getId());

      // Memberships are paged by the provisioning config's internal ID, not its public ID, using
      // the page size from the calculator config.
      return entityLoader.loadMembershipsForNewUsers(tenantId,
            provisioningConfig.getInternalConfigId(),
            currentPage,
            reportingContext.getMigrationCalculatorConfig().getPageSize())
            .thenCompose(
                  ugMembershipProvisioningHolderPage -> {
                     // Completion is decided from the loaded page alone: when it has no following
                     // page, the run is marked complete. The new bookmark stores currentPage, so
                     // the next call moves on to currentPage + 1.
                     final ProcessingResult processingResult =
                           new ProcessingResult()
                                 .setComplete(!ugMembershipProvisioningHolderPage.hasNext())
                                 .withBookmark(new NewEntityReporterBookmark(currentPage));
                     // The processed count grows by the number of memberships on this page, not by
                     // distinct users, because several memberships can share one user.
                     processingResult.getDiffSummary().addToProcessedEntityCount(
                           ugMembershipProvisioningHolderPage.getNumberOfElements());

                     // An empty page short-circuits: no user lookup, group lookup or write
                     // happens, but the result still carries the completion flag and the advanced
                     // bookmark.
                     if (ugMembershipProvisioningHolderPage.isEmpty()) {
                        return CompletableFuture.completedFuture(processingResult);
                     }
                     // User IDs are gathered into a set, so a user with several memberships on the
                     // page is fetched once. The returned users are then keyed by internal ID,
                     // each converted to a SCIM resource. Collectors.toMap needs those IDs to be
                     // distinct, or the stage fails with IllegalStateException.
                     return userDataService.findEntitiesToProcessByInternalIds(tenantId,
                                                                               ugMembershipProvisioningHolderPage
                                                                                     .stream()
                                                                                     .map(UGMembershipProvisioningHolder
                                                                                                ::getUserId)
                                                                                     .collect(
                                                                                           Collectors
                                                                                                 .toSet()))
                           .thenCompose(users ->
                                              createNewMembershipDiff(
                                                    tenantId,
                                                    provisioningConfig,
                                                    reportingContext.getAdapterClient(),
                                                    ugMembershipProvisioningHolderPage,
                                                    users.stream()
                                                          .collect(
                                                                Collectors.toMap(User::getInternalId,
                                                                      scim20InternalUserMapper
                                                                            ::convert))
                                              )
                           )
                           .thenCompose(
                                 membershipDiffs -> writeDiffAndUpdateProcessingResult(
                                       reportingContext,
                                       tenantId,
                                       membershipDiffs,
                                       processingResult
                                 )
                           );
                  }
            );
   }

   /**
    * Collects the distinct target-group resource IDs on the page and fetches their migration group
    * info in one call. It indexes that info by resource ID, then maps each membership, in page
    * order, to a NEW diff pairing the user's identifying info with the group's info.
    */
   private CompletableFuture<List<MembershipDiff>> createNewMembershipDiff(
         final String tenantId,
         final ProvisioningConfig provisioningConfig,
         final AdapterClient adapterClient,
         final Page<UGMembershipProvisioningHolder> ugMembershipProvisioningHolderPage,
         final Map<Long, GenericScimResource> userIdGenericScimResourceMap) {

      return migrationGroupInfoService.getMigrationGroupInfoRecords(
            tenantId,
            provisioningConfig,
            adapterClient,
            ugMembershipProvisioningHolderPage.stream()
                  .map(UGMembershipProvisioningHolder::getGroupResourceIdInTarget)
                  .collect(Collectors.toSet())
      ).thenApply(migrationGroupInfoList -> {
         // Keyed by target resource ID so each membership finds its group in constant time.
         // Duplicate resource IDs in the returned list would make toMap throw.
         final Map<String, MigrationGroupInfo> migrationGroupInfoCache =
               migrationGroupInfoList.stream().collect(
                     Collectors.toMap(MigrationGroupInfo::getResourceIdInTarget, Function.identity()));

         // Every group resource ID on the page must have a matching record here, because getInfo
         // is called directly on the lookup result. The user map is looked up by the holder's user
         // ID, the same key used when fetching the users.
         return ugMembershipProvisioningHolderPage.stream()
               .map(ugMembershipProvisioningHolder -> new MembershipDiff(DiffType.NEW,
                                                                         userDiffCreator
                                                                               .getUserIdentifyingInfo(
                                                                                     userIdGenericScimResourceMap
                                                                                           .get(
                                                                                                 ugMembershipProvisioningHolder
                                                                                                       .getUserId())),

                                                                         migrationGroupInfoCache
                                                                               .get(
                                                                                     ugMembershipProvisioningHolder
                                                                                           .getGroupResourceIdInTarget())
                                                                               .getInfo()
               ))
               .toList();
      });
   }

   /**
    * Writes the page's diffs to the MEMBERSHIP report under the context's base path, using the
    * MEMBERSHIP serializer from the context's serializer map. The summary is merged only once the
    * write has completed, so a failed write propagates its failure and the result's summary is
    * left unchanged.
    */
   private CompletableFuture<ProcessingResult> writeDiffAndUpdateProcessingResult(
         final ReportingContext reportingContext,
         final String tenantId,
         final List<MembershipDiff> membershipDiffs,
         final ProcessingResult processingResult) {
      return diffWriter.writeDiff(tenantId,
                           MigrationReportingEntityType.MEMBERSHIP,
                           reportingContext.getBaseReportPath(),
                           membershipDiffs,
                           reportingContext.getCsvSerializerMap().get(
                                 MigrationReportingEntityType.MEMBERSHIP)
      ).thenApply(ignored -> {
         // Mutates the ProcessingResult created before any lookups; the same instance holds the
         // completion flag, bookmark and processed count, and is returned to the caller.
         processingResult.getDiffSummary().add(diffSummaryProcessor.processMembershipDiffSummary(membershipDiffs));
         return processingResult;
      });
   }
}
