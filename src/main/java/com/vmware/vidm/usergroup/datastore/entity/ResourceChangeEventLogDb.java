/*
 * Records one change event for a provisioning resource: the resource's type and internal id, its
 * tenant, whether it or its parent was deleted, and when the event happened. Every column is
 * marked non-updatable, so a row is effectively write-once. Setter calls on a managed instance
 * after insert are not flushed. Ids come from a database sequence read in blocks.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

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
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

/**
 * Entity representing log of entities changes in order of their events.
 *
 */
@Table(name = "\"UGS_ResourceChangeEventLog\"")
@Entity
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_ResourceChangeEventLog_internalId_seq\"",
                    allocationSize = 51, initialValue = 101)
public class ResourceChangeEventLogDb  implements ResourceChangeEventLog {

    /**
     * Assigned from the idgen sequence on persist. allocationSize 51 lets one sequence call cover
     * up to 51 inserts, so the schema's sequence increment is expected to match it. Ids start at
     * 101.
     */
    private Long internalId;

    private ProvisioningResourceType resourceType;

    private Long resourceInternalId;

    private String tenantId;

    private Boolean parentDeleted;

    private Boolean deleted;

    private LocalDateTime eventDate;

    @Override
    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getInternalId() {
        return internalId;
    }

    public void setInternalId(Long internalId) {
        this.internalId = internalId;
    }

    /**
     * Stored by ordinal position, so inserting or reordering ProvisioningResourceType constants
     * silently changes what existing rows mean. Only appending new constants keeps their meaning.
     */
    @Override
    @Column(updatable = false)
    @Enumerated(EnumType.ORDINAL)
    public ProvisioningResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ProvisioningResourceType provisioningResourceType) {
        this.resourceType = provisioningResourceType;
    }

    /**
     * This is a nullable wrapper, since the column has no non-null rule. Callers that unbox the
     * result must handle null.
     */
    @Column(updatable = false)
    public Boolean isParentDeleted() {
        return parentDeleted;
    }

    public void setParentDeleted(Boolean parentDeleted) {
        this.parentDeleted = parentDeleted;
    }

    @Column(updatable = false)
    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    @Column(updatable = false)
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getEventDate() {
        return eventDate;
    }

    /**
     * This is the only non-null rule in the entity, checked when Bean Validation runs. The event
     * links to its resource by this plain id, not by a JPA relation.
     */
    @Override
    @Column(updatable = false)
    @NotNull
    public Long getResourceInternalId() {
        return resourceInternalId;
    }

    public void setResourceInternalId(Long resourceInternalId) {
        this.resourceInternalId = resourceInternalId;
    }

    public void setEventDate(LocalDateTime eventDate) {
        this.eventDate = eventDate;
    }

    @Column(updatable = false)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

}
