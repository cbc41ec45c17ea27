/*
 * Implements the activation mapping as a Spring bean, copying the client id and moving the secret
 * into clientSecret.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.OAuth2ClientActivationMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;

import org.springframework.stereotype.Component;

@Component
public class OAuth2ActivationMapperImpl implements OAuth2ActivationMapper {

    @Override
    public OAuth2ClientActivationMedia toMedia(OAuth2Client oAuth2Client) {
        // A null client returns null, so callers get no media rather than an empty one.
        if ( oAuth2Client == null ) {
            return null;
        }

        OAuth2ClientActivationMedia oAuth2ClientActivationMedia = new OAuth2ClientActivationMedia();

        oAuth2ClientActivationMedia.setClientId( oAuth2Client.getClientId() );
        oAuth2ClientActivationMedia.setClientSecret( oAuth2Client.getSecret() );

        return oAuth2ClientActivationMedia;
    }
}
