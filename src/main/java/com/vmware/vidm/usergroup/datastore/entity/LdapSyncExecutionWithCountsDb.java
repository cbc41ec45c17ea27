/*
 * Holds one sync execution together with six counters of users and groups added, updated and
 * removed. The class carries no @Entity, @Table or generator annotation, so its id is never
 * generated here and must be supplied. The all-arguments constructor fills every field in one
 * call; the rest are plain accessors. Its fields and column annotations follow
 * LdapSyncExecutionDb, except that lastUpdated is absent and the enum getters carry no @Enumerated
 * annotation.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionWithCounts;
import com.vmware.vidm.usergroup.model.broker.connector.SyncExecutionMethod;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;

import java.time.LocalDateTime;
import java.util.UUID;

public class LdapSyncExecutionWithCountsDb implements LdapSyncExecutionWithCounts {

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
    /**
     * Counters for users added, updated and removed; as Long wrappers any of them can be null when
     * not supplied.
     */
    private Long userAdd;
    private Long userUpdate;
    private Long userRemove;
    /**
     * Counters for groups added, updated and removed, with the same nullability as the user
     * counters.
     */
    private Long groupAdd;
    private Long groupUpdate;
    private Long groupRemove;
    private SyncExecutionMethod syncExecutionMethod;

    public LdapSyncExecutionWithCountsDb() {

    }

    /**
     * Arguments must come in exactly this order; several neighbours share a type, six Longs in a
     * row and two LocalDateTimes, so a swapped pair compiles and lands in the wrong field, e.g.
     * passing groupAdd where userAdd belongs stores the group count as userAdd.
     */
    public LdapSyncExecutionWithCountsDb(Integer internalId,
                                         UUID syncExecutionUuid,
                                         Integer directoryConfigId,
                                         LdapSyncExecutionType status,
                                         LocalDateTime syncStartTime,
                                         LocalDateTime syncEndTime,
                                         String syncResultMessageKey,
                                         String[] keyArgs,
                                         Boolean isSuccess,
                                         Long numAlerts,
                                         Long userAdd,
                                         Long userUpdate,
                                         Long userRemove,
                                         Long groupAdd,
                                         Long groupUpdate,
                                         Long groupRemove,
                                         SyncExecutionMethod syncExecutionMethod) {
        this.internalId = internalId;
        this.syncExecutionUuid = syncExecutionUuid;
        this.directoryConfigId = directoryConfigId;
        this.status = status;
        this.syncStartTime = syncStartTime;
        this.syncEndTime = syncEndTime;
        this.syncResultMessageKey = syncResultMessageKey;
        // The caller's array is kept by reference, not copied.
        this.keyArgs = keyArgs;
        this.isSuccess = isSuccess;
        this.numAlerts = numAlerts;
        this.userAdd = userAdd;
        this.userUpdate = userUpdate;
        this.userRemove = userRemove;
        this.groupAdd = groupAdd;
        this.groupUpdate = groupUpdate;
        this.groupRemove = groupRemove;
        this.syncExecutionMethod = syncExecutionMethod;
    }

    @Override
    @Id
    @Column(name = "id", nullable = false, updatable = false)
    @SuppressAudit
    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer id) {
        this.internalId = id;
    }

    /**
     * updatable = false matches the UUID mapping of LdapSyncExecutionDb.
     */
    @Column(updatable = false)
    public UUID getSyncExecutionUuid() {
        return syncExecutionUuid;
    }

    public void setSyncExecutionUuid(UUID syncExecutionUuid) {
        this.syncExecutionUuid = syncExecutionUuid;
    }

    /**
     * The same nullable directory config reference as in LdapSyncExecutionDb; callers must allow
     * null.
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
     * Returns the stored array itself, so a caller changing its elements changes this object's key
     * arguments.
     */
    public String[] getKeyArgs() {
        return keyArgs;
    }

    /**
     * Declared by LdapSyncExecutionWithCounts; the array is stored without copying.
     */
    @Override
    public void setKeyArgs(String[] keyArgs) {
        this.keyArgs = keyArgs;
    }

    /**
     * Explicit column name isSuccess as in LdapSyncExecutionDb; the Boolean wrapper may be null,
     * so check it before unboxing.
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
     * No relation among the counters is enforced: userAdd 5 and userRemove 5 are both kept as 5,
     * not netted to zero.
     */
    public Long getUserAdd() {
        return userAdd;
    }

    public void setUserAdd(Long userAdd) {
        this.userAdd = userAdd;
    }

    public Long getUserUpdate() {
        return userUpdate;
    }

    public void setUserUpdate(Long userUpdate) {
        this.userUpdate = userUpdate;
    }

    public Long getUserRemove() {
        return userRemove;
    }

    public void setUserRemove(Long userRemove) {
        this.userRemove = userRemove;
    }

    public Long getGroupAdd() {
        return groupAdd;
    }

    public void setGroupAdd(Long groupAdd) {
        this.groupAdd = groupAdd;
    }

    public Long getGroupUpdate() {
        return groupUpdate;
    }

    public void setGroupUpdate(Long groupUpdate) {
        this.groupUpdate = groupUpdate;
    }

    public Long getGroupRemove() {
        return groupRemove;
    }

    public void setGroupRemove(Long groupRemove) {
        this.groupRemove = groupRemove;
    }

    public SyncExecutionMethod getSyncExecutionMethod() {
        return syncExecutionMethod;
    }

    public void setSyncExecutionMethod(SyncExecutionMethod syncExecutionMethod) {
        this.syncExecutionMethod = syncExecutionMethod;
    }
}
