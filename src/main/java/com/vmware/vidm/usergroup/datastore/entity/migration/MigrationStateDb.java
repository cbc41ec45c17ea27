/*
 * Maps one row of the UGS_MigrationState table to the MigrationState model: a migration's status
 * for a tenant and target system, plus its history of state transitions. It also inherits whatever
 * VersionedDb adds. The mapping annotations sit on the getters, so JPA reads and writes each
 * property through its getter and setter.
 */
package com.vmware.vidm.usergroup.datastore.entity.migration;

import com.vmware.vidm.usergroup.datastore.converters.MigrationStateTransitionHistoryConverter;
import com.vmware.vidm.usergroup.datastore.entity.VersionedDb;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStateTransitionHistory;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;

import jakarta.annotation.Nonnull;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

@Entity
@Table(name = "\"UGS_MigrationState\"")
public class MigrationStateDb extends VersionedDb<MigrationState> implements MigrationState {

    private UUID id;
    private String tenantId;
    private String targetSystemName;
    private MigrationStatus status;
    private MigrationStateTransitionHistory history;

    /**
     * No generator is declared, so the caller must assign the UUID before persisting, and the
     * column rejects null.
     */
    @Override
    @Id
    @Column(nullable = false)
    @Nonnull
    public UUID getId() {
        return id;
    }

    public void setId(final UUID id) {
        this.id = id;
    }

    /**
     * Required and fixed at insert; a later change through the setter is not written by an update,
     * and the same holds for targetSystemName.
     */
    @Column(nullable = false, updatable = false)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    @Column(nullable = false, updatable = false)
    public String getTargetSystemName() {
        return this.targetSystemName;
    }

    public void setTargetSystemName(final String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    /**
     * Stored as the constant's name, so reordering MigrationStatus constants has no effect.
     * Renaming a constant leaves rows that hold the old name unable to map back to an enum value.
     */
    @Enumerated(EnumType.STRING)
    public MigrationStatus getStatus() {
        return this.status;
    }

    public void setStatus(final MigrationStatus status) {
        this.status = status;
    }


    /**
     * The whole history is kept in one column, converted to and from the object by
     * MigrationStateTransitionHistoryConverter.
     */
    @Convert(converter = MigrationStateTransitionHistoryConverter.class)
    public MigrationStateTransitionHistory getHistory() {
        return history;
    }

    public void setHistory(final MigrationStateTransitionHistory migrationStateTransitionHistory) {
        this.history = migrationStateTransitionHistory;
    }
}
