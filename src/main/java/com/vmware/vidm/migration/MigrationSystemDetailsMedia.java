/*
 * Request-side credentials and base URI of the target system. Each of the three fields must be
 * non-blank whenever bean validation runs on this object, and unknown JSON properties are ignored.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(name = "MigrationSystemDetailsMedia", description = "Details of the system to migrate to")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationSystemDetailsMedia {

    /**
     * NotBlank rejects null, empty and whitespace-only values. The message names the field by its
     * JSON path under target_system.
     */
    @Schema(description = "Id of the OAuth 2.0 client with admin scope on the target system")
    @NotBlank(message = "target_system.client_id cannot be blank")
    @JsonProperty("client_id")
    private String clientId;

    @Schema(description = "Secret of the OAuth 2.0 client on the target system")
    @NotBlank(message = "target_system.client_secret cannot be blank")
    @JsonProperty("client_secret")
    private String clientSecret;

    /**
     * Kept as a plain string, and nothing here checks that it parses as a URI.
     */
    @Schema(description = "Base URI of the target system", example = "https://vidb.example.com")
    @NotBlank(message = "target_system.uri cannot be blank")
    @JsonProperty("uri")
    private String uri;
}
