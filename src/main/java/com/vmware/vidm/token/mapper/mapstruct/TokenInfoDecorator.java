/*
 * Wraps a TokenInfoMapper so that token media gain a self link built from the token id. toMedia
 * runs the injected delegate first and then sets selfUri. The other conversions stay abstract for
 * a subclass.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.datastore.model.Token;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class TokenInfoDecorator implements TokenInfoMapper
{

    @Autowired
    @Qualifier( "delegate" )
    private TokenInfoMapper delegate;

    @Override
    public TokenInfoMedia toMedia(Token token) {

        TokenInfoMedia tokenInfoMedia = delegate.toMedia(token);
        if (tokenInfoMedia == null) {
            return null;
        }
        // For token id abc, the self link is /token/tokens/abc. The cast restores the media type
        // on withSelfUri's result.
        tokenInfoMedia = (TokenInfoMedia) tokenInfoMedia.withSelfUri("/token/tokens/" + tokenInfoMedia.getTokenId());

        return tokenInfoMedia;
    }
}
