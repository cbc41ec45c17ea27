/*
 * Response type for regeneration; it inherits the token field and equality rules from
 * APITokensResponseMedia.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Response media class for API Tokens.")
public class RegenerateAPITokenResponseMedia extends APITokensResponseMedia{

    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.regenerate.response+json";

}
