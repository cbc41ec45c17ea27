/*
 * Maps the same Migration_MigrationRun table as MigrationRunDb, keyed by runId, but exposes only
 * the metaData string column, so the run row's extra data can be read and written on its own.
 */
package com.vmware.vidm.migration.datastore.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.migration.datastore.model.MetaData;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * Meta Data entity DB type
 */
@Auditable
@Entity
@Table(name = "Migration_MigrationRun")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDataDb implements MetaData {

    private UUID runId;
    private String metaData;

    @Override
    @Id
    public UUID getRunId() {
        return runId;
    }

    public void setRunId(UUID runId) {
        this.runId = runId;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
