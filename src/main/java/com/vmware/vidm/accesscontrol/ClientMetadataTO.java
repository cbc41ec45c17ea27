/*
 * Holds one key/value pair as a plain bean that Jackson reads and writes as JSON, skipping unknown
 * fields. The setters fill it after construction. Equality and hash code both use key and value
 * together, so entries compare by content.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * One key/value metadata entry of an OAuth2 client or tenant configuration.
 */
@Schema(name = "ClientMetadata", description = "Key/value metadata of a client")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientMetadataTO {

    private String key;
    private String value;

    /**
     * Lets Jackson create an empty object and fill it through the setters.
     */
    public ClientMetadataTO() {
    }

    public ClientMetadataTO(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Schema(description = "Metadata key")
    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    @Schema(description = "Metadata value")
    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ClientMetadataTO that = (ClientMetadataTO) o;
        // Objects.equals treats two null keys, or two null values, as equal, so two empty entries
        // are equal.
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries always land in the same hash
        // bucket.
        return Objects.hash(key, value);
    }
}
