/*
 * Carries the request body for a database backup or restore action, binding snake_case JSON keys
 * to an action, SFTP server details and a migration run id. Unknown JSON properties are skipped on
 * read, and Lombok generates the accessors, equality and both constructors.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

@Schema(name = "DBActionRequestMedia", description = "DB Action request payload")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBActionRequestMedia {
    @Schema(description = "Type of DB action to perform")
    public enum Action {
        /**
         * The explicit names fix the JSON text of each constant, so renaming a constant in code
         * does not change the wire value.
         */
        @JsonProperty("BACKUP") BACKUP,
        @JsonProperty("RESTORE") RESTORE
    }

    @Schema(description = "Type of action to perform (e.g., BACKUP, RESTORE)")
    @JsonProperty("action")
    private Action action;

    @Schema(description = "Details of sftp server which can be used for migration")
    @JsonProperty("sftp_details")
    private SftpDetailsMedia sftpDetails;

    /**
     * Jackson parses this from UUID text, and it stays null when the key is absent.
     */
    @Schema(description = "Migration run id of the running migration. This is used to associate DB RESTORE with a running migration.")
    @JsonProperty("migration_run_id")
    private UUID migrationRunId;
}
