/*
 * Describes the JSON body for creating an API token. Jackson binds the snake_case properties to
 * the fields, and Bean Validation checks the display name, both lifetimes and the description
 * length against bounds held in APITokensConstants. equals and hashCode extend the
 * AbstractMediaType versions with all six fields declared here.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Objects;

import org.hibernate.validator.constraints.Range;

@Schema(description = "Request media for API Tokens.")
public class APITokensRequestMedia extends AbstractMediaType {
    /**
     * Vendor JSON content type that identifies the create request body.
     */
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.create.request+json";

    @JsonProperty("token_display_name")
    @Size(min = APITokensConstants.MIN_LENGTH_TOKEN_DISPLAY_NAME, max = APITokensConstants.MAX_LENGTH_TOKEN_DISPLAY_NAME, message = "apitoken.bad.request.token.display.name.length.invalid")
    @NotBlank(message = "apitoken.bad.request.token.display.name.required")
    protected String tokenDisplayName;

    @JsonProperty("api_token_ttl")
    @Range(min = APITokensConstants.MIN_API_TOKEN_TTL, max = APITokensConstants.MAX_API_TOKEN_TTL, message = "apitoken.bad.request.api.token.ttl.invalid")
    @Schema(description = "API token ttl in minutes.")
    @NotNull(message = "apitoken.bad.request.api.token.ttl.required")
    protected Long apiTokenTtl;

    /**
     * Same pattern as the API token lifetime: required, and bounded by its own pair of constants.
     */
    @JsonProperty("access_token_ttl")
    @Range(min = APITokensConstants.MIN_ACCESS_TOKEN_TTL, max = APITokensConstants.MAX_ACCESS_TOKEN_TTL, message = "apitoken.bad.request.access.token.ttl.invalid")
    @Schema(description = "Access token ttl in minutes.")
    @NotNull(message = "apitoken.bad.request.access.token.ttl.required")
    protected Long accessTokenTtl;

    /**
     * The allowable values only shape the generated API schema; no constraint annotation checks
     * them at validation time.
     */
    @JsonProperty("max_count_of_uses")
    @Schema(allowableValues = {"1", "-1"})
    protected Integer maxCountOfUses;

    /**
     * Only a maximum applies, so a null or empty description passes validation.
     */
    @JsonProperty("token_description")
    @Size(max = APITokensConstants.MAX_LENGTH_TOKEN_DESCRIPTION, message = "apitoken.bad.request.token.description.length.invalid")
    protected String tokenDescription;

    /**
     * Carries no constraints, so a request may leave it out and it stays null.
     */
    @JsonProperty("client_id")
    protected String clientId;

    public String getTokenDisplayName() {
        return tokenDisplayName;
    }

    public void setTokenDisplayName(String tokenDisplayName) {
        this.tokenDisplayName = tokenDisplayName;
    }

    public Long getApiTokenTtl() {
        return apiTokenTtl;
    }

    public void setApiTokenTtl(Long apiTokenTtl) {
        this.apiTokenTtl = apiTokenTtl;
    }

    public Long getAccessTokenTtl() {
        return accessTokenTtl;
    }

    public void setAccessTokenTtl(Long accessTokenTtl) {
        this.accessTokenTtl = accessTokenTtl;
    }

    public Integer getMaxCountOfUses() {
        return maxCountOfUses;
    }

    public void setMaxCountOfUses(Integer maxCountOfUses) {
        this.maxCountOfUses = maxCountOfUses;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTokenDescription() {
        return tokenDescription;
    }

    public void setTokenDescription(String tokenDescription) {
        this.tokenDescription = tokenDescription;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain request;
     * Objects.equals lets two null fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares the state held by AbstractMediaType before the fields declared here.
        if (!super.equals(o)) {
            return false;
        }
        APITokensRequestMedia that = (APITokensRequestMedia) o;
        return Objects.equals(tokenDisplayName, that.tokenDisplayName)
                && Objects.equals(apiTokenTtl, that.apiTokenTtl)
                && Objects.equals(accessTokenTtl, that.accessTokenTtl)
                && Objects.equals(maxCountOfUses, that.maxCountOfUses)
                && Objects.equals(tokenDescription, that.tokenDescription)
                && Objects.equals(clientId, that.clientId)
                ;
    }

    /**
     * Hashes the same fields that equals compares, plus the parent hash, so equal requests give
     * equal hashes; null fields add zero inside Objects.hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), tokenDisplayName, apiTokenTtl, accessTokenTtl,
                maxCountOfUses, tokenDescription, clientId);
    }
}
