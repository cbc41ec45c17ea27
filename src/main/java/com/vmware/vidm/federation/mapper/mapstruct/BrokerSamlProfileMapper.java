/*
 * Declares both directions of the SAML profile mapping and draws on IdentityProviderDataService.
 * The outbound direction does not map the SLO enabled flag, so the transfer object keeps its
 * default.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlProfileTO;
import com.vmware.vidm.federation.datastore.IdentityProviderDataService;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(uses = { IdentityProviderDataService.class })
public interface BrokerSamlProfileMapper {

	@Mapping(target = "samlSloConfiguration.enabled", ignore = true)
	SamlProfileTO toSamlProfileTO(IdpSamlProfile IdpSamlProfile);

	IdpSamlProfile toIdpSamlProfile(SamlProfileTO samlProfileTO);
}
