/*
 * Declares the asynchronous output side of migration diff reporting. One method writes a batch of
 * diff entries of a given entity type under a report ID for a tenant. The other produces a final
 * report for an entity type and tenant. Both take a serializer provider.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter;

import com.vmware.vidm.usergroup.calculator.migration.report.serializer.MigrationReportSerializerProvider;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DiffWriter {
    <T> CompletableFuture<Void> writeDiff(String tenantId,
                                          MigrationReportingEntityType entityType,
                                          String reportId,
                                          List<T> diffEntries,
                                          MigrationReportSerializerProvider serializerProvider);

    /**
     * The result completes with a String. The first parameter is the entity type whose final
     * report is written, despite its name groupDiff.
     */
    CompletableFuture<String> writeFinalReport(final MigrationReportingEntityType groupDiff, String tenantId,
                                               MigrationReportSerializerProvider migrationSerializerProvider);
}
