/*
 * Declares the conversion from token-exchange request media to the authenticator's
 * OidcTokenExchangeRequest, built by MapStruct.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.authenticator.oidc.OidcTokenExchangeRequest;
import com.vmware.vidm.federation.internal.OidcTokenExchangeRequestMedia;

import org.mapstruct.Mapper;

@Mapper
public interface OidcTokenExchangeMapper {

    OidcTokenExchangeRequest fromMedia(OidcTokenExchangeRequestMedia oidcTokenExchangeRequestMedia);

}
