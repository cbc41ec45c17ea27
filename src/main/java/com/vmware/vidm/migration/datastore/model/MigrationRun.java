/*
 * Mutable model of one migration run: its UUID, start and last-modified times, progress
 * percentage, payload, status, and any error type and message. MigrationRunDataService creates,
 * updates and looks up these objects.
 */
package com.vmware.vidm.migration.datastore.model;

import java.time.LocalDateTime;
import java.util.UUID;

public interface MigrationRun {
    UUID getRunId();
    void setRunId(UUID runId);

    LocalDateTime getStartTime();
    void setStartTime(LocalDateTime startTime);

    int getMigrationProgressPercent();
    void setMigrationProgressPercent(int progressPercent);

    LocalDateTime getLastModifiedTime();
    void setLastModifiedTime(LocalDateTime lastModifiedTime);

    MigrationPayload getPayload();
    void setPayload(MigrationPayload payload);

    MigrationStatus getStatus();
    void setStatus(MigrationStatus status);

    MigrationErrorType getErrorType();
    void setErrorType(MigrationErrorType errorType);

    String getErrorMsg();
    void setErrorMsg(String errorMsg);
}
