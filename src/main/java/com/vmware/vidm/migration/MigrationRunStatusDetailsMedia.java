/*
 * Reports a migration run's progress as its id, the list of per-step details and an overall run
 * status. Only the id is renamed to a snake_case JSON key.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

@Schema(name = "MigrationRunStatusDetailsMedia", description = "Migration Get status response")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationRunStatusDetailsMedia {

    @Schema(description = "Run id which uniquely identifies migration")
    @NotEmpty
    @JsonProperty("migration_run_id")
    private UUID migrationRunId;

    /**
     * When bean validation runs, a null or empty steps list fails the NotEmpty check.
     */
    @Schema(description = "Migration steps")
    @NotEmpty
    private List<MigrationRunStepDetailsMedia> steps;

    @Schema(description = "Migration status")
    private MigrationRunStatusMedia status;
}
