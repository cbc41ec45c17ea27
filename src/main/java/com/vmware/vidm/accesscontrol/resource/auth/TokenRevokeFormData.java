/*
 * Documents the form body of the token revocation request for the OpenAPI schema only.
 * TokenRevokeResource reads the fields as separate form parameters and references this class only
 * in its request-body annotation. The length and character rules on token mirror the constraint
 * the resource enforces.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        name = "TokenRevokeFormData",
        description = "The form fields that can be used when requesting an access token to be invalidated"
)
public class TokenRevokeFormData {

    @Schema(description = "The token that the client wants to get revoked",
            example = "eyJ0eXAiOiJKV1QiLCJhbGciOiJSUzI1NiJ9xxxxHVcA76zjsGN2w...",
            requiredMode = Schema.RequiredMode.REQUIRED,
            name = "token",
            maxLength = 4096,
            pattern = "^[a-zA-Z0-9+/\\-_=.]+$")
    public String token;

    /**
     * The two allowable values are documentation; the resource enforces the hint separately
     * against TokenHintType.
     */
    @Schema(description = "A hint about the type of the token\n" +
            "           submitted for revocation.  Clients MAY pass this parameter in\n" +
            "           order to help the authorization server to optimize the token\n" +
            "           lookup.",
            example = "access_token",
            name = "token_type_hint",
            allowableValues = {"access_token", "refresh_token"})
    public String tokenHint;
}
