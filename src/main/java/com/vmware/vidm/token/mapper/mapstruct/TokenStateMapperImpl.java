/*
 * Implements TokenStateMapper by building a TokenStateMedia whose only populated field is the
 * token's state, converted by the switch helper below. A null token gives null media. A null state
 * gives null tokenState.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.TokenStateMedia;
import com.vmware.vidm.token.TokenStateTO;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;

import org.springframework.stereotype.Component;

@Component
public class TokenStateMapperImpl implements TokenStateMapper {

    @Override
    public TokenStateMedia toMedia(Token token) {
        if ( token == null ) {
            return null;
        }

        TokenStateMedia tokenStateMedia = new TokenStateMedia();

        // selfUri and links are never set here, matching the ignore rules declared on the
        // interface.
        tokenStateMedia.setTokenState( tokenStateToTokenStateTO( token.getState() ) );

        return tokenStateMedia;
    }

    protected TokenStateTO tokenStateToTokenStateTO(TokenState tokenState) {
        if ( tokenState == null ) {
            return null;
        }

        TokenStateTO tokenStateTO;

        // ACTIVE and REVOKED map to same-named constants; any other constant throws
        // IllegalArgumentException from toMedia.
        switch ( tokenState ) {
            case ACTIVE: tokenStateTO = TokenStateTO.ACTIVE;
            break;
            case REVOKED: tokenStateTO = TokenStateTO.REVOKED;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + tokenState );
        }

        return tokenStateTO;
    }
}
