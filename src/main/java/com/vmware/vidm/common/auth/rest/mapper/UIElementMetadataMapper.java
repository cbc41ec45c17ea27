/*
 * Declares conversion between one UI element and its media. The validate-type callback is never
 * set when reading from media, so every element built from media has none.
 */
package com.vmware.vidm.common.auth.rest.mapper;

import com.vmware.vidm.common.auth.model.UIElementMetadata;
import com.vmware.vidm.common.auth.rest.media.UIElementMetadataMedia;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.WARN)
public interface UIElementMetadataMapper {

    UIElementMetadataMedia toMedia(UIElementMetadata uiElementMetadata);
    @Mapping(target = "validateTypeCallback", ignore = true)
    UIElementMetadata fromMedia(UIElementMetadataMedia uiElementMetadataMedia);
}
