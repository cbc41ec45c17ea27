/*
 * Adapts ScimUser to the Subject interface: the type is fixed to user and name is an alias for
 * userName, with with-methods returning ScimUserTO for chaining.
 */
package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;

import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimUserTO extends ScimUser implements Subject {

  @Override
  @JsonIgnore
  public SubjectType getType() {
    return SubjectType.user;
  }

  @Override
  public ScimUserTO withId(UUID id) {
    super.setId(id);
    return this;
  }
  
  @Override
  public String getName() {
    return getUserName();
  }

  public void setName(String name) {
    super.setUserName(name);
  }

  public ScimUserTO withName(String name) {
    setName(name);
    return this;
  }

}
