/*
 * Maps one row of the UGS_ProvisioningState table to the ProvisioningStateDetails model. A row
 * holds a tenant's resource under a provisioning config, its id in the target, desired and current
 * hashes, several timestamps and the internal ids of linked user and group provisioning states.
 * @Id on a getter puts the entity in property access, so the persisted columns are those described
 * by the getters. Getters marked @Transient carry in-memory values only (three UUIDs and the last
 * error), which are not stored and are null after a load. The constructors build an instance from
 * any ProvisioningState model, while JPA uses the no-argument one when loading rows.
 */
package com.vmware.vidm.usergroup.datastore.entity.provisioning;

import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;
import java.util.UUID;

@Table(name = "\"UGS_ProvisioningState\"")
@Entity
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_ProvisioningState_internalId_seq\"", allocationSize = 51, initialValue = 101)
public class ProvisioningStateDb implements ProvisioningStateDetails {

    private Long internalId;

    private String tenantId;

    private Long resourceInternalId;

    private ProvisioningResourceType resourceType;

    private Integer configId;

    private String resourceIdInTarget;

    private Long userProvStateInternalId;

    private Long groupProvStateInternalId;

    private String desiredHash;

    @Column(updatable = false)
    private String currentHash;

    @Column(updatable = false)
    private LocalDateTime resourceCreateTime;

    @Column(updatable = false)
    private LocalDateTime resourceUpdateTime;

    // Db generated only
    private LocalDateTime createdDate;

    private LocalDateTime desiredHashUpdateTime;

    @Column(updatable = false)
    private LocalDateTime publisherProcessedTime;

    private String displayName;

    private UUID resourceId;

    private UUID userProvStateId;

    private UUID groupProvStateId;

    private ProvisioningStateLastError provisioningStateLastError;

    /**
     * Not persisted: the last error is attached in memory only and stays null on a freshly loaded
     * row until it is set.
     */
    @Transient
    public ProvisioningStateLastError getProvisioningStateLastError() {
        return provisioningStateLastError;
    }

    public void setProvisioningStateLastError(ProvisioningStateLastError provisioningStateLastError) {
        this.provisioningStateLastError = provisioningStateLastError;
    }

    /**
     * Required by JPA to create instances when loading rows; every field starts as null.
     */
    public ProvisioningStateDb() {
    }

    /**
     * Copies all sixteen values that ProvisioningState exposes, including internalId and
     * createdDate, and attaches the given resource UUID. The user and group UUIDs and the last
     * error are left null.
     */
    public ProvisioningStateDb(final ProvisioningState provisioningState, UUID resourceId) {
        this.internalId = provisioningState.getInternalId();
        this.tenantId = provisioningState.getTenantId();
        this.resourceInternalId = provisioningState.getResourceInternalId();
        this.resourceType = provisioningState.getResourceType();
        this.configId = provisioningState.getConfigId();
        this.resourceIdInTarget = provisioningState.getResourceIdInTarget();
        this.userProvStateInternalId = provisioningState.getUserProvStateInternalId();
        this.groupProvStateInternalId = provisioningState.getGroupProvStateInternalId();
        this.desiredHash = provisioningState.getDesiredHash();
        this.currentHash = provisioningState.getCurrentHash();
        this.resourceCreateTime = provisioningState.getResourceCreateTime();
        this.resourceUpdateTime = provisioningState.getResourceUpdateTime();
        this.createdDate = provisioningState.getCreatedDate();
        this.desiredHashUpdateTime = provisioningState.getDesiredHashUpdateTime();
        this.publisherProcessedTime = provisioningState.getPublisherProcessedTime();
        this.displayName = provisioningState.getDisplayName();
        this.resourceId = resourceId;
    }

    /**
     * Builds a state that refers to user and group resources by UUID. The delegated call leaves
     * resourceId null, and then the two UUIDs are set. For example, passing (state, u, g) yields
     * resourceId null, userProvStateId u and groupProvStateId g.
     */
    public ProvisioningStateDb(final ProvisioningState provisioningState, UUID userResourceId, UUID groupResourceId) {
        this(provisioningState, null);
        this.userProvStateId = userResourceId;
        this.groupProvStateId = groupResourceId;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Assigned from the idgen sequence on persist and never rewritten by an update.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Column(updatable = false)
    public Long getInternalId() {
        return internalId;
    }

    public void setInternalId(final Long internalId) {
        this.internalId = internalId;
    }

    @Override
    public Long getResourceInternalId() {
        return resourceInternalId;
    }

    public void setResourceInternalId(final Long resourceInternalId) {
        this.resourceInternalId = resourceInternalId;
    }

    /**
     * Stored as the constant's ordinal, so inserting or reordering ProvisioningResourceType
     * constants changes what existing rows mean; only appending constants at the end keeps them
     * intact. The value is fixed at insert.
     */
    @Column(updatable = false)
    @Enumerated(EnumType.ORDINAL)
    @Override
    public ProvisioningResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(final ProvisioningResourceType resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public Integer getConfigId() {
        return configId;
    }

    public void setConfigId(final Integer configId) {
        this.configId = configId;
    }

    @Nullable
    @Override
    public String getResourceIdInTarget() {
        return resourceIdInTarget;
    }

    public void setResourceIdInTarget(final String resourceIdInTarget) {
        this.resourceIdInTarget = resourceIdInTarget;
    }

    @Nullable
    @Override
    public Long getUserProvStateInternalId() {
        return userProvStateInternalId;
    }

    public void setUserProvStateInternalId(final Long userProvStateInternalId) {
        this.userProvStateInternalId = userProvStateInternalId;
    }

    @Nullable
    @Override
    public Long getGroupProvStateInternalId() {
        return groupProvStateInternalId;
    }

    public void setGroupProvStateInternalId(final Long groupProvStateInternalId) {
        this.groupProvStateInternalId = groupProvStateInternalId;
    }

    @Nullable
    @Override
    public String getDesiredHash() {
        return desiredHash;
    }

    public void setDesiredHash(final String desiredHash) {
        this.desiredHash = desiredHash;
    }

    @Nullable
    @Override
    public String getCurrentHash() {
        return currentHash;
    }

    public void setCurrentHash(final String currentHash) {
        this.currentHash = currentHash;
    }

    /**
     * Each time column passes through JpaLocalDateTimeConverter on read and write, and this one is
     * declared nullable.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Nullable
    @Override
    public LocalDateTime getResourceCreateTime() {
        return resourceCreateTime;
    }

    public void setResourceCreateTime(final LocalDateTime resourceCreateTime) {
        this.resourceCreateTime = resourceCreateTime;
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Nullable
    @Override
    public LocalDateTime getResourceUpdateTime() {
        return resourceUpdateTime;
    }

    public void setResourceUpdateTime(final LocalDateTime resourceUpdateTime) {
        this.resourceUpdateTime = resourceUpdateTime;
    }

    /**
     * Excluded from INSERT and UPDATE, so the stored value comes only from the database. A value
     * set here or copied in by a constructor is never written to the row.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Column(updatable = false, insertable = false)
    @Override
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(final LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Nullable
    @Override
    public LocalDateTime getDesiredHashUpdateTime() {
        return desiredHashUpdateTime;
    }

    public void setDesiredHashUpdateTime(final LocalDateTime desiredHashUpdateTime) {
        this.desiredHashUpdateTime = desiredHashUpdateTime;
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Nullable
    @Override
    public LocalDateTime getPublisherProcessedTime() {
        return publisherProcessedTime;
    }

    /**
     * Package-private, so only code in this package can set this value directly; the copy
     * constructor fills it as well.
     */
    void setPublisherProcessedTime(final LocalDateTime publisherProcessedTime) {
        this.publisherProcessedTime = publisherProcessedTime;
    }

    @Nullable
    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * Not stored: JPA ignores this property, so the UUID is only what a constructor or the setter
     * put in memory.
     */
    @Transient
    public UUID getResourceId() {
        return resourceId;
    }

    public void setResourceId(final UUID resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Filled by the three-argument constructor; because it is not stored, it is null after a load.
     */
    @Transient
    @Nullable
    public UUID getUserProvStateId() {
        return userProvStateId;
    }

    public void setUserProvStateId(UUID userProvStateId) {
        this.userProvStateId = userProvStateId;
    }

    /**
     * Paired with userProvStateId: both are filled together by the three-argument constructor, and
     * neither is stored.
     */
    @Transient
    @Nullable
    public UUID getGroupProvStateId() {
        return groupProvStateId;
    }

    public void setGroupProvStateId(UUID groupProvStateId) {
        this.groupProvStateId = groupProvStateId;
    }
}
