package com.vmware.vidm.accesscontrol.token;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The jwt form of a token expand response: the full signed token, overflowed claims included.
 */
@Schema(name = "ExpandedJwt", description = "The expanded token as a signed JWT")
public class ExpandedJwt {

    @JsonProperty("jwt")
    private final String jwt;

    public ExpandedJwt(final String jwt) {
        this.jwt = jwt;
    }

    @Schema(description = "The signed JWT")
    public String getJwt() {
        return jwt;
    }
}
