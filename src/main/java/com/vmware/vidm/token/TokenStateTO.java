/*
 * Lists the two token states; with Jackson's default enum handling each is written and read as its
 * exact constant name.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TokenState",
        description = "State of token. Active state indicates token is present in the system and is not revoked.")
@JsonIgnoreProperties(ignoreUnknown = true)
public enum TokenStateTO {
    ACTIVE,
    REVOKED;
}
