package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Represents a complete media for a token.
 */
@Schema(name = "Token",
        description = "Holds a complete token")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenMedia extends AbstractMediaType {
    /**
     * Media type string that identifies this token payload.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.token+json";

    // The token in string
    private String token;

    // required for the JSON Library
    protected TokenMedia() {

    }

    /**
     * Passing token for token object.
     * Note this constructor does not do any checks on the token and hence when using this,
     * validation on token should be done before.
     * @param token the token in string format
     */
    public TokenMedia(final String token) {
        this.token = token;
    }

    @Schema(description = "Token in string format",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Fluent setter: it changes this instance and returns it, so chained calls modify the original
     * object, not a copy.
     */
    public TokenMedia withToken(final String token) {
        this.token = token;
        return this;
    }
}
