/*
 * Wraps a delegate template mapper and adjusts what it produces. Toward media, it converts the
 * three token lifetimes from seconds to minutes, sets the built-in flag and attaches a self URI.
 * From media, it converts minutes back to seconds and defaults the fingerprint flag. The delegate
 * does the plain field copy first, and these steps then overwrite its raw values, so they must run
 * after it.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.template.OAuth2AppTemplateMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class OAuth2AppTemplateMapperDecorator implements OAuth2AppTemplateMapper {


    /**
     * Resolved through the "delegate" qualifier, which OAuth2AppTemplateMapperImpl_ carries; the
     * decorator's subclass is the primary bean, so the qualifier is what selects the plain mapper
     * here.
     */
    @Autowired
    @Qualifier("delegate")
    private OAuth2AppTemplateMapper delegate;

    @Override
    public OAuth2AppTemplateMedia toMedia(OAuth2AppTemplate oAuth2AppTemplate) {
        OAuth2AppTemplateMedia oAuth2AppTemplateMedia = delegate.toMedia(oAuth2AppTemplate);
        // The built-in flag is not copied by the delegate; it is derived by comparing the tenant
        // id with this fixed literal.
        oAuth2AppTemplateMedia.setBuiltInTemplate(oAuth2AppTemplate.getTenantId().equals("00000000-0000-0000-0000-000000000000"));
        // The delegate copied the lifetimes verbatim in seconds; these three lines overwrite them
        // with minutes.
        oAuth2AppTemplateMedia.setAccessTokenTTL(OAuth2Util.convertSecondsToMinutes(oAuth2AppTemplate.getAccessTokenTTL()));
        oAuth2AppTemplateMedia.setRefreshTokenTTL(OAuth2Util.convertSecondsToMinutes(oAuth2AppTemplate.getRefreshTokenTTL()));
        oAuth2AppTemplateMedia.setRefreshTokenIdleTTL(OAuth2Util.convertSecondsToMinutes(oAuth2AppTemplate.getRefreshTokenIdleTTL()));
        // The cast is needed because of withSelfUri's declared return type. For example, app
        // product id "x" gives the self URI "oauth2templates/x".
        return (OAuth2AppTemplateMedia) oAuth2AppTemplateMedia.withSelfUri("oauth2templates/" + oAuth2AppTemplate.getAppProductId());
    }

    @Override
    public List<OAuth2AppTemplateMedia> toMedia(List<OAuth2AppTemplate> source) {
        if (source == null) {
            return null;
        } else {
            // Each element goes through this class's toMedia, so every item gets the conversions
            // above; a null list yields null.
            return source.stream().map(this::toMedia).collect(Collectors.toList());
        }
    }

    @Override
    public OAuth2AppTemplate fromMedia(OAuth2AppTemplateMedia oAuth2AppTemplateMedia) {
        OAuth2AppTemplate appTemplate = delegate.fromMedia(oAuth2AppTemplateMedia);
        appTemplate.setAccessTokenTTL(OAuth2Util.convertMinutesToSeconds(oAuth2AppTemplateMedia.getAccessTokenTTL()));
        appTemplate.setRefreshTokenTTL(OAuth2Util.convertMinutesToSeconds(oAuth2AppTemplateMedia.getRefreshTokenTTL()));
        appTemplate.setRefreshTokenIdleTTL(OAuth2Util.convertMinutesToSeconds(oAuth2AppTemplateMedia.getRefreshTokenIdleTTL()));
        // The delegate leaves the flag at the entity's starting value when media omits it; this
        // forces it to true in that case.
        if (oAuth2AppTemplateMedia.getEnableAccessTokenFingerprint() == null) {
            appTemplate.setEnableAccessTokenFingerprint(true);
        }
        return appTemplate;
    }
}
