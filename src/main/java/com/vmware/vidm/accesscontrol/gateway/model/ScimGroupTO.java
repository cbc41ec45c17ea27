package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.util.UUID;

/**
 * A SCIM group as a role-assignment subject. Its name is the SCIM "displayName".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimGroupTO implements Subject {

  private UUID id;
  private String name;

  /**
   * Kept out of JSON. The type is always group, whatever the payload says.
   */
  @Override
  @JsonIgnore
  public SubjectType getType() {
    return SubjectType.group;
  }

  @Override
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public ScimGroupTO withId(UUID id) {
    setId(id);
    return this;
  }

  @Override
  @JsonProperty("displayName")
  public String getName() {
    return name;
  }

  @JsonProperty("displayName")
  public void setName(String name) {
    this.name = name;
  }

  public ScimGroupTO withName(String name) {
    setName(name);
    return this;
  }
}
