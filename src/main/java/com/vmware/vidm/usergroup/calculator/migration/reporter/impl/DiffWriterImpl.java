/*
 * Serializes lists of diff records into one CSV file per call and later builds a header for the
 * per-entity final report, running all work on the injected business-operations executor.
 * writeDiff turns rows into bytes without a header and stores them under a "diff_" prefix inside
 * the base path and entity-type folder. writeFinalReport serializes a header and hands it,
 * together with that same prefix and the final report path, to the persistence service. Both
 * methods return futures that fail with MigrationReportGenerationException when any stage fails.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.calculator.exceptions.MigrationReportGenerationException;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.MigrationReportSerializerProvider;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.service.migration.reporting.MigrationReportingPersistenceService;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class DiffWriterImpl implements DiffWriter {

    private static final Logger log = LoggerFactory.getLogger(DiffWriterImpl.class);
    /**
     * Path pieces are joined with this separator, so the base path should not already end with it
     * or the result will contain "//".
     */
    public static final String PATH_SEPARATOR = "/";
    private static final String FILE_NAME_PREFIX = "diff_";
    private static final String FINAL_REPORT_NAME = "final_report.csv";
    /**
     * These flags go to the serializer provider: diff files get rows only, and only the final
     * report's header line is produced with the header-enabled writer.
     */
    private static final boolean WITHOUT_HEADER = false;
    private static final boolean WITH_HEADER = true;

    private final MigrationReportingPersistenceService migrationReportingPersistenceService;
    /**
     * One executor runs both the serialization stage and the persistence stage of each method.
     */
    private final ContextPassingExecutor businessOperationsExecutor;

    @Autowired
    public DiffWriterImpl(
        final MigrationReportingPersistenceService migrationReportingPersistenceService,
        @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor businessOperationsExecutor
    ) {
        this.migrationReportingPersistenceService = migrationReportingPersistenceService;
        this.businessOperationsExecutor = businessOperationsExecutor;
    }

    @Override
    public <T> CompletableFuture<Void> writeDiff(String tenantId, MigrationReportingEntityType entityType,
        String baseReportPath, List<T> diffList, MigrationReportSerializerProvider serializerProvider) {
        // For base path "r" and an entity type whose string form is "T", this is "r/T/diff_" plus
        // the current UTC epoch millis and a random UUID, e.g. "r/T/diff_1234_<uuid>". Each call
        // gets its own file under the shared prefix.
        String intermediateReportPath =
            buildIntermediateReportPathPrefix(baseReportPath, entityType) + getCurrentUTCtimeInMillis()
                + "_" + UUID.randomUUID();

        // Serialization runs on the executor rather than the caller's thread, so the caller gets
        // the future back before any row is written.
        return CompletableFuture.supplyAsync(() -> {
                ObjectWriter objectWriter = serializerProvider.getObjectWriter(WITHOUT_HEADER);
                // On return, the resources close in reverse order: the SequenceWriter closes first
                // and flushes its buffered output into the byte stream. Closing a
                // ByteArrayOutputStream does not clear its contents, so the next stage can still
                // call toByteArray on it.
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                     SequenceWriter writer = objectWriter.writeValues(outputStream)) {

                    // An empty list writes no rows, but the resulting empty content is still
                    // persisted as a diff file.
                    for (T diff : diffList) {
                        writer.write(diff);
                    }
                    return outputStream;
                } catch (Exception e) {
                    // The lambda cannot throw checked Jackson or IO exceptions, so they are
                    // wrapped to fail the future.
                    throw new CompletionException(e);
                }
            }, businessOperationsExecutor)
            .thenComposeAsync(outputStream -> migrationReportingPersistenceService.write(intermediateReportPath,
                outputStream.toByteArray()), businessOperationsExecutor)
            .thenAccept(
                ignored -> log.info("Diff written successfully to {} for tenant {}", intermediateReportPath, tenantId))
            .exceptionally(e -> {
                // This handler sees failures from serialization, the write and logging. Throwing
                // here makes the returned future fail with this wrapped exception instead of a
                // value.
                throw new MigrationReportGenerationException("Error while persisting Diff report " + intermediateReportPath,
                    ExceptionUtils.cleanse(e));
            });
    }

    @Override
    public CompletableFuture<String> writeFinalReport(final MigrationReportingEntityType entityType,
        final String baseReportPath, final MigrationReportSerializerProvider csvSerializer) {
        // For base path "r" and entity type string "T" this is "r/T/final_report.csv". It sits in
        // the same folder as the diff files but does not begin with the "diff_" prefix.
        String finalReportPath = buildFinalReportPath(baseReportPath, entityType);
        // writeDiff builds its file names from the same prefix, so both methods must receive the
        // same base path and entity type for their files to line up.
        String intermediateReportPathPrefix = buildIntermediateReportPathPrefix(baseReportPath, entityType);

        return CompletableFuture.supplyAsync(() -> {
                try {
                    return getReportHeader(csvSerializer);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }, businessOperationsExecutor)
            .thenComposeAsync(reportHeader -> migrationReportingPersistenceService.persistFinalReport(
                reportHeader.getBytes(StandardCharsets.UTF_8), intermediateReportPathPrefix, finalReportPath), businessOperationsExecutor)
            .thenApply(ignore -> {
                // The future completes with the final path, so callers learn where the report was
                // stored.
                log.info("Final Report written successfully in path {}", finalReportPath);
                return finalReportPath;
            })
            .exceptionally(e -> {
                throw new MigrationReportGenerationException(
                    "Error while generating header and writing final report for reporting path:" + finalReportPath,
                    ExceptionUtils.cleanse(e));
            });
    }

    /**
     * The header-enabled writer is asked to serialize a null value, and the resulting string is
     * used as the header text.
     */
    private String getReportHeader(final MigrationReportSerializerProvider csvSerializer) throws JsonProcessingException {
        ObjectWriter objectWriter = csvSerializer.getObjectWriter(WITH_HEADER);
        return objectWriter.writeValueAsString(null);
    }

    private String buildIntermediateReportPathPrefix(@Nonnull final String baseReportPath,
        @Nonnull final MigrationReportingEntityType resourceType) {
        return baseReportPath + PATH_SEPARATOR + resourceType + PATH_SEPARATOR + FILE_NAME_PREFIX;
    }

    private String buildFinalReportPath(@Nonnull final String baseReportPath,
        @Nonnull final MigrationReportingEntityType resourceType) {
        return baseReportPath + PATH_SEPARATOR + resourceType + PATH_SEPARATOR + FINAL_REPORT_NAME;
    }

    private long getCurrentUTCtimeInMillis() {
        // Reads the UTC wall clock and converts it back at offset UTC, giving epoch milliseconds,
        // e.g. 1970-01-01T00:00:01 gives 1000.
        return LocalDateTime.now(Clock.systemUTC()).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

}
