/*
 * Wraps the plain mapper bean qualified "delegate" and fixes up each result after the delegate has
 * copied the matching fields. The fixes include turning enums into their names, setting acct from
 * the principal, and deriving TTLs in minutes from the created and expiry times. Search summaries
 * also get an ACTIVE or EXPIRED status. Trigger-action responses are passed through unchanged.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensConstants;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.PatchAPITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokenSummaryMedia;
import com.vmware.vidm.accesscontrol.model.APIToken;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenSubType;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Decorator pattern implementation for {@link APITokensMapper}
 */
public abstract class APITokensMapperDecorator implements APITokensMapper {

    /**
     * This bean supplies the field-by-field copy, and every override below calls it first and then
     * overwrites some of its fields.
     */
    @Autowired
    @Qualifier("delegate")
    private APITokensMapper delegate;

    @Override
    public APIToken toAPIToken(APITokensRequestMedia apiTokensRequestMedia) {

        APIToken apiToken = delegate.toAPIToken(apiTokensRequestMedia);
        // A request that gives no use count gets the default count.
        if(apiToken.getMaxCountOfUses() == null) {
            apiToken.setMaxCountOfUses(APITokensConstants.DEFAULT_COUNT_OF_USES);
        }
        return apiToken;
    }

    @Override
    public APITokensResponseMedia toAPITokensResponseMedia(APIToken apiToken) {

        APITokensResponseMedia apiTokenResponseMedia = delegate.toAPITokensResponseMedia(apiToken);
        // Token type is checked for null but sub-type is not, so the APIToken must carry a
        // sub-type.
        if(apiToken.getTokenType()!=null) apiTokenResponseMedia.setTokenType(apiToken.getTokenType().name());
        apiTokenResponseMedia.setTokenSubType(apiToken.getTokenSubType().name());
        apiTokenResponseMedia.setAcct(apiToken.getPrincipal());
        return apiTokenResponseMedia;
    }

    @Override
    public SearchAPITokenSummaryMedia toSearchAPITokenSummaryMedia(Token token) {

        SearchAPITokenSummaryMedia searchAPITokenSummaryMedia = delegate.toSearchAPITokenSummaryMedia(token);
        // Fields are only set for API_CLIENT and USER sub-types, and any other sub-type keeps
        // whatever the delegate copied.
        if(token.getTokenSubType()!=null) {
            searchAPITokenSummaryMedia.setTokenSubType(token.getTokenSubType().name());
            if (TokenSubType.API_CLIENT.equals(token.getTokenSubType())) {
                searchAPITokenSummaryMedia.setClientId(token.getPrincipal());
                searchAPITokenSummaryMedia.setClientUUID(token.getOauthClientId() != null ? token.getOauthClientId().toString() : null);
                // For API clients, the principal is exposed as the client id and the user id is
                // cleared.
                searchAPITokenSummaryMedia.setUserId(null);
            }
            else if(TokenSubType.USER.equals(token.getTokenSubType())){
                searchAPITokenSummaryMedia.setUserId(token.getUserId() != null ? token.getUserId().toString() : null);
            }
        }
        // TTL is counted in whole minutes, so created 10:00:00 and expires 12:30:59 gives 150.
        // Type, created and expiry dates must all be set here.
        searchAPITokenSummaryMedia.setTokenType(token.getTokenType().name());
        searchAPITokenSummaryMedia.setAcct(token.getPrincipal());
        searchAPITokenSummaryMedia.setExpirationDate(token.getExpires());
        searchAPITokenSummaryMedia.setApiTokenTtl(ChronoUnit.MINUTES.between(token.getCreatedDate(), token.getExpires()));
        searchAPITokenSummaryMedia.setId(token.getTokenId());
        searchAPITokenSummaryMedia.setAccessTokenTtl(token.getAccessTokenTtl());
        searchAPITokenSummaryMedia.setPrincipalName(token.getPrincipal());

        // set the token status based of the token expiry date.
        if (token.getExpires().isAfter(LocalDateTime.now(Clock.systemUTC()))) {
            // Expiry is compared with the current UTC time, so the stored expiry is read as UTC.
            // An expiry exactly equal to now counts as EXPIRED.
            searchAPITokenSummaryMedia.setTokenStatus("ACTIVE");
        } else {
            searchAPITokenSummaryMedia.setTokenStatus("EXPIRED");
        }
        return searchAPITokenSummaryMedia;
    }

    @Override
    public APITokensRequestMedia toAPITokensRequestMedia(Token token) {

        APITokensRequestMedia apiTokensRequestMedia = delegate.toAPITokensRequestMedia(token);
        // The TTL uses the same whole-minute difference as the search summary, and it is negative
        // if the expiry comes before creation.
        apiTokensRequestMedia.setApiTokenTtl(ChronoUnit.MINUTES.between(token.getCreatedDate(), token.getExpires()));
        // The OAuth client id replaces the client id only when one is present, and it is written
        // as text.
        if(token.getOauthClientId()!=null) apiTokensRequestMedia.setClientId(token.getOauthClientId().toString());
        return apiTokensRequestMedia;
    }

    @Override
    public APITokensTriggerActionResponseMedia toAPITokensTriggerActionResponseMedia(APITokensResponseMedia apiTokensResponseMedia) {
        return delegate.toAPITokensTriggerActionResponseMedia(apiTokensResponseMedia);
    }

    @Override
    public PatchAPITokensResponseMedia toPatchAPITokensResponseMedia(Token token) {

        PatchAPITokensResponseMedia patchAPITokensResponseMedia = delegate.toPatchAPITokensResponseMedia(token);
        // As with APIToken responses, the type may be null but the sub-type must be set.
        if(token.getTokenType()!=null) patchAPITokensResponseMedia.setTokenType(token.getTokenType().name());
        patchAPITokensResponseMedia.setTokenSubType(token.getTokenSubType().name());
        patchAPITokensResponseMedia.setAcct(token.getPrincipal());
        // the API token's id, as in search summaries and the path, not the row id the delegate copied
        patchAPITokensResponseMedia.setId(token.getTokenId());
        return patchAPITokensResponseMedia;
    }
}
