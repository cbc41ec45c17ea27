/*
 * Lists three token sub types, mapped by Jackson's default enum handling to and from JSON by exact
 * constant name.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TokenSubType",
        description = "Token sub type could be API_CLIENT, USER or EMERGENCY")
@JsonIgnoreProperties(ignoreUnknown = true)
public enum TokenSubTypeTo {
    API_CLIENT,
    USER,
    EMERGENCY;
}
