package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.business.Tombstone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Records a removed user or group of a tenant by its external id, so that a later sync or
 * provisioning run knows it was deleted. Ids come from a database sequence that starts at 101 and
 * hands out blocks of 51.
 */
@Entity
@Table(name = "\"UGS_Tombstone\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_Tombstone_internalId_seq\"", allocationSize = 51, initialValue = 101)
public class TombstoneDb extends VersionedDb<Tombstone> implements Tombstone {

    private Long internalId;
    private UUID id;
    private String tenantId;
    private ResourceType resourceType;
    private String externalId;

    @Override
    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(Long internalId) {
        this.internalId = internalId;
    }

    /**
     * The id of the removed user or group.
     */
    @Override
    @Column(updatable = false)
    public UUID getId() {
        return id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    @Column(updatable = false)
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Stored by ordinal position, like the other resource type columns.
     */
    @Override
    @Enumerated(EnumType.ORDINAL)
    public ResourceType getResourceType() {
        return resourceType;
    }

    @Override
    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /*
     * The with methods below are narrowed to TombstoneDb, so a builder chain that starts with
     * new TombstoneDb() can be saved as the entity.
     */

    @Override
    public TombstoneDb withId(UUID id) {
        setId(id);
        return this;
    }

    @Override
    public TombstoneDb withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    @Override
    public TombstoneDb withResourceType(ResourceType resourceType) {
        setResourceType(resourceType);
        return this;
    }

    @Override
    public TombstoneDb withExternalId(String externalId) {
        setExternalId(externalId);
        return this;
    }

    @Override
    public TombstoneDb withCreatedDate(LocalDateTime createdDate) {
        setCreatedDate(createdDate);
        return this;
    }

    @Override
    public TombstoneDb withLastModifiedDate(LocalDateTime modifiedDate) {
        setLastModifiedDate(modifiedDate);
        return this;
    }

    @Override
    public String toString() {
        return "TombstoneDb{"
                + "internalId=" + internalId
                + ", id=" + id
                + ", tenantId='" + tenantId + '\''
                + ", resourceType=" + resourceType
                + ", externalId='" + externalId + '\''
                + '}';
    }
}
