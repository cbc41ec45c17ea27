/*
 * Response body for a migration invocation, pairing the current migration status with its run id
 * under the key migration_run_id.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

@Schema(name = "MigrationInvocationResponseMedia", description = "Migration Invocation Response")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationInvocationResponseMedia {

    /**
     * With no JsonProperty annotation, this is written under the key status, taken from the Lombok
     * getter.
     */
    @Schema(description = "Status of migration")
    private MigrationStatusMedia status;

    @Schema(description = "Unique identifier for migration")
    @JsonProperty("migration_run_id")
    private UUID migrationRunId;
}
