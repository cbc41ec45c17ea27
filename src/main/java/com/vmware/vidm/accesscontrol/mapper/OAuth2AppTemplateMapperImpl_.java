/*
 * Does a plain field-by-field copy between a stored OAuth2 app template and its media form, and
 * serves as the bean picked by the "delegate" qualifier. Values pass through unchanged, including
 * the token lifetimes; the decorator layers unit conversion and defaults on top. Entities built
 * from media start from an instance supplied by the service, and nullable media flags only
 * overwrite it when present.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.OAuth2AppTemplateService;
import com.vmware.vidm.accesscontrol.auth.template.OAuth2AppTemplateMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class OAuth2AppTemplateMapperImpl_ implements OAuth2AppTemplateMapper {

    /**
     * Supplies the fresh template entity that fromMedia fills in.
     */
    @Autowired
    private OAuth2AppTemplateService oAuth2AppTemplateService;

    @Override
    public OAuth2AppTemplateMedia toMedia(OAuth2AppTemplate source) {
        if (source == null) {
            return null;
        }
        OAuth2AppTemplateMedia oAuth2AppTemplateMedia = new OAuth2AppTemplateMedia();
        oAuth2AppTemplateMedia.setScope(source.getScopes());
        oAuth2AppTemplateMedia.setAuthGrantTypes(source.getGrantTypes());
        // Names differ between the two forms: appProductId becomes templateId and uuid becomes id,
        // and fromMedia reverses both.
        oAuth2AppTemplateMedia.setTemplateId(source.getAppProductId());
        oAuth2AppTemplateMedia.setId(source.getUuid());
        oAuth2AppTemplateMedia.setRedirectUri(source.getRedirectUri());
        // Lifetimes are copied as raw seconds here; the decorator converts them to minutes.
        oAuth2AppTemplateMedia.setAccessTokenTTL(source.getAccessTokenTTL());
        oAuth2AppTemplateMedia.setRefreshTokenTTL(source.getRefreshTokenTTL());
        oAuth2AppTemplateMedia.setRefreshTokenIdleTTL(source.getRefreshTokenIdleTTL());
        oAuth2AppTemplateMedia.setDisplayUserConsent(source.isDisplayUserConsent());
        oAuth2AppTemplateMedia.setReturnFailureResponseOnAccessDenied(source.isReturnFailureResponseOnAccessDenied());
        oAuth2AppTemplateMedia.setEnableAccessTokenFingerprint(source.isEnableAccessTokenFingerprint());
        oAuth2AppTemplateMedia.setFingerprintNetworkRange(source.getFingerprintNetworkRange());
        oAuth2AppTemplateMedia.setTokenOverflowThreshold(source.getTokenOverflowThreshold());

        return oAuth2AppTemplateMedia;
    }

    @Override
    public OAuth2AppTemplate fromMedia(OAuth2AppTemplateMedia oAuth2AppTemplateMedia) {
        if (oAuth2AppTemplateMedia == null) {
            return null;
        }
        // Starting from the service-made instance means fields skipped below keep whatever that
        // instance set, not plain Java defaults.
        OAuth2AppTemplate oAuth2AppTemplate = oAuth2AppTemplateService.anOauth2AppTemplate();
        oAuth2AppTemplate.setUuid(oAuth2AppTemplateMedia.getId());
        oAuth2AppTemplate.setScopes(oAuth2AppTemplateMedia.getScope());
        oAuth2AppTemplate.setGrantTypes(oAuth2AppTemplateMedia.getAuthGrantTypes());
        oAuth2AppTemplate.setAppProductId(oAuth2AppTemplateMedia.getTemplateId());
        oAuth2AppTemplate.setRedirectUri(oAuth2AppTemplateMedia.getRedirectUri());
        // A null media value means the field was not supplied, so the entity keeps its starting
        // value; the two null checks further down work the same way.
        if(oAuth2AppTemplateMedia.getDisplayUserConsent() != null)
        {
            oAuth2AppTemplate.setDisplayUserConsent(oAuth2AppTemplateMedia.getDisplayUserConsent());
        }
        if(oAuth2AppTemplateMedia.isReturnFailureResponseOnAccessDenied() != null)
        {
            oAuth2AppTemplate.setReturnFailureResponseOnAccessDenied(oAuth2AppTemplateMedia.isReturnFailureResponseOnAccessDenied());
        }
        // Copied as given; the decorator turns minutes into seconds afterwards.
        oAuth2AppTemplate.setAccessTokenTTL(oAuth2AppTemplateMedia.getAccessTokenTTL());
        oAuth2AppTemplate.setRefreshTokenTTL(oAuth2AppTemplateMedia.getRefreshTokenTTL());
        oAuth2AppTemplate.setRefreshTokenIdleTTL(oAuth2AppTemplateMedia.getRefreshTokenIdleTTL());
        if(oAuth2AppTemplateMedia.getEnableAccessTokenFingerprint() != null) {
            oAuth2AppTemplate.setEnableAccessTokenFingerprint(oAuth2AppTemplateMedia.getEnableAccessTokenFingerprint());
        }
        oAuth2AppTemplate.setFingerprintNetworkRange(oAuth2AppTemplateMedia.getFingerprintNetworkRange());
        oAuth2AppTemplate.setTokenOverflowThreshold(oAuth2AppTemplateMedia.getTokenOverflowThreshold());

        return oAuth2AppTemplate;
    }

    @Override
    public List<OAuth2AppTemplateMedia> toMedia(List<OAuth2AppTemplate> source) {
        if (source == null) {
            return null;
        }

        // The list is sized to the source. Null elements become null entries, because toMedia
        // returns null for them.
        List<OAuth2AppTemplateMedia> list = new ArrayList<OAuth2AppTemplateMedia>(source.size());
        for (OAuth2AppTemplate oAuth2AppTemplate : source) {
            // This calls this class's own toMedia, so a list mapped directly here gets no
            // decorator conversions.
            list.add(toMedia(oAuth2AppTemplate));
        }

        return list;
    }
}
