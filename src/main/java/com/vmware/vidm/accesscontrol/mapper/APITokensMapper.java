/*
 * Declares the conversions between API token request and response media, the access-control
 * APIToken model and the stored Token. MapStruct generates the plain mapping, and
 * APITokensMapperDecorator adjusts the result of each call.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.PatchAPITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokenSummaryMedia;
import com.vmware.vidm.accesscontrol.model.APIToken;
import com.vmware.vidm.token.datastore.model.Token;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
@DecoratedWith(APITokensMapperDecorator.class)
public interface APITokensMapper {

    APIToken toAPIToken(APITokensRequestMedia apiTokensRequestMedia);

    APITokensResponseMedia toAPITokensResponseMedia(APIToken apiToken);

    SearchAPITokenSummaryMedia toSearchAPITokenSummaryMedia (Token token);

    APITokensRequestMedia toAPITokensRequestMedia (Token token);

    /**
     * The trigger-action response leaves selfUri and links unmapped, so they stay unset after
     * conversion.
     */
    @Mappings({
            @Mapping(target="selfUri", ignore=true),
            @Mapping(target="links", ignore=true),
    })
    APITokensTriggerActionResponseMedia toAPITokensTriggerActionResponseMedia (APITokensResponseMedia apiTokensResponseMedia);

    PatchAPITokensResponseMedia toPatchAPITokensResponseMedia (Token token);
}
