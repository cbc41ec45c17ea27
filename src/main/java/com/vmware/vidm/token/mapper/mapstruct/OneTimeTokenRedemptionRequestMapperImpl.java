/*
 * Copies a one-time token redemption payload, field by field, into a new request model: resource
 * path, user agent, token and IP address. No value is checked or converted.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.OneTimeTokenRedemptionMedia;
import com.vmware.vidm.token.model.OneTimeTokenRedemptionRequest;

import org.springframework.stereotype.Component;

@Component
public class OneTimeTokenRedemptionRequestMapperImpl implements OneTimeTokenRedemptionRequestMapper
{
    @Override
    public OneTimeTokenRedemptionRequest fromMedia( OneTimeTokenRedemptionMedia oneTimeTokenRedemptionMedia )
    {
        // A null payload gives null.
        if ( oneTimeTokenRedemptionMedia == null )
        {
            return null;
        }

        OneTimeTokenRedemptionRequest oneTimeTokenRedemptionRequest = new OneTimeTokenRedemptionRequest();

        // The payload's resourcePath lands in the model's resource. It is the one field whose name
        // differs between the two types.
        oneTimeTokenRedemptionRequest.setResource( oneTimeTokenRedemptionMedia.getResourcePath() );
        oneTimeTokenRedemptionRequest.setUserAgent( oneTimeTokenRedemptionMedia.getUserAgent() );
        oneTimeTokenRedemptionRequest.setToken( oneTimeTokenRedemptionMedia.getToken() );
        oneTimeTokenRedemptionRequest.setIpAddress( oneTimeTokenRedemptionMedia.getIpAddress() );

        return oneTimeTokenRedemptionRequest;
    }
}
