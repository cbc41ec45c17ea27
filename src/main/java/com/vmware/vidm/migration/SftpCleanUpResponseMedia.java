/*
 * Response body for an SFTP cleanup request, carrying only a message written under the JSON key
 * message.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(name = "SftpCleanUpResponseMedia", description = "Sftp cleanup response")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SftpCleanUpResponseMedia {

    @Schema(description = "Message about the cleanup")
    @JsonProperty("message")
    private String msg;
}
