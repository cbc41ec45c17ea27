/*
 * Binds one group reference inside a SCIM user, mapping the JSON "value" field to groupId.
 */
package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimUserGroupTO implements Serializable {
  
  private String groupId;
  
  /**
   * Jackson applies this name to the whole property, so setGroupId also reads from "value".
   */
  @JsonProperty("value")
  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }
}
