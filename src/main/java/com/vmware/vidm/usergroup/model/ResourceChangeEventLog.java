/*
 * Records one change event for a tenant's resource: which resource, by type and internal id, when
 * the change happened, and whether the resource or its parent was deleted.
 */
package com.vmware.vidm.usergroup.model;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

/**
 * The tenant type parameter is this interface itself, so withTenantId returns
 * ResourceChangeEventLog.
 */
public interface ResourceChangeEventLog extends TenantEntity<ResourceChangeEventLog> {

    Long getInternalId();

    void setInternalId(Long internalId);

    @NotNull
    ProvisioningResourceType getResourceType();

    void setResourceType(ProvisioningResourceType resourceType);

    /**
     * Boxed Boolean flags marked NotNull, so bean validation fails until a value is set.
     */
    @NotNull
    Boolean isParentDeleted();

    void setParentDeleted(Boolean parentDeleted);

    @NotNull
    Boolean isDeleted();

    void setDeleted(Boolean deleted);

    @NotNull
    LocalDateTime getEventDate();

    @NotNull
    Long getResourceInternalId();

    void setResourceInternalId(Long resourceInternalId);

    void setEventDate(LocalDateTime eventDate);

    /**
     * These with-methods return the interface type rather than an implementing class. None exists
     * for the internal id, which can be set only through setInternalId.
     */
    default ResourceChangeEventLog withResourceType(ProvisioningResourceType resourceType) {
        setResourceType(resourceType);
        return this;
    }

    default ResourceChangeEventLog withResourceInternalId(Long resourceInternalId) {
        setResourceInternalId(resourceInternalId);
        return this;
    }

    default ResourceChangeEventLog withParentDeleted(Boolean parentDeleted) {
        setParentDeleted(parentDeleted);
        return this;
    }

    default ResourceChangeEventLog withDeleted(Boolean deleted) {
        setDeleted(deleted);
        return this;
    }

    default ResourceChangeEventLog withEventDate(LocalDateTime eventDate) {
        setEventDate(eventDate);
        return this;
    }

}
