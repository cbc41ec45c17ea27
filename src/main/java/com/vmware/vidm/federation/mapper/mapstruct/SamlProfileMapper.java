package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * Mapper to handle mapping the SAML Profile object from the REST DTO
 * object to the database entity object
 *
 */
@Mapper(uses = {
    SamlSloConfigurationMapper.class,
    SamlIdentityInfoMapper.class,
    IdentityProviderService.class})
public interface SamlProfileMapper {
    // The media field samlIdentityUserAttributeMapping feeds samlIdentityInfo. Every other profile
    // field is matched by name.
    @Mapping(source = "samlIdentityUserAttributeMapping", target = "samlIdentityInfo")
    IdpSamlProfile toIdpSamlProfile(SamlIdentityProviderMedia samlIdentityProviderMedia);
}
