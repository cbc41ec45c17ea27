/*
 * Lists token types; Jackson matches enum names exactly by default, so JSON must keep the mixed
 * case, e.g. session or API_TOKEN.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TokenType",
        description = "Token type could be session, access, refresh token, API_TOKEN or one time access token - ota")
@JsonIgnoreProperties(ignoreUnknown = true)
public enum TokenTypeTO {
    session,
    access,
    refresh,
    ota,
    API_TOKEN
}
