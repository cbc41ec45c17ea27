/*
 * Converts between attribute aliases and user attribute definition media in both directions. Going
 * to media, the SCIM attribute name and multi-valued flag are read through the alias's attribute
 * definition, and optional sub-attribute and type-filter fields are unwrapped to nullable values.
 * Going to entities, the tenant id and the list of known attribute definitions travel as context
 * through every element. The after-mapping hook then uses them to set the tenant and to link each
 * non-standard alias to its definition.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.UserAttributeDefinitionMedia;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import java.util.List;
import java.util.Optional;

import org.mapstruct.AfterMapping;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;

@Mapper(
    uses = EntityFactory.class,
    unmappedTargetPolicy = ReportingPolicy.WARN)
public abstract class UserAttributeDefinitionMapper {
    // From Entity Object
    public abstract List<UserAttributeDefinitionMedia> toUserAttributeAliasMediaList(List<AttributeAlias> attrDef);

    // To Entity Object
    public abstract List<AttributeAlias> toUserAttributeAliases(List<UserAttributeDefinitionMedia> userAttributeMediaList,
                                                                @Context String tenantId,
                                                                @Context List<AttributeDefinition> uadList);

    @Mappings({
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "lastModifiedDate", ignore = true),
            @Mapping(target = "attributeDefinition", ignore = true),})
    protected abstract AttributeAlias toUserAttributeAlias(UserAttributeDefinitionMedia source,
                                                        @Context String tenantId,
                                                        @Context List<AttributeDefinition> uadList);

    /**
     * Runs after each media-to-alias conversion, because the field mapping ignores tenantId and
     * attributeDefinition. For non-standard attributes it attaches the first definition whose SCIM
     * name matches ignoring case; for example, media name "costCenter" matches a definition named
     * "CostCenter". With no match the definition is null, and standard attributes get no
     * definition.
     */
    @AfterMapping
    protected void setAttributeDefinition(UserAttributeDefinitionMedia source,
                                   @MappingTarget AttributeAlias target,
                                   @Context String tenantId,
                                   @Context List<AttributeDefinition> uadList) {
        target.setTenantId(tenantId);
        if (!source.isStandard()) {
            target.setAttributeDefinition(uadList.stream()
                    .filter(uad -> uad.getScimAttributeName().equalsIgnoreCase(source.getScimAttributeName()))
                    .findFirst().orElse(null));
        }
    }

    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true),
            @Mapping(target = "scimAttributeName", source = "attributeDefinition.scimAttributeName"),
            @Mapping(target = "scimSubAttributeName", source = "scimSubAttributeName", qualifiedByName = "unwrap"),
            @Mapping(target = "scimTypeFilterValue", source = "scimTypeFilterValue", qualifiedByName = "unwrap"),
            @Mapping(target = "multiValued", source = "attributeDefinition.multiValued"), })
    public abstract UserAttributeDefinitionMedia toUserAttributeAliasMedia(AttributeAlias attributeAlias);

    /**
     * An empty Optional becomes null, so the media field is simply left empty.
     */
    @Named("unwrap")
    <T> T unwrap(Optional<T> optional) {
        return optional.orElse(null);
    }
}
