/*
 * Copies an OAuth2Token into a new OAuth2TokenMedia field by field, returning null for a null
 * token; expiresIn is left unset.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.token.OAuth2TokenMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class OAuth2TokenMapperImpl implements OAuth2TokenMapper {

    @Override
    public OAuth2TokenMedia toMedia(OAuth2Token oAuth2Token) {
        if (oAuth2Token == null) {
            return null;
        }

        OAuth2TokenMedia oAuth2TokenMedia = new OAuth2TokenMedia();

        oAuth2TokenMedia.setAccessToken(oAuth2Token.getAccessToken());
        oAuth2TokenMedia.setExpiration(oAuth2Token.getExpiration());
        oAuth2TokenMedia.setTokenType(oAuth2Token.getTokenType());
        oAuth2TokenMedia.setRefreshToken(oAuth2Token.getRefreshToken());
        oAuth2TokenMedia.setRefreshTokenExpiration(oAuth2Token.getRefreshTokenExpiration());
        oAuth2TokenMedia.setScope(oAuth2Token.getScope());
        // The scope set is copied into a new LinkedHashSet that keeps the source's iteration
        // order, so later changes to one set do not reach the other. A null set leaves scopeSet
        // unset, while the scope string above is copied as it is.
        Set<String> set = oAuth2Token.getScopeSet();
        if (set != null) {
            oAuth2TokenMedia.setScopeSet(new LinkedHashSet<String>(set));
        }
        oAuth2TokenMedia.setIdToken(oAuth2Token.getIdToken());
        oAuth2TokenMedia.setIssuedTokenType(oAuth2Token.getIssuedTokenType());

        return oAuth2TokenMedia;
    }
}
