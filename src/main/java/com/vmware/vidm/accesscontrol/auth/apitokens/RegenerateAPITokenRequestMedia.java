/*
 * JSON body asking for an existing API token to be regenerated. It carries one required token
 * string, ignores unknown properties, and compares by that string plus the AbstractMediaType
 * state.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.Objects;

@Schema(description = "Request media for API Token regeneration via SDK.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegenerateAPITokenRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.regenerate.request+json";

    @JsonProperty("api_token")
    @Schema(description = "An active API Token of an oauth client or a SSO user to be regenerated.",
            example = "vidb_NPCiZ...")
    @NotBlank(message = "apitoken.bad.request.token.required")
    public String apiToken;

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    /**
     * The identity check returns early, so an instance equals itself without reaching the class
     * check or super.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        RegenerateAPITokenRequestMedia that = (RegenerateAPITokenRequestMedia) o;
        return Objects.equals(apiToken, that.apiToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), apiToken);
    }
}
