/*
 * Holds free-form migration metadata as a string-keyed map and converts it to and from a JSON
 * string with Vert.x JsonObject. Jackson binds the map from meta_data. The string getter is hidden
 * from JSON and from the schema, so it never becomes an extra property.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;
import io.vertx.core.json.JsonObject;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Schema(name = "MigrationMetaDataMedia", description = "Migration metadata payload")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationMetaDataMedia {
    @Schema(description = "Meta data information of migration")
    @NotEmpty
    @JsonProperty("meta_data")
    private Map<String, Object> metaData;

    // Helper method to serialize metadata to a JSON string
    @JsonIgnore
    @Schema(hidden = true)
    public String getMetaDataJsonString() {
        // A null map yields the text of an empty JSON object rather than null.
        if (metaData == null) {
            return "{}";
        }

        var json = new JsonObject(metaData);
        return json.encode();
    }

    // Helper method to set metadata from a JSON string
    public void setMetaDataFromJsonString(String jsonString) {
        // Null or empty input resets the map to a new empty HashMap without parsing. Malformed
        // text makes the JsonObject constructor throw, which leaves the current map unchanged.
        if (jsonString != null && !jsonString.isEmpty()) {
            var json = new JsonObject(jsonString);
            this.setMetaData(json.getMap());
        } else {
            this.metaData = new HashMap<>();
        }
    }
}
