/*
 * Finishes a reporting run. It writes the final GROUP, USER and MEMBERSHIP reports one after
 * another, recording each returned report path in the caller's DiffSummary. Only after all three
 * writes succeed does it delete the migration group info records for the tenant and provisioning
 * config. Because each step is chained with thenCompose, a failure in any write skips the later
 * writes and the deletion, and the same DiffSummary instance is returned, mutated.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.MigrationReportSerializerProvider;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.MigrationGroupInfoService;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: Handles post processing work of the migration reporting calculator
 */

@Component
public class ReportingPostProcessor {

   private static final Logger log = LoggerFactory.getLogger(ReportingPostProcessor.class);

   private final DiffWriter diffWriter;
   private final MigrationGroupInfoService migrationGroupInfoService;

   @Autowired public ReportingPostProcessor(final DiffWriter diffWriter,
                                            final MigrationGroupInfoService
                                                  migrationGroupInfoService) {
      this.diffWriter = diffWriter;
      this.migrationGroupInfoService = migrationGroupInfoService;
   }

   /**
    * Handles the final processing work of the migration reporting calculator
    * @param reportingContext The current {@link ReportingContext}
    * @param baseReportPath Path where the final reports are stored
    * @param diffSummary The {@link DiffSummary}
    * @return {@link DiffSummary}
    */
   public CompletableFuture<DiffSummary> postProcess(final ReportingContext reportingContext,
                                                     final String baseReportPath,
                                                     final DiffSummary diffSummary) {
      log.info("Running migration reporting calculator's post processing step for tenant {}",
               reportingContext.getTenantId());
      // Cleanup is chained after the reports, so the group info records stay in place if
      // persisting fails. The deletion's own result is dropped in favour of the summary with its
      // report paths.
      return persistFinalReports(reportingContext.getCsvSerializerMap(), baseReportPath, diffSummary).thenCompose(
            updatedDiffSummary -> clearMigrationGroupInfoRecords(reportingContext.getTenantId(),
                                                                 reportingContext
                                                                       .getProvisioningConfig()
                                                                       .getInternalConfigId())
                  .thenApply(ignored -> updatedDiffSummary));
   }

   /**
    * Each entity's final report starts only after the previous one completes, in GROUP, USER,
    * MEMBERSHIP order. All three add their paths to the same diffSummary object, which the chain
    * returns at the end.
    */
   private CompletableFuture<DiffSummary> persistFinalReports(
         final Map<MigrationReportingEntityType, MigrationReportSerializerProvider>
                       serializerProviderMap,
         final String baseReportPath,
         DiffSummary diffSummary) {
      return persistFinalReportForEntity(MigrationReportingEntityType.GROUP,
                                         baseReportPath,
                                         serializerProviderMap.get(MigrationReportingEntityType.GROUP),
                                         diffSummary)
            .thenCompose(
                  ignored -> persistFinalReportForEntity(
                        MigrationReportingEntityType.USER,
                        baseReportPath,
                        serializerProviderMap.get(MigrationReportingEntityType.USER),
                        diffSummary)
            )
            .thenCompose(
                  ignored ->
                        persistFinalReportForEntity(
                              MigrationReportingEntityType.MEMBERSHIP,
                              baseReportPath,
                              serializerProviderMap.get(MigrationReportingEntityType.MEMBERSHIP),
                              diffSummary)
            )
            .thenApply(ignored -> diffSummary);
   }

   /**
    * Asks DiffWriter to produce the final report for one entity type with its serializer provider,
    * then stores the path it returns in the summary under that entity type.
    */
   private CompletableFuture<Void> persistFinalReportForEntity(
         final MigrationReportingEntityType migrationReportingEntityType,
         final String baseReportPath,
         final MigrationReportSerializerProvider serializerProvider,
         final DiffSummary diffSummary) {
      return diffWriter.writeFinalReport(migrationReportingEntityType,
                                         baseReportPath,
                                         serializerProvider
            ).thenAccept(finalReportPath -> diffSummary.addFinalReportPath(
                  migrationReportingEntityType,
                  finalReportPath));
   }

   /**
    * Deletes every migration group info record for the tenant and internal provisioning config ID.
    */
   private CompletableFuture<Void> clearMigrationGroupInfoRecords(final String tenantId,
                                                                  final Integer
                                                                        provisioningConfigInternalId) {
      // The count of deleted records is discarded; the stage completes with the shared completed
      // Void future, so callers only learn success or failure.
      return
            migrationGroupInfoService.deleteMigrationGroupInfoRecords(tenantId,
                                                                      provisioningConfigInternalId)
            .thenCompose(deletedRecordsCount -> CompletableFutures.COMPLETED_VOID_FUTURE);
   }
}
