/*
 * Builds REST media for a generated token by copying its token, original id and max session age.
 * The token type is converted through the injected TokenInfoMapper.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.GeneratedTokenMedia;
import com.vmware.vidm.token.model.GeneratedToken;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GeneratedTokenMapperImpl implements GeneratedTokenMapper
{
    /**
     * Injected by Spring. Only its toRest(TokenType) is used here.
     */
    @Autowired
    private TokenInfoMapper tokenInfoMapper;
    @Override
    public GeneratedTokenMedia toMedia(GeneratedToken generatedToken)
    {
        // Null input gives null.
        if ( generatedToken == null )
        {
            return null;
        }

        GeneratedTokenMedia generatedTokenMedia = new GeneratedTokenMedia();

        generatedTokenMedia.setToken( generatedToken.getToken() );
        generatedTokenMedia.setOriginalTokenId( generatedToken.getOriginalTokenId() );
        // The type name changes here under the value mappings declared on TokenInfoMapper; for
        // example, SESSION_TOKEN becomes session.
        generatedTokenMedia.setTokenType( tokenInfoMapper.toRest( generatedToken.getTokenType() )
        );
        generatedTokenMedia.setMaxSessionAge( generatedToken.getMaxSessionAge());

        return generatedTokenMedia;
    }
}
