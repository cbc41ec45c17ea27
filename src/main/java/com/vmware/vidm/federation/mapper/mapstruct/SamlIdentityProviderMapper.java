/*
 * Declares MapStruct mappings between the SAML identity provider REST media and the stored
 * identity provider model. Outbound, fields of the nested SAML profile are lifted to the top level
 * of the media. Inbound, list fields are renamed to their id fields, and the whole media object
 * feeds the nested profile. Server-managed fields, links and metadata are left unmapped here.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * Listing these classes lets the generated implementation call their methods for nested
 * conversions, such as building the SAML profile.
 */
@Mapper(uses = {SamlProfileMapper.class, IdentityProviderService.class})
public interface SamlIdentityProviderMapper {

    // Inbound, version, timestamps, tenant, provider id, provisioned type and the OIDC profile are
    // left unset, so values in the media never reach them. Metadata is also skipped here and is
    // assigned afterwards by the decorator. The idpSamlProfile target takes the entire media
    // object, because the profile's settings sit flat on the media.
    @Mappings(value = {
                    @Mapping(target = "version", ignore = true),
                    @Mapping(target = "createdDate", ignore = true),
                    @Mapping(target = "modifiedDate", ignore = true),
                    @Mapping(target = "tenantId", ignore = true),
                    @Mapping(target = "idpAuthTypes", source = "authTypeList"),
                    @Mapping(target = "orgNetworkIds", source = "orgNetworkList"),
                    @Mapping(target = "directoryIds", source = "directoryList"),
                    @Mapping(target = "idpSamlProfile", source = "samlIdentityProviderMedia"),
                    @Mapping(target = "idpId", ignore = true),
                    @Mapping(target = "idpOidcProfile", ignore = true),
                    @Mapping(target = "provisionedType", ignore = true),
                    @Mapping(target = "metadata", ignore = true),
    })
    IdentityProvider fromSamlIdentityProviderMedia(
                    SamlIdentityProviderMedia samlIdentityProviderMedia);

    // Outbound, each SAML setting is read through idpSamlProfile, which reverses the inbound
    // flattening, and the stored samlIdentityInfo becomes samlIdentityUserAttributeMapping.
    // selfUri, links and metadata are skipped; the decorator sets selfUri and metadata after this
    // mapping runs.
    @Mappings(value = {
                    @Mapping(target = "authTypeList", source = "idpAuthTypes"),
                    @Mapping(target = "orgNetworkList", source = "orgNetworkIds"),
                    @Mapping(target = "directoryList", source = "directoryIds"),
                    @Mapping(target = "selfUri", ignore = true),
                    @Mapping(target = "links", ignore = true),
                    @Mapping(target = "samlMetadata", source = "idpSamlProfile.samlMetadata"),
                    @Mapping(target = "samlMetadataUrl", source = "idpSamlProfile.samlMetadataUrl"),
                    @Mapping(target = "samlNameIdUserAttributeMapping",
                                    source = "idpSamlProfile.samlNameIdUserAttributeMapping"),
                    @Mapping(target = "samlIdentityUserAttributeMapping",
                                    source = "idpSamlProfile.samlIdentityInfo"),
                    @Mapping(target = "requestNameIdFormatType",
                                    source = "idpSamlProfile.requestNameIdFormatType"),
                    @Mapping(target = "requestPreferredBinding",
                                    source = "idpSamlProfile.requestPreferredBinding"),
                    @Mapping(target = "samlSloConfiguration",
                                    source = "idpSamlProfile.samlSloConfiguration"),
                    @Mapping(target = "sendSubjectInRequest",
                                    source = "idpSamlProfile.sendSubjectInRequest"),
                    @Mapping(target = "sendSubjectWithMapping",
                                    source = "idpSamlProfile.sendSubjectWithMapping"),
                    @Mapping(target = "jitGroupMembershipAttrName",
                                    source = "idpSamlProfile.jitGroupMembershipAttrName"),
                    @Mapping(target = "samlPassThroughClaimNames",
                                    source = "idpSamlProfile.samlPassThroughClaimNames"),
                    @Mapping(target = "metadata", ignore = true),

    })
    SamlIdentityProviderMedia toSamlIdentityProviderMedia(IdentityProvider identityProvider);
}
