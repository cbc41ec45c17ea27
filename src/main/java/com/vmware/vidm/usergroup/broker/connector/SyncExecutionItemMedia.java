/*
 * Shared base for synced-item media: a plain mutable pair of operation and name, used by both
 * group and user subclasses. Unknown JSON keys are ignored on read.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncExecutionItemMedia {
  /**
   * Free text. The schema names ADD, UPDATE and REMOVE, but this class never checks the value.
   */
  private String operation;
  private String name;

  @Schema(description = "Operation ADD|UPDATE|REMOVE", example = "ADD")
  public String getOperation() {
    return operation;
  }

  public void setOperation(final String operation) {
    this.operation = operation;
  }

  @Schema(description = "Name")
  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
}
