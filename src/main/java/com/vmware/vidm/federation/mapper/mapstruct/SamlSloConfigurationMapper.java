package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlSloConfigurationTO;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;

/**
 * Mapper to handle mapping the SAML SLO Configuration object between the REST DTO
 * object and the database entity object
 *
 */
@Mapper(uses = {IdentityProviderService.class})
public interface SamlSloConfigurationMapper {
    // This method maps TO to entity, and a null input gives null. The Impl obtains the entity from
    // IdentityProviderService.
    SamlSloConfiguration toSamlSloConfigurationItem(SamlSloConfigurationTO samlSloConfigurationTo);
    SamlSloConfigurationTO toSamlSloConfigurationTo(SamlSloConfiguration samlSloConfiguration);
}
