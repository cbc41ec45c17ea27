/*
 * Declares the two field mappings between the stored IdentityProvider entity and the OIDC media
 * object. The annotations list only the targets whose names differ or that must be skipped; fields
 * with the same name on both sides are matched by name. The uses clause brings in
 * OidcProfileMapper and IdentityProviderService, which the implementation calls to build the
 * nested OIDC profile and to obtain entity instances. Metadata is ignored in both directions and
 * handled by OidcIdentityProviderDecorator instead.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.OidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * Oidc Identity Provider mapper Definitions to map between IdentityProvider and OidcIdentityProviderMedia
 */
@Mapper(uses = {
        OidcProfileMapper.class, IdentityProviderService.class
})
public interface OidcIdentityProviderMapper
{

    // Inbound mapping. The three list fields are renamed, and the whole media object becomes the
    // source of the nested OIDC profile. Persistence fields (version, dates, tenant), the id, the
    // SAML profile, the provisioning type and the expiry date are never taken from the media.
    // Values sent for them have no effect here, so they keep whatever the new entity starts with.
    @Mappings({
            // Ignored Different JSON and DB Objects
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "tenantId", ignore = true),

            // Different Names

            @Mapping(target = "idpAuthTypes", source = "authTypeList"),
            @Mapping(target = "orgNetworkIds", source = "orgNetworkList"),
            @Mapping(target = "directoryIds", source = "directoryList"),
            @Mapping(target = "idpOidcProfile", source = "oidcIdentityProviderMedia"),

            // Id and Saml Specific Ignored Fields
            @Mapping(target = "idpId", ignore = true),
            @Mapping(target = "idpSamlProfile", ignore = true),

            // Missing Field
            @Mapping(target = "provisionedType", ignore = true),
            @Mapping(target = "validUntilDate", ignore = true),


            // Ignored Field Intentionally
            @Mapping(target = "metadata", ignore = true)

    })
    IdentityProvider fromOidcIdentityProviderMedia(OidcIdentityProviderMedia oidcIdentityProviderMedia);

    // Outbound mapping. The nested profile is flattened by naming each source path, for example
    // idpOidcProfile.tokenUrl to tokenUrl, and the three lists get their media names back.
    // clientSecret is ignored, so the secret held in the profile is never copied into the media.
    // selfUri and metadata are left empty here and filled by the decorator; links stays unset.
    @Mappings({
            // Different Names
            @Mapping(target = "authTypeList", source = "idpAuthTypes"),
            @Mapping(target = "orgNetworkList", source = "orgNetworkIds"),
            @Mapping(target = "directoryList", source = "directoryIds"),

            // Ignored Additional Fields
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true),


            // Inner Oidc Profile Fields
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

            // Ignored Field Intentionally
            @Mapping(target = "metadata", ignore = true)

    })
    OidcIdentityProviderMedia toOidcIdentityProviderMedia(IdentityProvider identityProvider);

}
