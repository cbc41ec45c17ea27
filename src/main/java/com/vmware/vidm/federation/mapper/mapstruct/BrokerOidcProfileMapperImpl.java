/*
 * Maps a datastore OIDC profile to a transfer object by copying each field except the client
 * secret, which matches the exclusion declared on BrokerOidcProfileMapper. Null input gives null.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.OidcProfileTO;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class BrokerOidcProfileMapperImpl implements BrokerOidcProfileMapper {

	@Override
	public OidcProfileTO toOidcProfileTO(IdpOidcProfile idpOidcProfile) {
		if (idpOidcProfile == null) {
			return null;
		}

		OidcProfileTO oidcProfileTO = new OidcProfileTO();

		oidcProfileTO.setConfigurationUrl(idpOidcProfile.getConfigurationUrl());
		oidcProfileTO.setClientId(idpOidcProfile.getClientId());

		// The three parameter maps are copied shallowly into new HashMaps. A null map is skipped,
		// leaving the transfer object's own default.
		Map<String, String> map = idpOidcProfile.getOidcUserAttributeMapping();
		if (map != null) {
			oidcProfileTO.setOidcUserAttributeMapping(new HashMap<String, String>(map));
		}
		Map<String, String> map1 = idpOidcProfile.getAuthorizeParams();
		if (map1 != null) {
			oidcProfileTO.setAuthorizeParams(new HashMap<String, String>(map1));
		}
		Map<String, String> map2 = idpOidcProfile.getTokenParams();
		if (map2 != null) {
			oidcProfileTO.setTokenParams(new HashMap<String, String>(map2));
		}
		oidcProfileTO.setPassThroughClaims(idpOidcProfile.isPassThroughClaims());
		oidcProfileTO.setOpenIdUserIdentifierAttribute(idpOidcProfile.getOpenIdUserIdentifierAttribute());
		oidcProfileTO.setInternalUserIdentifierAttribute(idpOidcProfile.getInternalUserIdentifierAttribute());
		return oidcProfileTO;
	}
}
