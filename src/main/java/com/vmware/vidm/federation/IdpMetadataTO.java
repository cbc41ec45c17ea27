/*
 * Holds one key/value pair of identity provider metadata for JSON exchange. Lombok supplies the
 * no-argument constructor and setters used during deserialization, while the two-argument
 * constructor and the with methods let code build pairs directly.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Identity Provider's metadata")
@JsonIgnoreProperties(ignoreUnknown = true)
@lombok.NoArgsConstructor
@lombok.Setter
public final class IdpMetadataTO {
    private String key;
    private String value;

    public IdpMetadataTO(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Schema(description = "Metadata's key")
    public String getKey() {
        return this.key;
    }

    @Schema(description = "Metadata's value")
    public String getValue() {
        return this.value;
    }

    /**
     * Mutates this instance and returns it, so chained calls fill one object rather than producing
     * copies.
     */
    public IdpMetadataTO withKey(final String key) {
        this.key = key;
        return this;
    }

    public IdpMetadataTO withValue(final String value) {
        this.value = value;
        return this;
    }
}
