package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A SCIM role as returned by the roles endpoint; only its id and display name are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimRoleTO implements Serializable {

  private String id;
  private String displayName;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
