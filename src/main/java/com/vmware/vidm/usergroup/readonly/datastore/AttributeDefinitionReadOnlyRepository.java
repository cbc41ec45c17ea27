package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeDefinitionDb;
import com.vmware.vidm.usergroup.model.ResourceType;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Repository;

/**
 * Read-only lookups of attribute definitions scoped by tenant and resource type. A pair with no
 * definitions yields an empty list.
 */
@Repository
@ParametersAreNonnullByDefault
public interface AttributeDefinitionReadOnlyRepository extends ReadOnlyRepository<AttributeDefinitionDb, Integer> {

    /**
     * Lookup an attribute definition for provided {@code tenantId} and {@code resourceType}
     *
     * @param tenantId the tenant identifier to be used for search
     * @param resourceType a value from {@link ResourceType} enum
     * @return the list of attribute definition
     */
    List<AttributeDefinitionDb> findByTenantIdAndResourceType(String tenantId, ResourceType resourceType);

}
