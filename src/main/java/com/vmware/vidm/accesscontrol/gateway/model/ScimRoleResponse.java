/*
 * Jackson binding for a SCIM list response that keeps only the total count and the role entries.
 */
package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List response of the SCIM roles endpoint. The roles sit under "Resources".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimRoleResponse {

  private int totalResults;
  private List<ScimRoleTO> roles;

  public int getTotalResults() {
    return totalResults;
  }

  public void setTotalResults(int totalResults) {
    this.totalResults = totalResults;
  }

  /**
   * SCIM names the array Resources with a capital R. Both accessors carry that name, so reading
   * and writing agree. A response without the array leaves roles null.
   */
  @JsonProperty("Resources")
  public List<ScimRoleTO> getRoles() {
    return roles;
  }

  @JsonProperty("Resources")
  public void setRoles(List<ScimRoleTO> roles) {
    this.roles = roles;
  }
}
