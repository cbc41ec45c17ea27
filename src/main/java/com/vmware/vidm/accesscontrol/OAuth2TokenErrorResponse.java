package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body of the token endpoint (RFC 6749 section 5.2): the error code and a readable
 * description.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OAuth2TokenErrorResponse {

    @JsonProperty("error")
    private final String error;

    @JsonProperty("error_description")
    private final String errorDescription;

    public OAuth2TokenErrorResponse(final String error, final String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
