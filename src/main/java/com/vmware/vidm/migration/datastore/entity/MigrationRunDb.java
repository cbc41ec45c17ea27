/*
 * Maps one migration run row: id, timing, progress, status, error details and a payload held in a
 * single converted column. Timestamps go through JpaLocalDateTimeConverter and the enums are
 * stored by name. The copy constructor turns any MigrationRun into this entity, and the with*
 * methods stamp current UTC times in place and return this, so a call can feed straight into a
 * save.
 */
package com.vmware.vidm.migration.datastore.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.migration.datastore.converter.JpaMigrationPayloadConverter;
import com.vmware.vidm.migration.datastore.deserializer.MigrationPayloadDeserializer;
import com.vmware.vidm.migration.datastore.model.MigrationErrorType;
import com.vmware.vidm.migration.datastore.model.MigrationPayload;
import com.vmware.vidm.migration.datastore.model.MigrationRun;
import com.vmware.vidm.migration.datastore.model.MigrationStatus;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * The table name is the same one MetaDataDb maps, so both entities read and write the same rows
 * keyed by runId.
 */
@Auditable
@Entity
@Table(name = "Migration_MigrationRun")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationRunDb implements MigrationRun {
    private UUID runId;
    private LocalDateTime startTime;
    /**
     * Plain int with no range check in this class, so it defaults to 0 and never holds null.
     */
    private int migrationProgressPercent;
    private LocalDateTime lastModifiedTime;
    /**
     * Declared as the Db class while the getter and setter use the interface; setPayload casts to
     * keep this field concrete.
     */
    private MigrationPayloadDb payload;
    private MigrationStatus status;
    private MigrationErrorType errorType;
    private String errorMsg;

    public MigrationRunDb() {
    }

    /**
     * Copies scalars directly but rebuilds the payload as MigrationPayloadDb, leaving it null when
     * absent, so the field always has the Db type.
     */
    public MigrationRunDb(MigrationRun migrationRun) {
        this.runId = migrationRun.getRunId();
        this.startTime = migrationRun.getStartTime();
        this.migrationProgressPercent = migrationRun.getMigrationProgressPercent();
        this.lastModifiedTime = migrationRun.getLastModifiedTime();
        this.payload = migrationRun.getPayload() != null ? new MigrationPayloadDb(migrationRun.getPayload()) : null;
        this.status = migrationRun.getStatus();
        this.errorType = migrationRun.getErrorType();
        this.errorMsg = migrationRun.getErrorMsg();
    }

    @Override
    @Id
    public UUID getRunId() {
        return runId;
    }

    public void setRunId(UUID runId) {
        this.runId = runId;
    }

    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    @Override
    public int getMigrationProgressPercent() {
        return migrationProgressPercent;
    }

    public void setMigrationProgressPercent(int migrationProgressPercent) {
        this.migrationProgressPercent = migrationProgressPercent;
    }

    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(LocalDateTime lastModified) {
        this.lastModifiedTime = lastModified;
    }

    /**
     * Stored as one converted column; read back from JSON through MigrationPayloadDeserializer so
     * the interface property becomes MigrationPayloadDb.
     */
    @Override
    @Convert(converter = JpaMigrationPayloadConverter.class)
    @JsonDeserialize(using = MigrationPayloadDeserializer.class)
    public MigrationPayload getPayload() {
        return payload;
    }

    /**
     * The argument must be null or a MigrationPayloadDb; any other MigrationPayload causes a
     * ClassCastException here. Use the copy constructor of MigrationPayloadDb to convert.
     */
    public void setPayload(MigrationPayload payload) {
        this.payload = (MigrationPayloadDb) payload;
    }

    /**
     * EnumType.STRING stores the constant's name, so reordering constants keeps stored rows valid
     * but renaming one does not.
     */
    @Override
    @Enumerated(EnumType.STRING)
    public MigrationStatus getStatus() {
        return status;
    }

    public void setStatus(MigrationStatus status) {
        this.status = status;
    }

    @Override
    @Enumerated(EnumType.STRING)
    public MigrationErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(MigrationErrorType errorType) {
        this.errorType = errorType;
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    // sets startTime and lastModifiedTime to the same current UTC value
    public MigrationRunDb withStartTime() {
        // One clock read feeds both setters so the two fields are exactly equal; LocalDateTime
        // drops the zone, so readers must treat the stored value as UTC.
        LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
        this.setStartTime(localDateTime);
        this.setLastModifiedTime(localDateTime);
        return this;
    }

    public MigrationRunDb withLastModifiedTime() {
        // Called by updateMigrationRun just before saving; it leaves startTime alone and mutates
        // this instance, returning it for chaining.
        LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
        this.setLastModifiedTime(localDateTime);
        return this;
    }
}
