/*
 * Carries a single SFTP server fingerprint string as a JSON response body; unknown JSON fields are
 * ignored when reading.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equality, toString and both constructors, so Jackson can deserialize
 * through the no-argument one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "SftpFingerprintResponseMedia", description = "SFTP server fingerprint response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SftpFingerprintResponseMedia {
    @Schema(description = "SFTP server fingerprint")
    private String fingerprint;
}
