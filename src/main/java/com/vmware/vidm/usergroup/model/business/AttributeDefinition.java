/*
 * Describes a tenant-scoped, versioned SCIM attribute definition through accessors for its name,
 * multi-value flag, resource type, extension flag and a sub-attribute mapping. Default
 * with-methods call the abstract setters and return this, and getSubAttributeColumnName resolves
 * one sub-attribute through the mapping.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface AttributeDefinition extends TenantEntity<AttributeDefinition>, Versioned<AttributeDefinition> {
    Integer getInternalId();

    // Full SCIM attribute name in dot notation - E.g. userName, emails, emails.value, active
    String getScimAttributeName();

    void setScimAttributeName(String scimAttributeName);

    boolean isMultiValued();

    void setMultiValued(boolean isMultiValued);

    ResourceType getResourceType();

    void setResourceType(ResourceType resourceType);

    Map<String, String> getScimSubAttributeMapping();

    void setScimSubAttributeMapping(Map<String, String> scimSubAttributeMapping);

    boolean isExtended();

    void setExtended(boolean extended);

    /**
     * Returns empty when the mapping is null or has no entry for subAttr; for example a mapping
     * {value -> col1} gives col1 for value and empty for type.
     */
    default Optional<String> getSubAttributeColumnName(String subAttr) {
        return Optional.ofNullable(getScimSubAttributeMapping()).map(sm -> Optional.ofNullable(sm.get(subAttr))).flatMap(Function.identity());
    }

    default AttributeDefinition withScimAttributeName(String scimAttributeName) {
        setScimAttributeName(scimAttributeName);
        return this;
    }

    default AttributeDefinition withMultiValued(boolean isMultiValued) {
        setMultiValued(isMultiValued);
        return this;
    }

    /**
     * Stores whatever map is passed; a null map is allowed and makes getSubAttributeColumnName
     * return empty.
     */
    default AttributeDefinition withScimSubAttributeMapping(Map<String, String> scimSubAttributeDbMapping) {
        setScimSubAttributeMapping(scimSubAttributeDbMapping);
        return this;
    }

    default AttributeDefinition withExtended(boolean extended) {
        setExtended(extended);
        return this;
    }

}
