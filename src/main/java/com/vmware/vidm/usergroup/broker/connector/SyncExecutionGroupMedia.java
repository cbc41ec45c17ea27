/*
 * Describes one group that a sync execution touched, for JSON and OpenAPI output. Operation and
 * name come from SyncExecutionItemMedia; only the name's schema text changes here.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SyncExecutionGroupMedia", description = "Represents a synced group")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncExecutionGroupMedia extends SyncExecutionItemMedia {

  public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapsyncexecutiongroup+json";

  /**
   * Returns the inherited name unchanged. The override only carries a group-specific schema
   * description and example.
   */
  @Override
  @Schema(description = "Name of the group", example = "Administrators")
  public String getName() {
    return super.getName();
  }

}
