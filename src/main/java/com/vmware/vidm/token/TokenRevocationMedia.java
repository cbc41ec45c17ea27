/*
 * Describes a request to revoke one token, reusing the token handling of TokenIdMedia and adding a
 * flag that asks for tokens referencing it to be revoked too.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Represents a token revocation request.
 */
@Schema(name = "TokenRevocation",
        description = "Media type for token revocation request")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenRevocationMedia extends TokenIdMedia{

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.token.revocation+json";

    /**
     * Primitive, so it reads false unless withRevokeReferencedTokens sets it; there is no plain
     * setter, so the chained method is the only code shown here that changes it.
     */
    private boolean revokeReferencedTokens;

    // required for the JSON Library
    private TokenRevocationMedia() {

    }

    public TokenRevocationMedia(final String token) {
        super(token);

    }

    @Schema(description = "Indicates if tokens that reference this token must be revoked",
            defaultValue = "false",
            example = "true")
    public boolean isRevokeReferencedTokens() {
        return revokeReferencedTokens;
    }

    public TokenRevocationMedia withRevokeReferencedTokens(final boolean includeReferencedTokens) {
        this.revokeReferencedTokens = includeReferencedTokens;
        return this;
    }
}
