/*
 * Request-side SFTP connection details. Host, username and password must be non-blank under bean
 * validation, while port, path and fingerprint may be null. The copy constructor yields a separate
 * object holding the same field values.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(name = "SftpDetailsMedia", description = "Details of the sftp server used for migration")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SftpDetailsMedia {

    @Schema(description = "Host name or ip address of the sftp server")
    @NotBlank(message = "sftp_details.host cannot be blank")
    @JsonProperty("host")
    private String host;

    /**
     * This is a boxed Integer, so a missing port stays null here, unlike the int port of
     * SftpDetailsDb, which starts at 22.
     */
    @Schema(description = "Port of the sftp server", example = "22")
    @JsonProperty("port")
    private Integer port;

    @Schema(description = "User name for the sftp server")
    @NotBlank(message = "sftp_details.username cannot be blank")
    @JsonProperty("username")
    private String username;

    @Schema(description = "Password for the sftp server")
    @NotBlank(message = "sftp_details.password cannot be blank")
    @JsonProperty("password")
    private String password;

    /**
     * Optional, with no check that it is writable or even present.
     */
    @Schema(description = "Writable base path on the sftp server")
    @JsonProperty("path")
    private String path;

    @Schema(description = "Fingerprint of the sftp server host key")
    @JsonProperty("fingerprint")
    private String fingerprint;

    /**
     * Copies every field, so the copy can be changed without touching the original.
     */
    public SftpDetailsMedia(SftpDetailsMedia other) {
        // String and Integer are immutable, so copying the references is enough to keep the copy
        // independent. A null argument throws NullPointerException.
        this(other.host, other.port, other.username, other.password, other.path, other.fingerprint);
    }
}
