/*
 * Declares the two-way mapping between provisioned OIDC identity-provider media and the stored
 * IdentityProvider. Inbound, the whole media object feeds the nested OIDC profile. Outbound, each
 * profile field is lifted back onto the flat media. The used classes supply conversions the
 * generated code may call.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.ProvisionedOidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = { ProvisionedOidcProfileMapper.class, IdentityProviderService.class })
public interface ProvisionedOidcIdentityProviderMapper {

    // The list fields on the media are renamed to the model's id fields. The media object itself
    // is the source for idpOidcProfile, so a conversion from one of the used classes builds the
    // nested profile.
    @Mappings({
            // These targets are left unset by the mapping. Version, dates, tenant, id and
            // provisioned type come from elsewhere, and metadata is set by the decorator after the
            // delegate returns.
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "idpAuthTypes", source = "authTypeList"),
            @Mapping(target = "orgNetworkIds", source = "orgNetworkList"),
            @Mapping(target = "directoryIds", source = "directoryList"),
            @Mapping(target = "idpOidcProfile", source = "provisionedOidcIdentityProviderMedia"),
            @Mapping(target = "idpId", ignore = true),
            @Mapping(target = "idpSamlProfile", ignore = true),
            @Mapping(target = "provisionedType", ignore = true),
            @Mapping(target = "metadata", ignore = true),
    })
    IdentityProvider fromProvisionedOidcIdentityProviderMedia(ProvisionedOidcIdentityProviderMedia provisionedOidcIdentityProviderMedia);

    // The outbound direction reverses the list renames and reads each OIDC setting through the
    // nested idpOidcProfile path.
    @Mappings({
            // clientSecret is ignored, so the media never carries the stored secret. selfUri and
            // metadata are filled by the decorator, and links are left unset.
            @Mapping(target = "authTypeList", source = "idpAuthTypes"),
            @Mapping(target = "orgNetworkList", source = "orgNetworkIds"),
            @Mapping(target = "directoryList", source = "directoryIds"),
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true),
            @Mapping(target = "configurationUrl", source = "idpOidcProfile.configurationUrl"),
            @Mapping(target = "authorizationUrl", source = "idpOidcProfile.authorizationUrl"),
            @Mapping(target = "tokenUrl", source = "idpOidcProfile.tokenUrl"),
            @Mapping(target = "issuerUrl", source = "idpOidcProfile.issuerUrl"),
            @Mapping(target = "jwksUrl", source = "idpOidcProfile.jwksUrl"),
            @Mapping(target = "clientId", source = "idpOidcProfile.clientId"),
            @Mapping(target = "clientSecret", ignore = true),
            @Mapping(target = "openIdUserIdentifierAttribute", source = "idpOidcProfile.openIdUserIdentifierAttribute"),
            @Mapping(target = "internalUserIdentifierAttribute", source = "idpOidcProfile.internalUserIdentifierAttribute"),
            @Mapping(target = "jitUserRuleSetId", source = "idpOidcProfile.jitUserRuleSetId"),
            @Mapping(target = "externalOrgIdentifier", source = "idpOidcProfile.externalOrgIdentifier"),
            @Mapping(target = "oidcUserAttributeMapping", source = "idpOidcProfile.oidcUserAttributeMapping"),
            @Mapping(target = "passThroughClaims", source = "idpOidcProfile.passThroughClaims"),
            @Mapping(target = "authorizeParams", source = "idpOidcProfile.authorizeParams"),
            @Mapping(target = "tokenParams", source = "idpOidcProfile.tokenParams"),
            @Mapping(target = "metadata", ignore = true),
    })
    ProvisionedOidcIdentityProviderMedia toProvisionedOidcIdentityProviderMedia(IdentityProvider identityProvider);

}
