/*
 * Converts API token data between the client request and response media, the APIToken model and
 * the stored Token entity, copying fields one by one. No state is kept between calls. Every method
 * returns null for a null source and otherwise builds a new target. Token type and subtype become
 * the strings returned by name(), and ids become strings. Each of these conversions is skipped
 * when the source value is null, so the target field keeps its default.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.PatchAPITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokenSummaryMedia;
import com.vmware.vidm.accesscontrol.model.APIToken;
import com.vmware.vidm.token.datastore.model.Token;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under the "delegate" qualifier, so injection points that ask for that qualifier
 * receive this mapper.
 */
@Component
@Qualifier("delegate")
public class APITokensMapperImpl_ implements APITokensMapper {

    /**
     * Builds a new APIToken from what a client supplies: display name, both TTLs, the maximum use
     * count and the description. Id, type, status, dates and the token value are not copied here
     * and stay unset.
     */
    @Override
    public APIToken toAPIToken(APITokensRequestMedia aPITokensRequestMedia) {
        if ( aPITokensRequestMedia == null ) {
            return null;
        }

        APIToken aPIToken = new APIToken();

        aPIToken.setTokenDisplayName( aPITokensRequestMedia.getTokenDisplayName() );
        aPIToken.setApiTokenTtl( aPITokensRequestMedia.getApiTokenTtl() );
        aPIToken.setAccessTokenTtl( aPITokensRequestMedia.getAccessTokenTtl() );
        aPIToken.setMaxCountOfUses( aPITokensRequestMedia.getMaxCountOfUses() );
        aPIToken.setTokenDescription( aPITokensRequestMedia.getTokenDescription() );

        return aPIToken;
    }

    /**
     * Copies the model into the response body. The response's client, account, user-status and
     * modified-date fields are not set by this method, so they keep their defaults.
     */
    @Override
    public APITokensResponseMedia toAPITokensResponseMedia(APIToken aPIToken) {
        if ( aPIToken == null ) {
            return null;
        }

        APITokensResponseMedia aPITokensResponseMedia = new APITokensResponseMedia();

        aPITokensResponseMedia.setId( aPIToken.getId() );
        aPITokensResponseMedia.setTokenDisplayName( aPIToken.getTokenDisplayName() );
        // Only a non-null type is converted, because calling name() on null would throw a
        // NullPointerException. A missing type leaves the response field unset.
        if ( aPIToken.getTokenType() != null ) {
            aPITokensResponseMedia.setTokenType( aPIToken.getTokenType().name() );
        }
        if ( aPIToken.getTokenSubType() != null ) {
            aPITokensResponseMedia.setTokenSubType( aPIToken.getTokenSubType().name() );
        }
        aPITokensResponseMedia.setTokenSuffix( aPIToken.getTokenSuffix() );
        aPITokensResponseMedia.setApiTokenTtl( aPIToken.getApiTokenTtl() );
        aPITokensResponseMedia.setAccessTokenTtl( aPIToken.getAccessTokenTtl() );
        aPITokensResponseMedia.setExpirationDate( aPIToken.getExpirationDate() );
        aPITokensResponseMedia.setLastAccessTime( aPIToken.getLastAccessTime() );
        aPITokensResponseMedia.setCreatedDate( aPIToken.getCreatedDate() );
        aPITokensResponseMedia.setTokenStatus( aPIToken.getTokenStatus() );
        aPITokensResponseMedia.setTokenDescription( aPIToken.getTokenDescription() );
        // The token value held by the model is copied into the response unchanged.
        aPITokensResponseMedia.setToken( aPIToken.getToken() );

        return aPITokensResponseMedia;
    }

    /**
     * Summarises a stored Token for search results. Unlike the response mapping, it carries the
     * modified date and the owner's user id. It does not copy the API token TTL, the expiration
     * date, the status or the token value.
     */
    @Override
    public SearchAPITokenSummaryMedia toSearchAPITokenSummaryMedia(Token tokens) {
        if ( tokens == null ) {
            return null;
        }

        SearchAPITokenSummaryMedia searchAPITokenSummaryMedia = new SearchAPITokenSummaryMedia();

        // The id is converted only when present, because String.valueOf on a null object would
        // give the text "null" instead of leaving the field empty.
        if ( tokens.getId() != null ) {
            searchAPITokenSummaryMedia.setId( String.valueOf( tokens.getId() ) );
        }
        searchAPITokenSummaryMedia.setTokenDisplayName( tokens.getTokenDisplayName() );
        if ( tokens.getTokenType() != null ) {
            searchAPITokenSummaryMedia.setTokenType( tokens.getTokenType().name() );
        }
        if ( tokens.getTokenSubType() != null ) {
            searchAPITokenSummaryMedia.setTokenSubType( tokens.getTokenSubType().name() );
        }
        searchAPITokenSummaryMedia.setTokenSuffix( tokens.getTokenSuffix() );
        searchAPITokenSummaryMedia.setAccessTokenTtl( tokens.getAccessTokenTtl() );
        searchAPITokenSummaryMedia.setLastAccessTime( tokens.getLastAccessTime() );
        searchAPITokenSummaryMedia.setCreatedDate( tokens.getCreatedDate() );
        searchAPITokenSummaryMedia.setModifiedDate( tokens.getModifiedDate() );
        searchAPITokenSummaryMedia.setTokenDescription( tokens.getTokenDescription() );
        // toString() is called only on a non-null user id, which avoids a NullPointerException. A
        // missing owner leaves the summary's userId unset.
        if ( tokens.getUserId() != null ) {
            searchAPITokenSummaryMedia.setUserId( tokens.getUserId().toString() );
        }

        return searchAPITokenSummaryMedia;
    }

    /**
     * Recovers the request-side fields from a stored Token. The API token TTL is not copied, so it
     * stays unset in the result.
     */
    @Override
    public APITokensRequestMedia toAPITokensRequestMedia(Token tokens) {
        if ( tokens == null ) {
            return null;
        }

        APITokensRequestMedia aPITokensRequestMedia = new APITokensRequestMedia();

        aPITokensRequestMedia.setTokenDisplayName( tokens.getTokenDisplayName() );
        aPITokensRequestMedia.setAccessTokenTtl( tokens.getAccessTokenTtl() );
        aPITokensRequestMedia.setMaxCountOfUses( tokens.getMaxCountOfUses() );
        aPITokensRequestMedia.setTokenDescription( tokens.getTokenDescription() );

        return aPITokensRequestMedia;
    }

    /**
     * Copies a response body field for field into the trigger-action response, including the
     * client, account, user-status and token values. Both objects then carry the same data, and no
     * types are converted because the fields are already strings or pass through as they are.
     */
    @Override
    public APITokensTriggerActionResponseMedia toAPITokensTriggerActionResponseMedia(APITokensResponseMedia aPITokensResponseMedia) {
        if ( aPITokensResponseMedia == null ) {
            return null;
        }

        APITokensTriggerActionResponseMedia aPITokensTriggerActionResponseMedia = new APITokensTriggerActionResponseMedia();

        aPITokensTriggerActionResponseMedia.setId( aPITokensResponseMedia.getId() );
        aPITokensTriggerActionResponseMedia.setClientDisplayName( aPITokensResponseMedia.getClientDisplayName() );
        aPITokensTriggerActionResponseMedia.setClientId( aPITokensResponseMedia.getClientId() );
        aPITokensTriggerActionResponseMedia.setClientType( aPITokensResponseMedia.getClientType() );
        aPITokensTriggerActionResponseMedia.setTokenDisplayName( aPITokensResponseMedia.getTokenDisplayName() );
        aPITokensTriggerActionResponseMedia.setTokenType( aPITokensResponseMedia.getTokenType() );
        aPITokensTriggerActionResponseMedia.setTokenSubType( aPITokensResponseMedia.getTokenSubType() );
        aPITokensTriggerActionResponseMedia.setTokenSuffix( aPITokensResponseMedia.getTokenSuffix() );
        aPITokensTriggerActionResponseMedia.setApiTokenTtl( aPITokensResponseMedia.getApiTokenTtl() );
        aPITokensTriggerActionResponseMedia.setAccessTokenTtl( aPITokensResponseMedia.getAccessTokenTtl() );
        aPITokensTriggerActionResponseMedia.setAcct( aPITokensResponseMedia.getAcct() );
        aPITokensTriggerActionResponseMedia.setUserStatus( aPITokensResponseMedia.getUserStatus() );
        aPITokensTriggerActionResponseMedia.setExpirationDate( aPITokensResponseMedia.getExpirationDate() );
        aPITokensTriggerActionResponseMedia.setLastAccessTime( aPITokensResponseMedia.getLastAccessTime() );
        aPITokensTriggerActionResponseMedia.setCreatedDate( aPITokensResponseMedia.getCreatedDate() );
        aPITokensTriggerActionResponseMedia.setModifiedDate( aPITokensResponseMedia.getModifiedDate() );
        aPITokensTriggerActionResponseMedia.setTokenStatus( aPITokensResponseMedia.getTokenStatus() );
        aPITokensTriggerActionResponseMedia.setTokenDescription( aPITokensResponseMedia.getTokenDescription() );
        aPITokensTriggerActionResponseMedia.setToken( aPITokensResponseMedia.getToken() );

        return aPITokensTriggerActionResponseMedia;
    }

    /**
     * Maps a stored Token to the body returned after a patch. It uses the same null-guarded id,
     * type and subtype conversions as the search summary but does not carry the user id.
     */
    @Override
    public PatchAPITokensResponseMedia toPatchAPITokensResponseMedia(Token token) {
        if ( token == null ) {
            return null;
        }

        PatchAPITokensResponseMedia patchAPITokensResponseMedia = new PatchAPITokensResponseMedia();

        // As in the search summary, a null id leaves the field unset rather than becoming the text
        // "null".
        if ( token.getId() != null ) {
            patchAPITokensResponseMedia.setId( String.valueOf( token.getId() ) );
        }
        patchAPITokensResponseMedia.setTokenDisplayName( token.getTokenDisplayName() );
        if ( token.getTokenType() != null ) {
            patchAPITokensResponseMedia.setTokenType( token.getTokenType().name() );
        }
        if ( token.getTokenSubType() != null ) {
            patchAPITokensResponseMedia.setTokenSubType( token.getTokenSubType().name() );
        }
        patchAPITokensResponseMedia.setTokenSuffix( token.getTokenSuffix() );
        patchAPITokensResponseMedia.setAccessTokenTtl( token.getAccessTokenTtl() );
        patchAPITokensResponseMedia.setLastAccessTime( token.getLastAccessTime() );
        patchAPITokensResponseMedia.setCreatedDate( token.getCreatedDate() );
        patchAPITokensResponseMedia.setModifiedDate( token.getModifiedDate() );
        patchAPITokensResponseMedia.setTokenDescription( token.getTokenDescription() );

        return patchAPITokensResponseMedia;
    }
}
