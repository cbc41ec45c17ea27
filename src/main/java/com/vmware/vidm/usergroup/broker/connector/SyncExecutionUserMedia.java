/*
 * Describes one user that a sync execution touched. It shares operation and name with the group
 * variant; only the name's schema wording differs.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SyncExecutionUserMedia", description = "Represents a synced user")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncExecutionUserMedia extends SyncExecutionItemMedia {

  public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapsyncexecutionuser+json";

  /**
   * Returns the inherited name unchanged. The override exists to attach the user-specific
   * description and the "Last, First" example.
   */
  @Override
  @Schema(description = "Names of the user", example = "Doe, Jane")
  public String getName() {
    return super.getName();
  }

}
