/*
 * Marks a deleted resource by its internal id and resource type, taking identity, version, tenant
 * and provisioning data from the parent interfaces; withResourceType sets the type and returns the
 * same instance.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.ProvisionedEntity;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Method parameters here count as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
public interface Tombstone extends Identifiable<Tombstone>, Versioned<Tombstone>, TenantEntity<Tombstone>, ProvisionedEntity<Tombstone> {

    Long getInternalId();

    void setInternalId(Long internalId);

    ResourceType getResourceType();

    void setResourceType(ResourceType resourceType);

    default Tombstone withResourceType(ResourceType resourceType) {
        setResourceType(resourceType);
        return this;
    }
}
