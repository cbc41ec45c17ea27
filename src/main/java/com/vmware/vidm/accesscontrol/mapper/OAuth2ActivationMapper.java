/*
 * Declares the mapping from an OAuth2Client to the activation response, copying the client id and
 * exposing the stored secret as clientSecret.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.OAuth2ClientActivationMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface OAuth2ActivationMapper {

	@Mappings({
			@Mapping(target = "clientId",  source = "clientId"),
			@Mapping(target = "clientSecret",  source = "secret")
	})
	OAuth2ClientActivationMedia toMedia(OAuth2Client client);

}
