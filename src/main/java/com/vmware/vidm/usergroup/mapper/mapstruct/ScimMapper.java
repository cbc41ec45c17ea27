/*
 * Shared configuration for the SCIM mappers. It supplies UtilMapper for conversions and makes
 * unmapped targets an error unless a mapper overrides that policy. Methods with matching types
 * inherit its meta mappings automatically.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.unboundid.scim2.common.BaseScimResource;
import com.vmware.vidm.usergroup.model.Versioned;

import org.mapstruct.MapperConfig;
import org.mapstruct.Mapping;
import org.mapstruct.MappingInheritanceStrategy;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@MapperConfig(
    uses = UtilMapper.class,
    unmappedTargetPolicy = ReportingPolicy.ERROR,
    mappingInheritanceStrategy = MappingInheritanceStrategy.AUTO_INHERIT_FROM_CONFIG
)
public interface ScimMapper {

    /**
     * Copies the nested SCIM meta dates and version onto the flat Versioned fields.
     */
    @Mappings({
        @Mapping(target = "lastModifiedDate", source = "meta.lastModified"),
        @Mapping(target = "createdDate", source = "meta.created"),
        @Mapping(target = "version", source = "meta.version"),
    })
    Versioned toVersioned(BaseScimResource baseScimResource);

    /**
     * The reverse direction leaves resource type and location unmapped; these are set elsewhere,
     * as setGroupMeta does for groups.
     */
    @Mappings({
        @Mapping(target = "meta.resourceType", ignore = true),
        @Mapping(target = "meta.location", ignore = true),
        @Mapping(target = "meta.lastModified", source = "lastModifiedDate"),
        @Mapping(target = "meta.created", source = "createdDate"),
        @Mapping(target = "meta.version", source = "version"),
    })
    BaseScimResource toBaseScimResource(Versioned versioned);
}
