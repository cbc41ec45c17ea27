/*
 * JSON body for updating an existing API token, covering only the display name, access-token
 * lifetime, use count and description. Unknown JSON properties are ignored instead of failing
 * binding, and equals and hashCode cover the four fields on top of the AbstractMediaType state.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Objects;

import org.hibernate.validator.constraints.Range;

@Schema(description = "Request media for Patch API Token.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatchAPITokensRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.patch.request+json";

    @JsonProperty("token_display_name")
    @Size(min = APITokensConstants.MIN_LENGTH_TOKEN_DISPLAY_NAME, max = APITokensConstants.MAX_LENGTH_TOKEN_DISPLAY_NAME, message = "apitoken.bad.request.token.display.name.length.invalid")
    @NotBlank(message = "apitoken.bad.request.token.display.name.required")
    protected String tokenDisplayName;

    @JsonProperty("access_token_ttl")
    @Range(min = APITokensConstants.MIN_ACCESS_TOKEN_TTL, max = APITokensConstants.MAX_ACCESS_TOKEN_TTL, message = "apitoken.bad.request.access.token.ttl.invalid")
    @Schema(description = "Access token ttl in minutes.")
    protected Long accessTokenTtl;

    /**
     * As in the create request, the two values only document the schema and are not enforced by a
     * constraint.
     */
    @JsonProperty("max_count_of_uses")
    @Schema(allowableValues = {"1", "-1"})
    protected Integer maxCountOfUses;

    /**
     * Only an upper bound applies, so a missing description passes.
     */
    @JsonProperty("token_description")
    @Size(max = APITokensConstants.MAX_LENGTH_TOKEN_DESCRIPTION, message = "apitoken.bad.request.token.description.length.invalid")
    protected String tokenDescription;

    public String getTokenDisplayName() {
        return tokenDisplayName;
    }

    public void setTokenDisplayName(String tokenDisplayName) {
        this.tokenDisplayName = tokenDisplayName;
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

    public String getTokenDescription() {
        return tokenDescription;
    }

    public void setTokenDescription(String tokenDescription) {
        this.tokenDescription = tokenDescription;
    }

    /**
     * getClass equality keeps subclasses apart; the four field checks use Objects.equals, so two
     * patches that both omit a field still match on it.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        PatchAPITokensRequestMedia that = (PatchAPITokensRequestMedia) o;
        return Objects.equals(tokenDisplayName, that.tokenDisplayName)
                && Objects.equals(accessTokenTtl, that.accessTokenTtl)
                && Objects.equals(maxCountOfUses, that.maxCountOfUses)
                && Objects.equals(tokenDescription, that.tokenDescription)
                ;
    }

    /**
     * Mirrors equals field for field, so equal patches hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), tokenDisplayName, accessTokenTtl,
                maxCountOfUses, tokenDescription);
    }
}
