/*
 * Maps one row of the quoted UGS_LDAP_SyncSchedule table: a schedule string, a profile type, the
 * next time a sync is due and a flag for service-initiated syncs, linked to a sync profile through
 * the idSyncProfile column. Property access applies through the annotated getters, and ids come
 * from the LDAP_Sync_Schedule_id_seq sequence starting at 101 in blocks of 51.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "\"UGS_LDAP_SyncSchedule\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"LDAP_Sync_Schedule_id_seq\"",
                   initialValue = 101, allocationSize = 51)
public class LdapSyncScheduleDb implements LdapSyncSchedule {

    /**
     * A primitive int, so a new instance reads 0 rather than null until the generator assigns the
     * id on persist.
     */
    private int id;
    private String syncSchedule;
    private String syncProfileType;
    private Long idSyncProfile;
    private LocalDateTime nextSyncTime;
    /**
     * A primitive boolean that defaults to false, so a schedule counts as not service-initiated
     * unless the setter says otherwise.
     */
    private boolean serviceInitiatedSync;

    //Hibernate requirement: default constructors
    public LdapSyncScheduleDb() {

    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Column(name = "id", nullable = false, updatable = false)
    @SuppressAudit
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSyncSchedule() {
        return syncSchedule;
    }

    public void setSyncSchedule(String syncSchedule) {
        this.syncSchedule = syncSchedule;
    }

    public String getSyncProfileType() {
        return syncProfileType;
    }

    public void setSyncProfileType(String syncProfileType) {
        this.syncProfileType = syncProfileType;
    }

    /**
     * Names the idSyncProfile column of UGS_LDAP_SyncProfile, the key column of LdapSyncProfileDb,
     * whose Long type this field matches; a null here means no profile id is set.
     */
    @JoinColumn(name = "idSyncProfile",
                table = "\"UGS_LDAP_SyncProfile\"",
                columnDefinition = "idSyncProfile")
    public Long getIdSyncProfile() {
        return idSyncProfile;
    }

    public void setIdSyncProfile(Long idSyncProfile) {
        this.idSyncProfile = idSyncProfile;
    }

    /**
     * Held as a LocalDateTime, so no zone or offset is stored with the time.
     */
    public LocalDateTime getNextSyncTime() {
        return nextSyncTime;
    }

    public void setNextSyncTime(LocalDateTime nextSyncTime) {
        this.nextSyncTime = nextSyncTime;
    }

    /**
     * The column is named isServiceInitiatedSync explicitly; as a primitive it can never be null.
     */
    @Column(name = "isServiceInitiatedSync")
    public boolean isServiceInitiatedSync() {
        return serviceInitiatedSync;
    }

    public void setServiceInitiatedSync(boolean serviceInitiatedSync) {
        this.serviceInitiatedSync = serviceInitiatedSync;
    }
}
