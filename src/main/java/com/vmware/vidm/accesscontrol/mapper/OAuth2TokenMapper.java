/*
 * Declares the OAuth2Token-to-media mapping; expiresIn is excluded, and OAuth2TokenMapperImpl does
 * not set it.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.token.OAuth2TokenMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
public interface OAuth2TokenMapper {
    @Mapping(target = "expiresIn", ignore = true)
    OAuth2TokenMedia toMedia(OAuth2Token oAuth2Token);
}
