/*
 * Holds a run's payload: the target system and the SFTP details. It is not an entity; the run
 * entity stores it whole through JpaMigrationPayloadConverter. Its getters carry @JsonDeserialize
 * so Jackson can rebuild the interface-typed properties as their Db classes, and the copy
 * constructor turns any MigrationPayload into that all-Db form.
 */
package com.vmware.vidm.migration.datastore.entity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vidm.migration.datastore.converter.JpaMigrationSystemDetailsConverter;
import com.vmware.vidm.migration.datastore.converter.JpaSftpDetailsConverter;
import com.vmware.vidm.migration.datastore.deserializer.MigrationSystemDetailsDeserializer;
import com.vmware.vidm.migration.datastore.deserializer.SftpDetailsDeserializer;
import com.vmware.vidm.migration.datastore.model.MigrationPayload;
import com.vmware.vidm.migration.datastore.model.MigrationSystemDetails;
import com.vmware.vidm.migration.datastore.model.SftpDetails;

import jakarta.persistence.Convert;

public class MigrationPayloadDb implements MigrationPayload {

    private MigrationSystemDetails targetSystem;
    private SftpDetails sftpDetails;

    public MigrationPayloadDb() {
    }


    /**
     * Keeps the given objects as they are, with no conversion, so the fields may hold non-Db
     * implementations.
     */
    public MigrationPayloadDb(MigrationSystemDetails targetSystem, SftpDetails sftpDetails) {
        this.targetSystem = targetSystem;
        this.sftpDetails = sftpDetails;
    }

    /**
     * Wraps each non-null part in its Db class and leaves null parts null; MigrationRunDb relies
     * on this to turn any MigrationPayload into the MigrationPayloadDb its setter casts to.
     */
    public MigrationPayloadDb(MigrationPayload payload) {
        this.targetSystem = payload.getTargetSystem() != null ? new MigrationSystemDetailsDb(payload.getTargetSystem()) : null;
        this.sftpDetails = payload.getSftpDetails() != null ? new SftpDetailsDb(payload.getSftpDetails()) : null;
    }

    @Override
    @Convert(converter = JpaMigrationSystemDetailsConverter.class)
    @JsonDeserialize(using = MigrationSystemDetailsDeserializer.class)
    public MigrationSystemDetails getTargetSystem() {
        return targetSystem;
    }

    /**
     * Accepts any implementation unchanged; only the copy constructor converts to the Db class.
     */
    public void setTargetSystem(MigrationSystemDetails targetSystem) {
        this.targetSystem = targetSystem;
    }

    /**
     * Same pattern as targetSystem, with SftpDetailsDb as the concrete class read back.
     */
    @Override
    @Convert(converter = JpaSftpDetailsConverter.class)
    @JsonDeserialize(using = SftpDetailsDeserializer.class)
    public SftpDetails getSftpDetails() {
        return sftpDetails;
    }

    public void setSftpDetails(SftpDetails sftpDetails) {
        this.sftpDetails = sftpDetails;
    }
}
