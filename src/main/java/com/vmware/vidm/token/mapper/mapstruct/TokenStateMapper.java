/*
 * Declares the Token-to-TokenStateMedia mapping: the entity's state feeds the media's tokenState,
 * while selfUri and links are left unmapped.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.TokenStateMedia;
import com.vmware.vidm.token.datastore.model.Token;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface TokenStateMapper {

    @Mappings({
            @Mapping(source = "state", target = "tokenState"),
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true)
    })
    TokenStateMedia toMedia(Token token);
}
