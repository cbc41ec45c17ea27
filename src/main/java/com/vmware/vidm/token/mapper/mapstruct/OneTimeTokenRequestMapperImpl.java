/*
 * Copies the requested lifetime and resource from a one-time token request payload into a new
 * model.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.OneTimeTokenRequestMedia;
import com.vmware.vidm.token.model.OneTimeTokenRequest;

import org.springframework.stereotype.Component;

@Component
public class OneTimeTokenRequestMapperImpl implements OneTimeTokenRequestMapper
{
    @Override
    public OneTimeTokenRequest fromMedia( OneTimeTokenRequestMedia oneTimeTokenRequestMedia )
    {
        // A null payload gives null.
        if ( oneTimeTokenRequestMedia == null )
        {
            return null;
        }

        OneTimeTokenRequest oneTimeTokenRequest = new OneTimeTokenRequest();

        // The ttl value is copied as is, with no unit conversion.
        oneTimeTokenRequest.setTtlInSeconds( oneTimeTokenRequestMedia.getTtl() );
        oneTimeTokenRequest.setResource( oneTimeTokenRequestMedia.getResource() );

        return oneTimeTokenRequest;
    }
}
