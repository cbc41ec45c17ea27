/*
 * Response type for the trigger-action call; it reuses the token field and comparison logic of
 * APITokensResponseMedia unchanged.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Response media class for API Tokens.")
public class APITokensTriggerActionResponseMedia extends APITokensResponseMedia{
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.trigger.action.response+json";

}
