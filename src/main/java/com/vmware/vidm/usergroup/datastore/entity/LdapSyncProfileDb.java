/*
 * Maps one row of the quoted UGS_LDAP_SyncProfile table: a tenant's sync profile with a UUID, a
 * provider id, a schedule string and a result string. It extends VersionedDb typed on
 * LdapSyncProfile, so whatever that parent declares also applies to each profile. Mapping uses
 * property access through the annotated getters.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncProfile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.UUID;

@Entity
@Table(name = "\"UGS_LDAP_SyncProfile\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"LDAP_Sync_Profile_id_seq\"",
                   initialValue = 101, allocationSize = 51)
public class LdapSyncProfileDb extends VersionedDb<LdapSyncProfile> implements LdapSyncProfile {
    private Long idSyncProfile;
    private String tenantId;
    private UUID uuid;
    private Integer syncProviderId;
    private String syncSchedule;
    private String syncResultDb;

    //Hibernate requirement: default constructors
    public LdapSyncProfileDb() {

    }

    /**
     * The Long key lives in a column named idSyncProfile, not id, and is drawn from the
     * LDAP_Sync_Profile_id_seq sequence starting at 101 in blocks of 51; LdapSyncScheduleDb names
     * this same column and holds it in a Long field.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Column(name = "idSyncProfile", nullable = false, updatable = false)
    @SuppressAudit
    public Long getIdSyncProfile() {
        return idSyncProfile;
    }

    public void setIdSyncProfile(Long idSyncProfile) {
        this.idSyncProfile = idSyncProfile;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Declared by LdapSyncProfile; unlike the execution UUID it is not marked updatable = false,
     * so a changed value is written back on update.
     */
    @Override
    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Integer getSyncProviderId() {
        return syncProviderId;
    }

    /**
     * The parameter is named directoryConfigId but the value is stored as syncProviderId.
     */
    public void setSyncProviderId(Integer directoryConfigId) {
        this.syncProviderId = directoryConfigId;
    }

    /**
     * Kept as a free-form string; nothing here parses or checks it.
     */
    public String getSyncSchedule() {
        return syncSchedule;
    }

    public void setSyncSchedule(String syncSchedule) {
        this.syncSchedule = syncSchedule;
    }

    /**
     * A plain string, stored and returned as given.
     */
    public String getSyncResultDb() {
        return syncResultDb;
    }

    public void setSyncResultDb(String syncResultDb) {
        this.syncResultDb = syncResultDb;
    }
}
