/*
 * Declares two-way conversion between stored OAuth2AppTemplate entities and their REST media,
 * renaming scopes to scope, grantTypes to authGrantTypes, appProductId to templateId and uuid to
 * id, plus a list form of toMedia. A decorator wraps the implementation.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.OAuth2AppTemplateService;
import com.vmware.vidm.accesscontrol.auth.template.OAuth2AppTemplateMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(
        uses = { OAuth2AppTemplateService.class }
)
@DecoratedWith(OAuth2AppTemplateMapperDecorator.class)
public interface OAuth2AppTemplateMapper {

	@Mappings({
			// Self URI, links and the built-in flag are left unset by this mapping.
			@Mapping(target = "selfUri", ignore = true),
			@Mapping(target = "links", ignore = true),
			@Mapping(target = "scope", source = "scopes"),
			@Mapping(target = "authGrantTypes", source = "grantTypes"),
			@Mapping(target = "templateId", source = "appProductId"),
			@Mapping(target = "id", source = "uuid"),
			@Mapping(target = "builtInTemplate", ignore = true)

	})
    OAuth2AppTemplateMedia toMedia(OAuth2AppTemplate oAuth2AppTemplate);

    // Reverses the renames; the media id becomes the entity uuid, while the entity id, tenant,
    // version and dates are ignored and stay unset on the returned entity.
    @InheritInverseConfiguration
    @Mappings({
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "uuid", source = "id"),
            @Mapping(target = "scopes", source = "scope"),
            @Mapping(target = "grantTypes", source = "authGrantTypes"),
            @Mapping(target = "appProductId", source = "templateId")

    })
    OAuth2AppTemplate fromMedia(OAuth2AppTemplateMedia oAuth2AppTemplateMedia);

    // Converts each list element the same way as the single-item toMedia.
    List<OAuth2AppTemplateMedia> toMedia(List<OAuth2AppTemplate> oAuth2AppTemplates);
}
