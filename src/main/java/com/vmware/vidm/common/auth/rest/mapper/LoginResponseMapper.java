/*
 * Declares conversion between LoginResponse and its media, converting each UI element through
 * UIElementMetadataMapper. The media's selfUri and links are never filled, and rawResponse is
 * never set when reading from media.
 */
package com.vmware.vidm.common.auth.rest.mapper;

import com.vmware.vidm.common.auth.model.LoginResponse;
import com.vmware.vidm.common.auth.rest.media.LoginResponseMedia;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(uses = UIElementMetadataMapper.class, unmappedTargetPolicy = ReportingPolicy.WARN)
public interface LoginResponseMapper {

    @Mappings({
        @Mapping(target = "selfUri", ignore = true),
        @Mapping(target = "links", ignore = true)
    })
    LoginResponseMedia toMedia(LoginResponse loginResponse);
    @Mapping(target = "rawResponse", ignore = true)
    LoginResponse fromMedia(LoginResponseMedia loginResponseMedia);
}
