/*
 * Response body for token creation: adds the token string to the fields inherited from
 * APITokensMedia and widens equals and hashCode to cover it.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "Response media class for API Tokens.")
public class APITokensResponseMedia extends APITokensMedia {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.vidm.api-tokens.create.response+json";

    @JsonProperty("token")
    protected String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The getClass check means a trigger-action or regenerate response, both of which extend this
     * class, never equals a plain response even with the same token.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        APITokensResponseMedia that = (APITokensResponseMedia) o;
        return Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), token);
    }
}
