/*
 * Builds a regenerate-token response from a trigger-action response by passing each getter's
 * result to the setter of the same name, including the token value itself. It is registered under
 * the "delegate" qualifier, so it is reached through the primary decorator bean rather than
 * injected directly by type. It holds no state.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.RegenerateAPITokenResponseMedia;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The "delegate" qualifier makes this the bean chosen for the decorator's qualified field, while
 * the primary subclass wins unqualified injection.
 */
@Component
@Qualifier("delegate")
public class RegenerateAPITokenResponseMediaMapperImpl_ implements RegenerateAPITokenResponseMediaMapper {

    @Override
    public RegenerateAPITokenResponseMedia toRegenerateAPITokenResponseMedia(final APITokensTriggerActionResponseMedia responseMedia) {
        // A null source gives a null result rather than an empty response.
        if ( responseMedia == null ) {
            return null;
        }

        // Every field is overwritten from the source without checks, so null or missing values in
        // the source carry over unchanged into the new object.
        RegenerateAPITokenResponseMedia regenerateAPITokenResponseMedia = new RegenerateAPITokenResponseMedia();

        regenerateAPITokenResponseMedia.setId( responseMedia.getId() );
        regenerateAPITokenResponseMedia.setClientDisplayName( responseMedia.getClientDisplayName() );
        regenerateAPITokenResponseMedia.setClientId( responseMedia.getClientId() );
        regenerateAPITokenResponseMedia.setClientType( responseMedia.getClientType() );
        regenerateAPITokenResponseMedia.setTokenDisplayName( responseMedia.getTokenDisplayName() );
        regenerateAPITokenResponseMedia.setTokenType( responseMedia.getTokenType() );
        regenerateAPITokenResponseMedia.setTokenSubType( responseMedia.getTokenSubType() );
        regenerateAPITokenResponseMedia.setTokenSuffix( responseMedia.getTokenSuffix() );
        regenerateAPITokenResponseMedia.setApiTokenTtl( responseMedia.getApiTokenTtl() );
        regenerateAPITokenResponseMedia.setAccessTokenTtl( responseMedia.getAccessTokenTtl() );
        regenerateAPITokenResponseMedia.setAcct( responseMedia.getAcct() );
        regenerateAPITokenResponseMedia.setUserStatus( responseMedia.getUserStatus() );
        regenerateAPITokenResponseMedia.setExpirationDate( responseMedia.getExpirationDate() );
        regenerateAPITokenResponseMedia.setLastAccessTime( responseMedia.getLastAccessTime() );
        regenerateAPITokenResponseMedia.setCreatedDate( responseMedia.getCreatedDate() );
        regenerateAPITokenResponseMedia.setModifiedDate( responseMedia.getModifiedDate() );
        regenerateAPITokenResponseMedia.setTokenStatus( responseMedia.getTokenStatus() );
        regenerateAPITokenResponseMedia.setTokenDescription( responseMedia.getTokenDescription() );
        regenerateAPITokenResponseMedia.setToken( responseMedia.getToken() );

        return regenerateAPITokenResponseMedia;
    }
}
