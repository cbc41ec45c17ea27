/*
 * Builds a revocation request that holds only the token string from the payload.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.OneTimeTokenRevocationMedia;
import com.vmware.vidm.token.model.OneTimeTokenRevocationRequest;

import org.springframework.stereotype.Component;

@Component
public class OneTimeTokenRevocationRequestMapperImpl implements OneTimeTokenRevocationRequestMapper
{
    @Override
    public OneTimeTokenRevocationRequest fromMedia(
        OneTimeTokenRevocationMedia oneTimeTokenRevocationMedia )
    {
        // A null payload gives null, not a request with no token.
        if ( oneTimeTokenRevocationMedia == null )
        {
            return null;
        }

        OneTimeTokenRevocationRequest oneTimeTokenRevocationRequest = new OneTimeTokenRevocationRequest();

        // The token is the only field copied, and it is not parsed or checked here.
        oneTimeTokenRevocationRequest.setToken( oneTimeTokenRevocationMedia.getToken() );

        return oneTimeTokenRevocationRequest;
    }
}
