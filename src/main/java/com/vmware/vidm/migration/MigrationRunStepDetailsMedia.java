/*
 * Describes the status of one run step as JSON. Unknown incoming properties are ignored, so
 * payloads with extra fields still deserialize.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One step of a run in the status response. Error type and message are set only on a failed step.
 */
@Schema(name = "MigrationRunStepDetailsMedia", description = "Migration step status details")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationRunStepDetailsMedia {

    @Schema(description = "Migration step")
    @JsonProperty("step")
    private MigrationRunStepMedia step;

    @Schema(description = "Status of the step")
    @JsonProperty("status")
    private MigrationRunStatusMedia status;

    /**
     * This is a primitive int, so it reads 0 rather than null when the key is absent from incoming
     * JSON or the field is never set.
     */
    @Schema(description = "Progress of the step in percent")
    @JsonProperty("migration_progress_percent")
    private int migrationProgressPercent;

    /**
     * This field stays null on steps that did not fail. It is paired with errorMessage below.
     */
    @Schema(description = "Type of the error when the step failed")
    @JsonProperty("error_type")
    private MigrationErrorTypeMedia errorType;

    @Schema(description = "Error message when the step failed")
    @JsonProperty("error_message")
    private String errorMessage;
}
