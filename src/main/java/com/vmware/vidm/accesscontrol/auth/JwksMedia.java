/*
 * Wraps a list of JwkTO entries as a JSON Web Key Set, serialized as an object with a single keys
 * array; unknown top-level members are ignored when it is read.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "JwksMedia", description = "The JWKS (JSON Web Key Set) as defined in the specification: https://www.rfc-editor.org/rfc/rfc7517")
@JsonIgnoreProperties(ignoreUnknown = true)
public class JwksMedia {
    /**
     * The standard JWK Set media type string, used as a content type; the list given to setKeys is
     * stored as passed.
     */
    public static final String MEDIA_TYPE_NAME = "application/jwk-set+json";
    private List<JwkTO> keys;

    @Schema(description = "A collection of public JWK (JSON Web Key)", requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY)
    public List<JwkTO> getKeys() {
        return keys;
    }

    public void setKeys(final List<JwkTO> keys) {
        this.keys = keys;
    }
}
