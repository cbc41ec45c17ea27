/*
 * Maps one row of the quoted UGS_LDAP_SyncExecution table as a JPA entity. The mapping annotations
 * sit on the getters, so JPA reads and writes values through these accessors. Each getter and
 * setter reads or writes one field directly with no checks, so nulls pass straight through. Ids
 * come from the class's named sequence generator, and the UUID column is left out of updates so it
 * keeps its insert-time value.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType;
import com.vmware.vidm.usergroup.model.broker.connector.SyncExecutionMethod;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * datastore exchange object
 */

@Entity
@Table(name = "\"UGS_LDAP_SyncExecution\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_LDAP_SyncExecution_id_seq\"",
                   initialValue = 101, allocationSize = 51)
public class LdapSyncExecutionDb implements LdapSyncExecution {

    /**
     * Null on a new instance until the sequence generator assigns it on persist; the mapping keeps
     * it out of updates after insert.
     */
    private Integer internalId;
    private UUID syncExecutionUuid;
    private Integer directoryConfigId;
    private LdapSyncExecutionType status;
    private LocalDateTime syncStartTime;
    private LocalDateTime syncEndTime;
    private String syncResultMessageKey;
    private String[] keyArgs;
    private Boolean isSuccess;
    private Long numAlerts;
    private SyncExecutionMethod syncExecutionMethod;
    private LocalDateTime lastUpdated;

    //Hibernate requirement: default constructors
    public LdapSyncExecutionDb() {

    }

    /**
     * The idgen generator declared on the class takes ids from the quoted sequence starting at
     * 101; with allocationSize 51 Hibernate reserves up to 51 ids per sequence fetch, so the
     * database sequence's increment has to agree with 51.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Column(name = "id", nullable = false, updatable = false)
    @SuppressAudit
    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer id) {
        this.internalId = id;
    }

    /**
     * updatable = false keeps this column out of SQL UPDATE statements, so a UUID changed after
     * insert is not written back; the getter is declared by LdapSyncExecution.
     */
    @Override
    @Column(updatable = false)
    public UUID getSyncExecutionUuid() {
        return syncExecutionUuid;
    }

    public void setSyncExecutionUuid(UUID syncExecutionUuid) {
        this.syncExecutionUuid = syncExecutionUuid;
    }

    /**
     * Marked nullable, so an execution may carry no directory config id and callers must handle
     * null; the annotation names the id column of the quoted directory config table as the
     * referenced key.
     */
    @JoinColumn(name = "directoryConfigId",
                table = "\"UGS_LDAP_Directory_config\"",
                referencedColumnName = "id",
                updatable = false)
    @Nullable
    public Integer getDirectoryConfigId() {
        return directoryConfigId;
    }

    public void setDirectoryConfigId(Integer directoryConfigId) {
        this.directoryConfigId = directoryConfigId;
    }

    /**
     * Stored as the constant's name, so renaming an LdapSyncExecutionType constant leaves existing
     * rows that no longer map to it, while reordering constants changes nothing stored.
     */
    @Enumerated(EnumType.STRING)
    public LdapSyncExecutionType getStatus() {
        return status;
    }

    public void setStatus(LdapSyncExecutionType status) {
        this.status = status;
    }

    public LocalDateTime getSyncStartTime() {
        return syncStartTime;
    }

    public void setSyncStartTime(LocalDateTime syncStartTime) {
        this.syncStartTime = syncStartTime;
    }

    public LocalDateTime getSyncEndTime() {
        return syncEndTime;
    }

    public void setSyncEndTime(LocalDateTime syncEndTime) {
        this.syncEndTime = syncEndTime;
    }

    public String getSyncResultMessageKey() {
        return syncResultMessageKey;
    }

    public void setSyncResultMessageKey(String syncResultMessageKey) {
        this.syncResultMessageKey = syncResultMessageKey;
    }

    /**
     * The getter returns the stored array itself and the setter keeps the caller's array, so
     * changing an element through either side changes this entity's key arguments.
     */
    public String[] getKeyArgs() {
        return keyArgs;
    }

    public void setKeyArgs(String[] keyArgs) {
        this.keyArgs = keyArgs;
    }

    /**
     * The column name isSuccess is given explicitly, and the setter that pairs with it is
     * setSuccess; as a Boolean wrapper the value can be null, so check it before unboxing.
     */
    @Column(name = "isSuccess")
    public Boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(Boolean success) {
        isSuccess = success;
    }

    public Long getNumAlerts() {
        return numAlerts;
    }

    public void setNumAlerts(Long numAlerts) {
        this.numAlerts = numAlerts;
    }

    /**
     * Also stored by constant name, so the same rule holds: renaming a SyncExecutionMethod
     * constant breaks existing rows, reordering does not.
     */
    @Enumerated(EnumType.STRING)
    public SyncExecutionMethod getSyncExecutionMethod() {
        return syncExecutionMethod;
    }

    public void setSyncExecutionMethod(SyncExecutionMethod syncExecutionMethod) {
        this.syncExecutionMethod = syncExecutionMethod;
    }

    /**
     * LdapSyncExecutionWithCountsDb has no matching field, so this timestamp exists only on this
     * entity.
     */
    public LocalDateTime getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(LocalDateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
