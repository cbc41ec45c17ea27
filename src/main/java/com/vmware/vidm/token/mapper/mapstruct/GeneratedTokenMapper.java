/*
 * Declares how a generated token becomes its REST media. The token type enum goes through
 * TokenInfoMapper, and selfUri and links are left unset.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.GeneratedTokenMedia;
import com.vmware.vidm.token.model.GeneratedToken;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = {TokenInfoMapper.class})
public interface GeneratedTokenMapper {

    @Mappings( { @Mapping(target = "selfUri", ignore=true),
            @Mapping(target = "links", ignore=true)})
    public GeneratedTokenMedia toMedia(GeneratedToken generatedToken);
}
