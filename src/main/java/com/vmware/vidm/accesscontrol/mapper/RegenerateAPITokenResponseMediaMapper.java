/*
 * Declares a MapStruct mapper that turns an APITokensTriggerActionResponseMedia into a
 * RegenerateAPITokenResponseMedia, with MapStruct generating the field-by-field copy.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.RegenerateAPITokenResponseMedia;

import jakarta.annotation.Nonnull;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Nonnull
@JsonIgnoreProperties(ignoreUnknown = true)
@Mapper
@DecoratedWith(value = RegenerateAPITokenResponseMediaMapperDecorator.class)
public interface RegenerateAPITokenResponseMediaMapper {
    /**
     * selfUri and links are left unset by the mapping itself and must be supplied elsewhere.
     */
    @Mappings({
            // With ignore = true, MapStruct writes nothing to these targets and does not report
            // them as unmapped.
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true)
    })
    RegenerateAPITokenResponseMedia toRegenerateAPITokenResponseMedia(APITokensTriggerActionResponseMedia responseMedia);
}
