/*
 * Wraps a single TokenStateTO value as a JSON body of the media type in MEDIA_TYPE; setTokenState
 * and withTokenState both overwrite the same field, the latter returning this for chaining.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TokenState",
        description = "Represent the state of the token. Example: ACTIVE,REVOKED")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenStateMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.state+json";

    /**
     * Stays null when built with the no-arg constructor until a setter runs; the schema marks it
     * read-only and limits it to the two TokenStateTO names.
     */
    private TokenStateTO tokenState;

    public TokenStateMedia() {

    }

    public TokenStateMedia(TokenStateTO tokenState) {
        this.tokenState = tokenState;
    }

    @Schema(description = "State of token",
    requiredMode = Schema.RequiredMode.REQUIRED,
    accessMode = Schema.AccessMode.READ_ONLY,
    allowableValues = {"ACTIVE", "REVOKED"},
    example = "ACTIVE")
    public TokenStateTO getTokenState() {
        return tokenState;
    }

    public TokenStateMedia withTokenState(TokenStateTO tokenState) {
        this.tokenState = tokenState;
        return this;
    }

    public void setTokenState(TokenStateTO tokenState) {
        this.tokenState = tokenState;
    }
}
