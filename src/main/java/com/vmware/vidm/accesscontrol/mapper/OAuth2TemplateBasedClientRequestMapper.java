package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.OAuth2ClientFromTemplateMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2TemplateBasedClientRequest;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * Mapper used to transfer OAuth2ClientFromTemplateMedia objects to an OAuth2TemplateBasedClientRequest model object
 * the implementation of the mapping methods are generated at the compile time of the module
 * (target/generated-sources/annotations/*)
 */
@Mapper
public interface OAuth2TemplateBasedClientRequestMapper {
    /**
     * tenantId, appProductId and token are left unset by this mapping. The caller must fill them
     * afterwards.
     */
    @Mappings({
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "appProductId", ignore = true),
            @Mapping(target = "token", ignore = true)
    })
    OAuth2TemplateBasedClientRequest fromMedia(OAuth2ClientFromTemplateMedia oAuth2ClientFromTemplateMedia);
}
