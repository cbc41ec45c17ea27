/*
 * Response type for a patch call; it adds nothing to APITokensMedia beyond its own content type
 * name.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Response media class for Patch API Token.")
public class PatchAPITokensResponseMedia extends APITokensMedia {
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.patch.response+json";

}
