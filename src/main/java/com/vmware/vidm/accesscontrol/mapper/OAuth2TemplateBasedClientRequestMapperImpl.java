/*
 * Copies an OAuth2ClientFromTemplateMedia request into a new OAuth2TemplateBasedClientRequest,
 * returning null for null input.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.OAuth2ClientFromTemplateMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2TemplateBasedClientRequest;

import org.springframework.stereotype.Component;

@Component
public class OAuth2TemplateBasedClientRequestMapperImpl implements OAuth2TemplateBasedClientRequestMapper {

    @Override
    public OAuth2TemplateBasedClientRequest fromMedia(OAuth2ClientFromTemplateMedia oAuth2ClientFromTemplateMedia) {
        if (oAuth2ClientFromTemplateMedia == null) {
            return null;
        }

        // Only the redirect URI, scope, user device id, device name and display-user-grant flag
        // are copied. tenantId, appProductId and token are not set here.
        OAuth2TemplateBasedClientRequest oAuth2TemplateBasedClientRequest = new OAuth2TemplateBasedClientRequest();

        oAuth2TemplateBasedClientRequest.setRedirectUri(oAuth2ClientFromTemplateMedia.getRedirectUri());
        oAuth2TemplateBasedClientRequest.setScope(oAuth2ClientFromTemplateMedia.getScope());
        oAuth2TemplateBasedClientRequest.setUserDeviceId(oAuth2ClientFromTemplateMedia.getUserDeviceId());
        oAuth2TemplateBasedClientRequest.setDeviceName(oAuth2ClientFromTemplateMedia.getDeviceName());
        oAuth2TemplateBasedClientRequest.setDisplayUserGrant(oAuth2ClientFromTemplateMedia.isDisplayUserGrant());

        return oAuth2TemplateBasedClientRequest;
    }
}
