/*
 * Reports each group the loader returns as new, one page per call, and returns a fresh
 * ProcessingResult that holds the page's bookmark, a completion flag and the diff counts. Each
 * call turns the incoming bookmark into a page number one past the last processed page and loads
 * that page of new groups. Each group on the page is converted to its SCIM 2.0 form and made into
 * one group diff. The whole page's diffs go to the GROUP report in one write, and the summary
 * counts are added only after that write succeeds. A failed load or write fails the returned
 * future, and the bookmark it would have carried is never returned.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.vmware.vidm.usergroup.calculator.migration.model.diff.GroupDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.NewEntityReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.UserGroupEntityLoader;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.NewEntityReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalGroupMapper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reports groups that are new, one page per call. The bookmark carries the last processed page, so
 * the next call resumes after it.
 */
@Component
@ParametersAreNonnullByDefault
public class NewGroupReporter implements NewEntityReporter {
    private final DiffWriter diffWriter;
    private final GroupDiffCreator groupDiffCreator;
    private final UserGroupEntityLoader entityLoader;
    private final Scim20InternalGroupMapper scim20InternalGroupMapper;
    private final DiffSummaryProcessor diffSummaryProcessor;

    @Autowired
    public NewGroupReporter(final UserGroupEntityLoader entityLoader,
            final GroupDiffCreator groupDiffCreator,
            final Scim20InternalGroupMapper scim20InternalGroupMapper,
            final DiffWriter diffWriter,
            final DiffSummaryProcessor diffSummaryProcessor) {
        this.entityLoader = entityLoader;
        this.groupDiffCreator = groupDiffCreator;
        this.scim20InternalGroupMapper = scim20InternalGroupMapper;
        this.diffWriter = diffWriter;
        this.diffSummaryProcessor = diffSummaryProcessor;
    }


    @Override
    public ReportingStage getReportingStage() {
        return ReportingStage.PROCESS_NEW_GROUP;
    }

    @Override
    public CompletableFuture<ProcessingResult> generateNewEntityDiff(final ReportingContext reportingContext,
            final MigrationReporterBookmark migrationReporterBookmark) {
        // The bookmark's last processed page is the only part of it used below, to pick the page
        // to load.
        final NewEntityReporterBookmark bookMark = ensureBookmark(migrationReporterBookmark);
        final String tenantId = reportingContext.getTenantId();
        final ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();
        // Resumes one page past the bookmark. For example, a bookmark at page 3 loads page 4 with
        // the configured page size.
        final int currentPage = bookMark.getLastProcessedPage() + 1;

        // Page size comes from the calculator config on every call, so a changed size between
        // calls shifts which groups a page number covers.
        return entityLoader.loadNewGroups(tenantId, provisioningConfig.getInternalConfigId(), currentPage, reportingContext.getMigrationCalculatorConfig().getPageSize())
                .thenCompose(groups -> {
                    // The stage is complete once there is no next page. The bookmark records the
                    // page just loaded, so the following call moves on to the next one.
                    final ProcessingResult processingResult = new ProcessingResult()
                            .setComplete(!groups.hasNext())
                            .withBookmark(new NewEntityReporterBookmark(currentPage));
                    // Counts the groups on the loaded page, whatever diffs they yield: a final
                    // page of 7 groups adds 7, an empty page adds 0.
                    processingResult.getDiffSummary().addToProcessedEntityCount(groups.getNumberOfElements());
                    // One diff per group, kept in page order, so the written rows follow the
                    // loader's ordering.
                    final List<GroupDiff> groupDiffs = groups.stream()
                            .map(group -> groupDiffCreator.createNewGroupDiff(scim20InternalGroupMapper.convert(group)))
                            .collect(Collectors.toList());
                    // The future completes only after the write and the summary update, so callers
                    // see counts that match the written rows.
                    return writeDiffAndUpdateProcessingResult(reportingContext, tenantId, groupDiffs, processingResult);
                });
    }

    private CompletableFuture<ProcessingResult> writeDiffAndUpdateProcessingResult(final ReportingContext reportingContext, final String tenantId,
            final List<GroupDiff> groupDiffs, final ProcessingResult processingResult) {
        // Unlike the membership reporter, this writes even when the page yields no diffs. The
        // summary is updated only after the write completes.
        return diffWriter.writeDiff(tenantId, MigrationReportingEntityType.GROUP, reportingContext.getBaseReportPath(), groupDiffs,
                reportingContext.getCsvSerializerMap().get(MigrationReportingEntityType.GROUP)).thenApply(
                        ignored -> {
                            // Runs only when the write succeeded. If the write fails, this is
                            // skipped, the future fails, and no counts from this page are added.
                            processingResult.getDiffSummary().add(diffSummaryProcessor.processGroupDiffSummary(groupDiffs, Collections.emptySet()));
                            return processingResult;
                        });
    }
}
