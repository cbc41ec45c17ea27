/*
 * Builds the USER section of a migration report one page of newly created users per call. Each
 * call reads the last processed page from the incoming bookmark and loads the next page of new
 * users for the tenant's internal provisioning config. Each user is mapped to a SCIM resource and
 * then to a NEW user diff, and the page is written through the diff writer. The returned result
 * carries a bookmark for this page, a completion flag and a diff summary. The summary gets its
 * diff counts only after the write succeeds. Repeated calls advance through the pages only when
 * each result's bookmark is passed into the next call.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.NewEntityReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.UserGroupEntityLoader;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.NewEntityReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalUserMapper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: Generates new User diffs
 */
@Component
@ParametersAreNonnullByDefault
public class NewUserReporter implements NewEntityReporter {

   /**
    * Collaborators are injected once through the constructor and held final. The reporter keeps no
    * per-call state; everything a call produces lives in its own ProcessingResult.
    */
   private final DiffWriter diffWriter;
   private final UserDiffCreator userDiffCreator;
   private final UserGroupEntityLoader entityLoader;
   private final Scim20InternalUserMapper scim20InternalUserMapper;
   private final DiffSummaryProcessor diffSummaryProcessor;

   @Autowired public NewUserReporter(final UserGroupEntityLoader entityLoader,
                                     final UserDiffCreator userDiffCreator,
                                     final Scim20InternalUserMapper scim20InternalUserMapper,
                                     final DiffWriter diffWriter,
                                     final DiffSummaryProcessor diffSummaryProcessor) {
      this.entityLoader = entityLoader;
      this.userDiffCreator = userDiffCreator;
      this.scim20InternalUserMapper = scim20InternalUserMapper;
      this.diffWriter = diffWriter;
      this.diffSummaryProcessor = diffSummaryProcessor;
   }

   /**
    * The stage key separates this reporter from the membership reporter, which returns
    * PROCESS_NEW_MEMBERSHIP.
    */
   @Override public ReportingStage getReportingStage() {
      return ReportingStage.PROCESS_NEW_USER;
   }

   @Override
   public CompletableFuture<ProcessingResult> generateNewEntityDiff(
         final ReportingContext reportingContext,
         final MigrationReporterBookmark migrationReporterBookmark) {

      // The incoming bookmark is turned into a NewEntityReporterBookmark through ensureBookmark.
      // Its last processed page drives the page number computed below.
      final NewEntityReporterBookmark bookmark = ensureBookmark(migrationReporterBookmark);

      final String tenantId = reportingContext.getTenantId();
      final ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();
      // Same paging as the membership reporter: a bookmark with last processed page 0 loads page 1
      // here.
      final int currentPage = bookmark.getLastProcessedPage() + 1;

      // Only the requested page is loaded, sized by the calculator config's page size and scoped
      // by tenant and by the config's internal id rather than its plain id.
      return entityLoader.loadNewUsers(
            tenantId,
            provisioningConfig.getInternalConfigId(),
            currentPage,
            reportingContext.getMigrationCalculatorConfig().getPageSize()
      )
            .thenCompose(users -> {
                                  // Completion follows the loader's hasNext flag. The bookmark is
                                  // set to this page before the diffs are written.
                                  final ProcessingResult processingResult = new ProcessingResult()
                                        .setComplete(!users.hasNext())
                                        .withBookmark(new NewEntityReporterBookmark(currentPage));
                                  // Counted from the loaded page before any conversion, so the
                                  // count is recorded regardless of how many diffs are produced.
                                  processingResult.getDiffSummary()
                                        .addToProcessedEntityCount(users.getNumberOfElements());

                                  // Unlike the membership reporter there is no empty-page
                                  // shortcut. An empty page still produces an empty list that is
                                  // passed to the writer.
                                  final List<UserDiff> userDiffs = users.stream()
                                        .map(user -> userDiffCreator.createNewDiff(
                                              scim20InternalUserMapper.convert(user))
                                        )
                                        .collect(Collectors.toList());

                                  // The write is chained inside thenCompose, so the returned
                                  // future completes only after this page's diffs are written. If
                                  // the write fails, the whole call fails and no bookmark for this
                                  // page reaches the caller.
                                  return writeDiffAndUpdateProcessingResult(reportingContext,
                                                                            tenantId,
                                                                            userDiffs,
                                                                            processingResult);
                               }
            );
   }

   /**
    * Uses the USER serializer from the context map. The summary is merged only once the write
    * future completes successfully.
    */
   private CompletableFuture<ProcessingResult> writeDiffAndUpdateProcessingResult(
         final ReportingContext reportingContext,
         final String tenantId,
         final List<UserDiff> userDiffs,
         final ProcessingResult processingResult) {
      return diffWriter.writeDiff(tenantId,
                           MigrationReportingEntityType.USER,
                           reportingContext.getBaseReportPath(),
                           userDiffs,
                           reportingContext.getCsvSerializerMap().get(
                                 MigrationReportingEntityType.USER)
      ).thenApply(ignored -> {
         // The processor's summary is added to the summary that already holds the processed-entity
         // count, so both figures end up on the same result.
         processingResult.getDiffSummary()
               .add(diffSummaryProcessor.processUserDiffSummary(userDiffs, Collections.emptySet()));
         return processingResult;
      });
   }
}
