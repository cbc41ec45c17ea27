/*
 * Declares the outbound OIDC profile mapping to a transfer object, with the client secret kept out
 * of the result.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.OidcProfileTO;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
public interface BrokerOidcProfileMapper {

	@Mapping(target = "clientSecret", ignore = true)
	public OidcProfileTO toOidcProfileTO(IdpOidcProfile idpOidcProfile);
}
