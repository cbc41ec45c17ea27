/*
 * Request body to start a migration, naming the target system and the SFTP server to use. Both
 * nested objects carry @Valid, so bean validation cascades into their own constraints. Cascading
 * does not reject a null value, so either field may still be absent.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(name = "MigrationRequestMedia", description = "Migration request payload")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationRequestMedia {

    @Schema(description = "Target system details of migration")
    @JsonProperty("target_system")
    @Valid
    private MigrationSystemDetailsMedia targetSystem;

    @Schema(description = "Details of sftp server which can be used for migration")
    @JsonProperty("sftp_details")
    @Valid
    private SftpDetailsMedia sftpDetails;
}
