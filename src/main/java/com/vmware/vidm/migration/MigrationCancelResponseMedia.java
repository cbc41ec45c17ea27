/*
 * Response body for a cancel request, holding the run id, a status and a message under snake_case
 * JSON names.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

@Schema(name = "MigrationCancelResponseMedia", description = "Migration cancel response")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationCancelResponseMedia {

    /**
     * This enum has a single value, so a cancel response can only report that the cancel is under
     * way.
     */
    public enum MigrationCancelStatus {
        CANCEL_IN_PROGRESS
    }

    @Schema(description = "Run id of the migration being cancelled")
    @JsonProperty("migration_run_id")
    private UUID migrationRunId;

    @Schema(description = "Status of the cancel")
    @JsonProperty("status")
    private MigrationCancelStatus status;

    /**
     * The Java field is msg, but the JSON key is message.
     */
    @Schema(description = "Message about the cancel")
    @JsonProperty("message")
    private String msg;
}
