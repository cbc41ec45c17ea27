/*
 * JPA entity for one row of the UGS_UserGroupMembership table, linking a user id to a group id
 * inside a tenant. The mapping annotations sit on the getters, so the provider reads and writes
 * state through these accessors; internalId comes from a database sequence and tenantId is fixed
 * once inserted.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

/**
 * Ids are drawn from the named sequence starting at 101; allocationSize 51 lets the provider
 * reserve ids in blocks of 51 instead of reading the sequence for every insert.
 */
@Entity
@Table(name = "\"UGS_UserGroupMembership\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_UserGroupMembership_internalId_seq\"", allocationSize = 51, initialValue = 101)
public class UserGroupMembershipDb extends VersionedDb<UserGroupMembershipDb> implements TenantEntity<UserGroupMembershipDb>, UserGroupMembership {

    private Long internalId;

    private String tenantId;

    private Long userId;

    private Long groupId;

    public UserGroupMembershipDb() {
    }

    /**
     * internalId stays null here; the sequence generator fills it when the entity is persisted.
     */
    public UserGroupMembershipDb(String tenantId, Long userId, Long groupId) {
        this.tenantId = tenantId;
        this.userId = userId;
        this.groupId = groupId;
    }

    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getInternalId() {
        return internalId;
    }

    public void setInternalId(Long internalId) {
        this.internalId = internalId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    @Column(updatable = false)
    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Transient
    @SuppressAudit
    public Long getResourceInternalId() {
        return this.getInternalId();
    }
}
