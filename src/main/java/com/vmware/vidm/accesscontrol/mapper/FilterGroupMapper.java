/*
 * Declares the conversion of a role FilterGroup into the model FilterGroup, copying the and and or
 * condition lists; the decorator then rewrites each condition key.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.FilterGroup;

import jakarta.annotation.Nonnull;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Nonnull
@JsonIgnoreProperties(ignoreUnknown = true)
@Mapper
@DecoratedWith(FilterGroupMapperDecorator.class)
public interface FilterGroupMapper {

    @Mappings({
            @Mapping(source = "and", target = "and"),
            @Mapping(source = "or", target = "or")
    })
    FilterGroup toFilterGroup(com.vmware.vidm.accesscontrol.role.FilterGroup filterGroup);
}
