package com.vmware.vidm.audit.generation;

import jakarta.annotation.Nullable;

import java.sql.Timestamp;

/**
 *
 * This structure provides means to get the timestamp of an entity
 *
 */
public interface TimestampedAuditableObject {
    /**
     * Copied onto CREATE and UPDATE audits. A null timestamp leaves the audit's timestamp null.
     */
    @Nullable
    Timestamp getTimestamp();
}
