/*
 * Wraps a set of allowed CORS origin strings that is written to JSON under the name
 * cors_allowed_origins, and Jackson ignores unknown properties when reading it.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

@Schema(name = "CorsOriginsMedia", description = "Allowed CORS origins")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CorsOriginsMedia {

    public static final String MEDIA_TYPE_NAME = "application/cors+json";

    private Set<String> corsOrigins;

    /**
     * The no-argument constructor leaves corsOrigins null until setCorsOrigins is called.
     */
    public CorsOriginsMedia(){

    }

    /**
     * The given set is stored as is, without being copied.
     */
    public CorsOriginsMedia(Set<String> corsOrigins) {
        this.corsOrigins = corsOrigins;
    }

    @Schema(
            description = "A collection of allowed CORS origins",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY
    )
    @JsonProperty("cors_allowed_origins")
    public Set<String> getCorsOrigins() {
        return corsOrigins;
    }

    public void setCorsOrigins(Set<String> corsOrigins) {
        this.corsOrigins = corsOrigins;
    }


}
