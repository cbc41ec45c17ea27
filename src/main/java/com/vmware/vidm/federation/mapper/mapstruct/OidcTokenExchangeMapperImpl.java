/*
 * Maps token-exchange media onto a new OidcTokenExchangeRequest. It copies both tokens, the user
 * agent, the IP address and a copy of the context parameters.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.authenticator.oidc.OidcTokenExchangeRequest;
import com.vmware.vidm.federation.internal.OidcTokenExchangeRequestMedia;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class OidcTokenExchangeMapperImpl implements OidcTokenExchangeMapper {

    @Override
    public OidcTokenExchangeRequest fromMedia(OidcTokenExchangeRequestMedia oidcTokenExchangeRequestMedia) {
        // Null media gives a null request.
        if ( oidcTokenExchangeRequestMedia == null ) {
            return null;
        }

        OidcTokenExchangeRequest oidcTokenExchangeRequest = new OidcTokenExchangeRequest();

        oidcTokenExchangeRequest.setAccessToken( oidcTokenExchangeRequestMedia.getAccessToken() );
        oidcTokenExchangeRequest.setIdToken( oidcTokenExchangeRequestMedia.getIdToken() );
        oidcTokenExchangeRequest.setUserAgent( oidcTokenExchangeRequestMedia.getUserAgent() );
        oidcTokenExchangeRequest.setIpAddress( oidcTokenExchangeRequestMedia.getIpAddress() );
        // The context map is copied into a new HashMap, so adding or removing keys on the media
        // later does not change the request. The Object values themselves are shared. A null map
        // skips the setter.
        Map<String, Object> map = oidcTokenExchangeRequestMedia.getContextParameters();
        if ( map != null ) {
            oidcTokenExchangeRequest.setContextParameters( new HashMap<String, Object>( map ) );
        }

        return oidcTokenExchangeRequest;
    }
}
